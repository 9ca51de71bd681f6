// Stand-in for Ion's Builders (com.koushikdutta.ion.builder.Builders; Builders.Any.B): one request, sent through HttpURLConnection.
package com.koushikdutta.ion.builder;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.body.FilePart;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public interface Builders {
    interface Any {
        /**
         * The request: a GET with no fields or parts, a url-encoded POST with fields only, a
         * multipart POST when parts were added.
         */
        class B implements FutureBuilder, UrlEncodedBuilder {
            private static final int TIMEOUT_MS = 30000;

            private final String url;
            private final List<String[]> fields = new ArrayList<String[]>();
            private final List<FilePart> parts = new ArrayList<FilePart>();
            private ProgressBar uploadBar;
            private ProgressBar downloadBar;

            public B(String url) {
                this.url = url;
            }

            public B uploadProgressBar(ProgressBar bar) {
                uploadBar = bar;
                return this;
            }

            /** The download's progress. */
            public B progressBar(ProgressBar bar) {
                downloadBar = bar;
                return this;
            }

            /** A form field. */
            @Override
            public B setBodyParameter(String name, String value) {
                fields.add(new String[]{name, value});
                return this;
            }

            /** A form field sent with the multipart parts. */
            public B setMultipartParameter(String name, String value) {
                // This adds to the same list as the form fields, so with no file parts the request
                // goes out url-encoded. In Ion, a multipart parameter always makes a multipart
                // body.
                fields.add(new String[]{name, value});
                return this;
            }

            public B addMultipartParts(List<FilePart> fileParts) {
                parts.addAll(fileParts);
                return this;
            }

            @Override
            public Future<JsonObject> asJsonObject() {
                return new Future<JsonObject>(new Callable<JsonObject>() {
                    @Override
                    public JsonObject call() throws Exception {
                        return JsonParser.parseString(new String(readBody(), "UTF-8")).getAsJsonObject();
                    }
                });
            }

            public Future<String> asString() {
                return new Future<String>(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return new String(readBody(), "UTF-8");
                    }
                });
            }

            /** Saves the reply into the file. */
            public Future<File> write(final File file) {
                return new Future<File>(new Callable<File>() {
                    @Override
                    public File call() throws Exception {
                        try (OutputStream out = new FileOutputStream(file)) {
                            send(out);
                        } catch (Exception e) {
                            file.delete();
                            throw e;
                        }
                        return file;
                    }
                });
            }

            private byte[] readBody() throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                send(out);
                return out.toByteArray();
            }

            /** Sends the request and copies the reply body into out. */
            private void send(OutputStream out) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    byte[] body = null;
                    if (!parts.isEmpty()) {
                        String boundary = "----ion" + UUID.randomUUID().toString().replace("-", "");
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        body = multipart(boundary);
                    } else if (!fields.isEmpty()) {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        body = urlEncoded();
                    }
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream request = connection.getOutputStream()) {
                            int shown = -1;
                            for (int done = 0; done < body.length; ) {
                                int n = Math.min(8192, body.length - done);
                                request.write(body, done, n);
                                done += n;
                                shown = progress(uploadBar, done, body.length, shown);
                            }
                        }
                    }
                    int code = connection.getResponseCode();
                    // Any status from 400 up fails the request here, so the reply body is never
                    // delivered. Ion itself does not fail on the status code and still hands the
                    // body to the callback.
                    if (code >= 400) {
                        throw new IOException("HTTP " + code + " from " + url);
                    }
                    long total = connection.getContentLength();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int shown = -1;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            shown = progress(downloadBar, done, total, shown);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            }

            private byte[] urlEncoded() throws IOException {
                StringBuilder sb = new StringBuilder();
                for (String[] field : fields) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(field[0], "UTF-8")).append('=')
                            .append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
                }
                return sb.toString().getBytes("UTF-8");
            }

            private byte[] multipart(String boundary) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (String[] field : fields) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
                            + "\"\r\n\r\n" + (field[1] == null ? "" : field[1]) + "\r\n").getBytes("UTF-8"));
                }
                for (FilePart part : parts) {
                    String type = URLConnection.guessContentTypeFromName(part.file.getName());
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name
                            + "\"; filename=\"" + part.file.getName() + "\"\r\nContent-Type: "
                            + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                    try (InputStream in = new FileInputStream(part.file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                return body.toByteArray();
            }

            /** Shows done/total in percent on the bar (on the main looper) when it changed; returns the percent shown. */
            private static int progress(final ProgressBar bar, long done, long total, int shown) {
                if (bar == null || total <= 0) {
                    return shown;
                }
                final int percent = (int) (done * 100 / total);
                if (percent == shown) {
                    return shown;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(percent);
                    }
                });
                return percent;
            }
        }
    }
}
