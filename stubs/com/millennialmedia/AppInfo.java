// Stand-in for the Millennial Media ad SDK's AppInfo (not served here): the app's site id.
package com.millennialmedia;

public class AppInfo {
    private String siteId;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public String getSiteId() {
        return siteId;
    }
}
