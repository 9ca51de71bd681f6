// Stand-in for AndroidAsync's FilePart (com.koushikdutta.async.http.body.FilePart, obfuscated as b): a file sent as a multipart part.
package com.d.a.c.a;

import java.io.File;

public class b {
    public final String name;
    public final File file;

    public b(String name, File file) {
        this.name = name;
        this.file = file;
    }
}
