// Stand-in for Crouton's Configuration (de.keyboardsurfer.android.widget.crouton.Configuration): how long a banner stays.
package de.keyboardsurfer.android.widget.crouton;

public class Configuration {
    /** Shown until hidden. */
    public static final int DURATION_INFINITE = -1;

    final int durationInMilliseconds;

    private Configuration(int durationInMilliseconds) {
        this.durationInMilliseconds = durationInMilliseconds;
    }

    public static class Builder {
        private int duration = 3000;

        /** In ms; DURATION_INFINITE keeps it up. */
        public Builder setDuration(int durationInMilliseconds) {
            duration = durationInMilliseconds;
            return this;
        }

        public Configuration build() {
            return new Configuration(duration);
        }
    }
}
