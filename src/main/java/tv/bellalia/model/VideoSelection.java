/*
 * Records a chosen video path with optional trim bounds, speed and an audio flag; both trim values
 * stay -1 until setTrim is called.
 */
package tv.bellalia.model;

import java.io.Serializable;

public class VideoSelection implements Serializable {
    private static final long serialVersionUID = 6397161317413378417L;
    public String path = null;
    public int trimStart = -1;
    public int trimEnd = -1;
    public String speed = null;
    /**
     * Audio is kept unless a caller clears this.
     */
    public boolean keepAudio = true;

    public VideoSelection(String path) {
        this.path = path;
    }

    public void setTrim(int trimStart, int trimEnd) {
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
    }
}
