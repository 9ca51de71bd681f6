// Stand-in for the ffmpeg wrapper's media description (org.welnorel.android.b, a fork of MediaDesc): the fields the code sets and reads.
package org.welnorel.android;

public class b {
    /** Width and height in pixels: the wanted size of an output, or what the probe found. */
    public int a;
    public int b;
    /** Whether the file has an audio stream. */
    public boolean c;
    /** Video codec of an output ("libx264", "copy"). */
    public String d;
    /** Frame rate. */
    public String e;
    /** Audio codec of an output ("aac"). */
    public String g;
    /** Audio bitrate of an output in kbit/s. */
    public int i;
    /** Path of the file. */
    public String k;
    /** Trim start in seconds. */
    public String m;
    /** Duration: seconds (trim length, limit, or what an encode produced); ms for the mux inputs. */
    public String n;
    /** Trim end in seconds. */
    public String o;
    /** Quality setting the callers pass ("5"). */
    public String p;
}
