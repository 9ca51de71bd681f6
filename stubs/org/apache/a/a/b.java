// Stand-in for commons-io's FileUtils (org.apache.commons.io.FileUtils, obfuscated as b).
package org.apache.a.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b {
    /** readFileToString. */
    public static String a(File file, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString(encoding);
    }
}
