// Stand-in for Crouton's Configuration (de.keyboardsurfer.android.widget.crouton.Configuration, obfuscated as a_2; Builder = a_3): how long a banner stays.
package de.a.a.a.a;

public class a_2 {
    /** Shown until hidden. */
    public static final int DURATION_INFINITE = -1;

    final int durationInMilliseconds;

    private a_2(int durationInMilliseconds) {
        this.durationInMilliseconds = durationInMilliseconds;
    }

    /** Configuration.Builder. */
    public static class a_3 {
        private int duration = 3000;

        /** setDuration (ms; DURATION_INFINITE keeps it up). */
        public a_3 a(int durationInMilliseconds) {
            duration = durationInMilliseconds;
            return this;
        }

        /** build. */
        public a_2 a() {
            return new a_2(duration);
        }
    }
}
