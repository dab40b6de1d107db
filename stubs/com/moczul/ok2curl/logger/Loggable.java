// Stand-in for ok2curl's Loggable (ok2curl is not served here): receives each curl command.
package com.moczul.ok2curl.logger;

public interface Loggable {
    void log(String message);
}
