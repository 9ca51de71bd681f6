/*
 * Abstract base for pickers of local media. It queries the media store through a CursorLoader,
 * refills the photos list with LocalPhoto entries (id, file path, date taken), then calls
 * onFinishLoading so a subclass can show the result. The query depends on build and intent:
 * BestBit gets images and videos, the "pick one video" intent gets videos only, and everything
 * else gets images only, each sorted newest first. Rows whose path is null or whose file no longer
 * exists are skipped.
 */
package tv.bellalia;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public abstract class ActivityLoadLocalPhotosAbstract extends ActivityIAPBase implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ActivityLoadLocalPhotosAbstract";

    /**
     * Both projections share the DATA, _ID and DATE_TAKEN column names that onLoadFinished looks
     * up.
     */
    static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN
    };

    static final String[] projection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Video.Media.DATE_TAKEN,
    };

    public class LocalPhoto {

        public int id;
        public String path;
        public Date date;

        public LocalPhoto(int id, String path, Date date) {
            this.id = id;
            this.path = path;
            this.date = date;
        }
    }

    /**
     * The only loader id that onCreateLoader answers; any other id yields null.
     */
    private static final int LOADER_ID = 825;

    public ArrayList<LocalPhoto> photos;

    public boolean pick_one_video_only = false;

    String orderBy = MediaStore.Video.Media.DATE_TAKEN;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any non-null value of the extra, even an empty string, switches on video-only picking.
        if (getIntent().getStringExtra("MARK_INTENT_PICK_ONE_VIDEO_ONLY") != null) {
            pick_one_video_only = true;
        }

        // Must follow the flag above, because onCreateLoader reads pick_one_video_only when it
        // builds the query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;
        switch (id) {
            case LOADER_ID:
                if (Global().isBestBit()) {
                    // Selection keeps rows whose media type is image or video, sorted by date
                    // taken, newest first.
                    result = new CursorLoader( this, MediaStore.Files.getContentUri("external"),
                            projection,
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                            null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                } else if (pick_one_video_only) {
                    result = new CursorLoader( this, MediaStore.Files.getContentUri("external"),
                        projection, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                        null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                } else {
                    result = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            IMAGE_PROJECTION,
                            null,
                            null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                }
                break;
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

        String data = "";
        // A null or empty cursor leaves photos as it was and skips onFinishLoading.
        if (c != null && c.getCount() > 0) {

            // Created once; every load (also a reload after the media store changed) refills it.
            if (photos == null) {
                photos = new ArrayList<LocalPhoto>();
            }
            photos.clear();

            int column_index = c.getColumnIndex(MediaStore.Images.Media.DATA);
            int column_index_id = c.getColumnIndex(MediaStore.Images.Media._ID);
            if (c.moveToFirst()) {
                do {
                    data = c.getString(column_index);
                    if (data != null) {
                        File f = new File(data);
                        if (f.exists()) {
                            int imageId = c.getInt(column_index_id);
                            // Stays 0 when the date is missing or unparsable, which gives a Date
                            // at the Unix epoch.
                            long datetaken = 0;
                            try {
                                datetaken = Long.parseLong(c.getString(c
                                        .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                            } catch (Exception e) {
                                // do nothing
                            }

                            photos.add(new LocalPhoto(imageId, data, new Date(datetaken)));
                        }
                    }
                } while (c.moveToNext());

            }

            // Runs once per non-empty load; photos can still be empty if none of the listed files
            // exist.
            onFinishLoading();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called on the main thread after photos has been refilled; subclasses read photos here.
     */
    public abstract void onFinishLoading();
}
