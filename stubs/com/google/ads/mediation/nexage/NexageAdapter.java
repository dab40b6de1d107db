// Stand-in for the Nexage (AOL) ad mediation adapter (not served here): only names the network whose extras an ad request carries.
package com.google.ads.mediation.nexage;

public class NexageAdapter {
}
