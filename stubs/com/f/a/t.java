// Stand-in for Picasso (com.squareup.picasso.Picasso, obfuscated as t): hands on to the real Picasso 2.5.2.
package com.f.a;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;

import java.io.File;

public class t {
    private final Picasso real;

    private t(Picasso real) {
        this.real = real;
    }

    private static Picasso shared;
    private static Context sharedFor;

    /** with: one Picasso for the application, as Picasso.with keeps. */
    public static t a(Context context) {
        Context application = context.getApplicationContext();
        if (shared == null || sharedFor != application) {
            shared = new Picasso.Builder(application).build();
            sharedFor = application;
        }
        return new t(shared);
    }

    /** load. */
    public x a(File file) {
        return new x(real.load(file));
    }

    public x a(String path) {
        return new x(real.load(path));
    }

    public x a(Uri uri) {
        return new x(real.load(uri));
    }

    /** invalidate. */
    public void b(File file) {
        real.invalidate(file);
    }
}
