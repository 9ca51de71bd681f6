// Stand-in for the ffmpeg wrapper's shell callback holder (org.welnorel.android.d, a fork of ShellUtils): only the listener interface the code implements.
package org.welnorel.android;

public class d {

    /** Receives every output line of an ffmpeg run, then its exit code. */
    public interface a_2 {
        void shellOut(String line);

        void processComplete(int exitCode);
    }
}
