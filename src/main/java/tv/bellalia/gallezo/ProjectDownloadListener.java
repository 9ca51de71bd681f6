/*
 * Callback that receives the local file of a downloaded project.
 */
package tv.bellalia.gallezo;

import java.io.File;

public interface ProjectDownloadListener {

    public void onProjectDownloaded(File projectFile);

}
