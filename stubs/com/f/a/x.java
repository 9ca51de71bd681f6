// Stand-in for Picasso's RequestCreator (com.squareup.picasso.RequestCreator; the code never names it): hands on to the real Picasso 2.5.2.
package com.f.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class x {
    private final RequestCreator real;

    x(RequestCreator real) {
        this.real = real;
    }

    /** noFade. */
    public x c() {
        real.noFade();
        return this;
    }

    /** fit. */
    public x a() {
        real.fit();
        return this;
    }

    /** into. */
    public void a(ImageView target) {
        real.into(target);
    }
}
