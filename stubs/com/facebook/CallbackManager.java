/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result was Facebook's; none is here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            };
        }
    }
}
