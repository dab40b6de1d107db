// Stand-in for the Facebook SDK's CallbackManager (the SDK's services are not reachable here): holds the callbacks that sign-in answers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Sign-in here completes without a Facebook activity, so no activity result belongs to it:
     * false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
