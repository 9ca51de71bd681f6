/*
 * Runs the store screen: a pager of store tabs, a loading overlay and one download panel reused
 * for whichever item was last passed to showDownloadContainer. The panel's button starts a
 * background task that fetches each photo of that item into a new file and reports percent
 * progress to the bar. On the main thread the task then saves one LibraryObject per file that
 * arrived and calls onDownloaded, which closes the panel or re-arms the button. downloadItem links
 * opening the panel to pressing download.
 */
package tv.bellalia.gallezo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.model.StoreItem;
import tv.bellalia.view.ToastCustomed;

/**
 * The object store: tabs of store items (ActivityComicStoreFragment). Tapping an item shows it in
 * the download panel; downloading puts its pictures into the library.
 */
public class ActivityComicStore extends ActivityGalleZoBase {
    static final String TAG = "ActivityComicStore";

    View loading;
    View downloadContainer;
    TextView downloadTitle;
    ImageView downloadImage;
    ProgressBar downloadProgressbar;
    View downloadButton;
    /**
     * Item shown in the download panel; null while the panel is closed.
     */
    StoreItem downloadItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comic_store);
        loading = findViewById(R.id.loading);
        downloadContainer = findViewById(R.id.comic_store_download_container);
        downloadTitle = (TextView) findViewById(R.id.comic_store_item_title);
        downloadImage = (ImageView) findViewById(R.id.comic_store_item_image);
        downloadProgressbar = (ProgressBar) findViewById(R.id.comic_store_download_progress);
        downloadButton = findViewById(R.id.comic_store_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadClick(view);
            }
        });
        findViewById(R.id.comic_store_download_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDownloadContainer(view);
            }
        });
        hideLoading();
        downloadContainer.setVisibility(View.GONE);

        ViewPager pager = (ViewPager) findViewById(R.id.comic_store_pager);
        pager.setAdapter(new FragmentPagerAdapterComicStore(getSupportFragmentManager(), this));
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    public void showDownloadContainer(StoreItem item) {
        downloadItem = item;
        downloadTitle.setText(item.title + " (" + item.getPhotosCount() + ")");
        // Photo 0 is preferred, falling back to thumbnail 0 when the item has no first photo.
        Picasso.with(this).load(item.getPhoto(0) != null ? item.getPhoto(0) : item.getThumbnail(0)).into(downloadImage);

        // The panel is reused between items, so progress, bar visibility and the button are reset
        // from whatever the last download left.
        downloadProgressbar.setProgress(0);
        downloadProgressbar.setVisibility(View.INVISIBLE);
        downloadButton.setEnabled(true);
        downloadContainer.setVisibility(View.VISIBLE);
    }

    public void hideDownloadContainer(View view) {
        downloadContainer.setVisibility(View.GONE);
        downloadItem = null;
    }

    public void onDownloadClick(View view) {
        // Copied to a final local so the task keeps its item even if the panel is closed and
        // downloadItem is set to null while it runs.
        final StoreItem item = downloadItem;
        // Stays disabled until onDownloaded or a reopened panel, so a second tap cannot start
        // another task.
        downloadButton.setEnabled(false);
        downloadProgressbar.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Integer, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < item.getPhotosCount(); i++) {
                    File file = UtilsGalleZo.getNewObjectFile(Global());
                    try {
                        // A photo counts only when the download returns non-null; an exception is
                        // printed and that photo skipped, so the loop still tries the rest.
                        if (UtilsBellaLia.downloadUrl(UtilsBellaLia.getUsableUrl(item.getPhoto(i)), file) != null) {
                            names.add(file.getName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Percent done after photo i: with 3 photos this publishes 33, 66 and 100; the
                    // body never runs for a zero count, so the division never sees zero.
                    publishProgress((i + 1) * 100 / item.getPhotosCount());
                }
                return names;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                downloadProgressbar.setProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<String> names) {
                for (String name : names) {
                    // Each object gets one above the highest order read on that pass, after the
                    // previous object was saved, and stores the store item's id as a string.
                    LibraryObject object = new LibraryObject(name, LibraryObject.getMaxOrder() + 1L);
                    object.realmSet$storeObjectId("" + item.id);
                    object.saveOrUpdateToRealm();
                }
                if (names.size() > 0) {
                    UtilsGalleZo.addDownloadedObjectCount(ActivityComicStore.this, names.size());
                }
                // Gets 0 when no photo arrived, including for an item with no photos.
                onDownloaded(names.size());
            }
        }.execute();
    }

    void onDownloaded(int count) {
        Log.i(TAG, "downloaded " + count);
        // Success closes the panel; failure keeps it open with the button enabled so the user can
        // retry.
        if (count > 0) {
            ToastCustomed.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT).show();
            hideDownloadContainer(null);
        } else {
            ToastCustomed.makeText(this, "Download failed. Try again later.", Toast.LENGTH_SHORT).show();
            downloadButton.setEnabled(true);
            downloadProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open download panel before leaving the screen.
        if (downloadContainer.getVisibility() == View.VISIBLE) {
            hideDownloadContainer(null);
        } else {
            super.onBackPressed();
        }
    }
}
