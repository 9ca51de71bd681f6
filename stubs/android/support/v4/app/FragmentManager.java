// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager): wraps the framework's FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
