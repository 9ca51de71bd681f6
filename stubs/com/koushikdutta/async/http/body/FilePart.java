// Stand-in for AndroidAsync's FilePart (com.koushikdutta.async.http.body.FilePart): a file sent as a multipart part.
package com.koushikdutta.async.http.body;

import java.io.File;

public class FilePart {
    public final String name;
    public final File file;

    public FilePart(String name, File file) {
        this.name = name;
        this.file = file;
    }
}
