// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity): a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** The support FragmentManager, here a wrapper of the framework's. */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
