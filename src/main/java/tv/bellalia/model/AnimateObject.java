/*
 * Serializable record of one library item: its background color, file name and owning group, plus
 * a selection flag that only lives in memory.
 */
package tv.bellalia.model;

import java.io.Serializable;

public class AnimateObject implements Serializable {

    private static final long serialVersionUID = 1L;
    public LibraryGroup group;
    public int mBackgroundColor;
    public String filename;
    /**
     * Marked transient, so it is not serialized and a deserialized object starts with selected
     * false.
     */
    public transient boolean selected = false;
    
    public AnimateObject(int backgroundColor, String filename) {
        this.mBackgroundColor = backgroundColor;
        this.filename=filename;
        
    }
    
    public int getBackgroundColor(){
        return this.mBackgroundColor;
    }
    public String getFilename(){
        return filename;
    }

}
