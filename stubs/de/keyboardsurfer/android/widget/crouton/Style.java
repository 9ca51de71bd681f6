// Stand-in for Crouton's Style (de.keyboardsurfer.android.widget.crouton.Style): the banner's colour.
package de.keyboardsurfer.android.widget.crouton;

public class Style {
    /** The information style: a blue banner. */
    public static final Style INFO = new Builder().setBackgroundColorValue(0xFF33B5E5).build();

    final int backgroundColor;

    private Style(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public static class Builder {
        private int backgroundColor;

        public Builder setBackgroundColorValue(int color) {
            backgroundColor = color;
            return this;
        }

        public Style build() {
            return new Style(backgroundColor);
        }
    }
}
