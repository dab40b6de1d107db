// Stand-in for the AppLovin ad mediation adapter (not served here): it holds no activity, so there is none to clear.
package com.applovin.mediation;

public class ApplovinAdapter {

    public static void clearHackCurrentActivity() {
    }
}
