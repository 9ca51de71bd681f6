/*
 * Describes one piece of a video to assemble: either a single video file with trim bounds and
 * speed, or a list of image files, plus its duration and flags about neighbouring sections. Each
 * constructor picks the kind by setting only video or only images, and toString branches on which
 * one is set.
 */
package tv.bellalia.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class VideoSection implements Serializable {
    private static final long serialVersionUID = 7764533287083365012L;
    public int id;
    /**
     * Transient, so it is not serialized and comes back false after deserialization.
     */
    public transient boolean hasTitleFrame = false;
    public File video = null;
    public File videoThumbnailFile = null;
    public int videoTrimStart = 0;
    public int videoTrimEnd = 0;
    public String videoSpeed = null;
    public boolean isLastSection = false;
    public ArrayList<File> images = null;
    public double durationDouble;
    public boolean nextSectionIsVideo = false;
    public boolean previousSectionIsVideo = false;
    public File outputVideoFile = null;
    public String duration = null;

    public VideoSection(int id, File file) {
        this.id = id;
        this.video = file;
    }

    public VideoSection(int id, ArrayList<File> files) {
        this.id = id;
        this.images = files;
    }

    /**
     * "3.5" gives 3.5; a non-numeric string throws NumberFormatException, null throws
     * NullPointerException, and on either failure duration already holds the new text while
     * durationDouble keeps its old value.
     */
    public void setDurationString(String duration) {
        this.duration = duration;
        this.durationDouble = Double.parseDouble(duration);
    }

    @Override
    public String toString() {
        if (video != null) {
            return "video - " + video.getAbsolutePath() + " || duration = " + this.duration + " seconds \n";
        } else {
            StringBuffer result = new StringBuffer();
            // With neither video nor images set, this loop throws NullPointerException.
            for (File file : this.images) {
                result.append("image - " + file.getAbsolutePath() + "\n");
            }
            result.append("duration = " + this.duration + " seconds\n");
            return result.toString();
        }
    }
}
