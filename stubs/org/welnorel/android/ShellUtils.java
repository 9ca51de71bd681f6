// Stand-in for the ffmpeg wrapper's shell callback holder (org.welnorel.android.ShellUtils, a fork of the Guardian Project's ShellUtils): only the listener interface the code implements.
package org.welnorel.android;

public class ShellUtils {

    /** Receives every output line of an ffmpeg run, then its exit code. */
    public interface ShellCallback {
        void shellOut(String line);

        void processComplete(int exitCode);
    }
}
