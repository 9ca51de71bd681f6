// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager, obfuscated as t): wraps the framework's FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class t {
    final FragmentManager manager;

    public t(FragmentManager manager) {
        this.manager = manager;
    }
}
