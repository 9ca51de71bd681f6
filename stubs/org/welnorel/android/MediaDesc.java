// Stand-in for the ffmpeg wrapper's media description (org.welnorel.android.MediaDesc, a fork of the Guardian Project's MediaDesc): the fields the code sets and reads.
package org.welnorel.android;

public class MediaDesc {
    /** Width and height in pixels: the wanted size of an output, or what the probe found. */
    public int width;
    public int height;
    /** Whether the file has an audio stream. */
    public boolean hasAudio;
    /** Video codec of an output ("libx264", "copy"). */
    public String videoCodec;
    /** Frame rate. */
    public String videoFps;
    /** Audio codec of an output ("aac"). */
    public String audioCodec;
    /** Audio bitrate of an output in kbit/s. */
    public int audioBitrate;
    /** Path of the file. */
    public String path;
    /** Trim start in seconds. */
    public String startTime;
    /** Duration: seconds (trim length, limit, or what an encode produced); ms for the mux inputs. */
    public String duration;
    /** Trim end in seconds. */
    public String endTime;
    /** Quality setting the callers pass ("5"). */
    public String qscale;
}
