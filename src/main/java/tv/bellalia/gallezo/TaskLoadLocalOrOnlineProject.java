/*
 * Fills one project grid cell with a thumbnail, a silent looping video preview and the buttons
 * that fit the project. In the background it lists a local project's image files into images,
 * which onPostExecute reads on the UI thread. For a local project, comics.jpg is the preferred
 * thumbnail, with the first image by name as the fallback. temp.mp4 is the preview, and
 * temp-audio.mp4 and temp.gif enable the two share buttons. For an online store item, Picasso
 * loads the thumbnail, and the video, if there is one, plays through the app's proxy address.
 * Every view in the holder is reset first, so nothing from an earlier project bound to the same
 * holder stays visible.
 */
package tv.bellalia.gallezo;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.UtilsBellaLia;

public class TaskLoadLocalOrOnlineProject extends AsyncTask<Void, Float, Long> {

    public static final String TAG = "TaskLoadProject";
    public ActivityIAPBase act;
    int position;
    private ActivityStartGalleZo.ProjectGridAdapter.ViewHolder holder;
    File[] images;

    public TaskLoadLocalOrOnlineProject(ActivityIAPBase act,
                                        ActivityStartGalleZo.ProjectGridAdapter.ViewHolder holder,
                                        int position) {
        this.holder = holder;
        this.position = position;
        this.act = act;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            // Only local projects are listed; for online ones, images stays null and is not used.
            if(holder.project.isLocal){
                images = holder.project.localFolder.listFiles(UtilsBellaLia.filterImage);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0L;
    }

    public void update() {
        publishProgress(0f);
    }

    @Override
    protected void onProgressUpdate(Float... params) {

    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(Long result) {
        try {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the block
            // immediately. Any exception it throws reaches the catch below.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is checked first, because the cell must not be touched once the
                    // activity is finishing.
                    if (act == null
                            ||
                            act.isFinishing()) {
                        return;
                    }
                    holder.project_delete_button.setVisibility(View.GONE);
                    holder.project_download_button.setVisibility(View.GONE);
                    holder.project_duplicate_button.setVisibility(View.GONE);
                    holder.project_share_button.setVisibility(View.GONE);
                    holder.project_share_gif_button.setVisibility(View.GONE);
                    holder.project_text.setVisibility(View.GONE);

                    // Used once the video is ready. It cross-fades from the still image to the
                    // video over 250ms, mutes the sound, loops playback and restarts it from the
                    // beginning.
                    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.i(TAG, "onPrepared videoview");
                            holder.project_image.setAlpha(1f);
                            holder.project_image.animate().alpha(0f).setDuration(250).start();
                            holder.project_videoview.animate().alpha(1f).setDuration(250).start();
                            mp.setVolume(0, 0);
                            mp.setLooping(true);
                            holder.project_videoview.seekTo(0);
                            holder.project_videoview.start();
                        }
                    };

                    holder.project_image.setVisibility(View.VISIBLE);
                    holder.project_image.setAlpha(1f);
                    holder.project_image.setImageDrawable(null);
                    holder.project_videoview.setVisibility(View.VISIBLE);
                    // The video starts invisible and the image opaque, so the still shows until
                    // onPrepared fades them.
                    holder.project_videoview.setAlpha(0f);
                    holder.project_videoview.stopPlayback();
                    // The old listener is cleared before a new source is chosen, so a cell with no
                    // video never runs the fade.
                    holder.project_videoview.setOnPreparedListener(null);

                    String url = null;

                    if(holder.project.isLocal){
                        File file = new File(holder.project.localFolder, "comics.jpg");
                        holder.project_delete_button.setVisibility(View.VISIBLE);
                        holder.project_duplicate_button.setVisibility(View.VISIBLE);
                        if(!file.exists()){
                            if(images != null && images.length > 0) {
                                // Sorting by name gives a fixed choice of first image whatever
                                // order listFiles returned.
                                Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);
                                holder.project_image.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(images[0], 1000000));
                            }
                        }else{
                            holder.project_image.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(file, 1000000));
                        }
                        file = new File(holder.project.localFolder, "temp.mp4");
                        File fileAudio = new File(holder.project.localFolder, "temp-audio.mp4");
                        // Without temp.mp4 the video view is hidden and only the still image
                        // stays.
                        if (file.exists()) {
                            holder.project_videoview.setOnPreparedListener(onPreparedListener);
                            holder.project_videoview.setVideoURI(Uri.fromFile(file));
                        } else {
                            holder.project_image.setVisibility(View.VISIBLE);
                            if(holder.project_videoview.isPlaying()){
                                holder.project_videoview.stopPlayback();
                            }
                            holder.project_videoview.setVisibility(View.GONE);
                        }
                        if(fileAudio.exists()){
                            holder.project_share_button.setVisibility(View.VISIBLE);
                        }
                        // Share as GIF is offered only when temp.gif exists in the project folder.
                        file = new File(holder.project.localFolder, "temp.gif");
                        if(file.exists()){
                            holder.project_share_gif_button.setVisibility(View.VISIBLE);
                        }
                    }else{
                        holder.project_download_button.setVisibility(View.VISIBLE);
                        Picasso.with(act).load(holder.project.storeItem.getThumbnail(0))
                                .into(holder.project_image);
                        try {
                            // getUsableUrl is reached only when the item has a video. Either of
                            // its exceptions leaves url null, so the cell falls back to the still
                            // image.
                            if(holder.project.storeItem.video != null){
                                url = UtilsBellaLia
                                        .getUsableUrl(holder.project.storeItem
                                                .getVideo());
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if(url!=null){
                            holder.project_videoview.setOnPreparedListener(onPreparedListener);
                            // The direct url is set first and is then replaced by the address from
                            // the app's proxy, which is the last path given to the player.
                            holder.project_videoview.setVideoPath(url);
                            String proxyUrl = act.Global().getProxy()
                                    .getProxyUrl(url);
                            holder.project_videoview.setVideoPath(proxyUrl);
                        }else{
                            // Unlike the local branch, the video view here keeps its visibility at
                            // alpha 0, and only playback is stopped.
                            holder.project_image.setVisibility(View.VISIBLE);
                            if(holder.project_videoview.isPlaying()){
                                holder.project_videoview.stopPlayback();
                            }
                        }
                    }
                }
            });
        }catch (Exception e){
            // Failures while setting up the cell are reported to Crashlytics instead of crashing
            // the list.
            Crashlytics.logException(e);
        }
    }
}
