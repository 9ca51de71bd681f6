// Stand-in for Crouton's Style (de.keyboardsurfer.android.widget.crouton.Style, obfuscated as f; Builder = a_2): the banner's colour.
package de.a.a.a.a;

public class f {
    /** The information style: a blue banner. */
    public static final f b = new a_2().a(0xFF33B5E5).a();

    final int backgroundColor;

    private f(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Style.Builder. */
    public static class a_2 {
        private int backgroundColor;

        /** setBackgroundColorValue. */
        public a_2 a(int color) {
            backgroundColor = color;
            return this;
        }

        /** build. */
        public f a() {
            return new f(backgroundColor);
        }
    }
}
