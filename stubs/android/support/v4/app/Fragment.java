// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): the framework's Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
