// Stand-in for the Facebook SDK's CallbackManager (obfuscated as e): no Facebook login activity ever returns to it.
package com.facebook;

import android.content.Intent;

public interface e {
    /** onActivityResult */
    boolean a(int requestCode, int resultCode, Intent data);

    /** CallbackManager.Factory */
    class a_2 {
        /** create */
        public static e a() {
            return new e() {
                public boolean a(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
