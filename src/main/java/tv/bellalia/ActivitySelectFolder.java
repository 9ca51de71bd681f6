/*
 * Lets the user browse folders, starting at the external storage root, and pick one whose images
 * are passed on. goToFolder updates files, currentFolder and images together, and the adapter
 * shows files below a fixed "up" row at position 0. Selecting the folder sends the image paths as
 * the "social-image" extra. That intent either starts ActivityMainSlideshow when
 * Global().isBestBit() holds (ActivityMain otherwise), or, when the activity was launched with
 * MARK_INTENT_ADD_PHOTOS, goes back as the result.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tv.bellalia.view.ToastCustomed;

public class ActivitySelectFolder extends ActivityIAPBase {
    public static final String TAG = "ActivitySelectFolder";

    /**
     * Entries accepted by UtilsBellaLia.filterFolderSimple; entry i is shown at list position i+1.
     */
    public File[] files;
    /**
     * Null until the first goToFolder call that lists successfully.
     */
    public File currentFolder;
    /**
     * Entries accepted by UtilsBellaLia.filterImageJpgOrPng; their paths are sent on selection.
     */
    public File[] images;

    private ListView listview = null;
    private FolderAdapter adapter = null;
    private Button select_current_folder = null;
    private TextView current_fold = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        listview = (ListView) findViewById(R.id.listview);
        adapter = new FolderAdapter();
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the up row. At the filesystem root getParentFile returns null,
                // which goToFolder ignores.
                if(position == 0){
                    if (currentFolder != null)
                        goToFolder(currentFolder.getParentFile());
                }
                else
                    goToFolder(files[position-1]);
            }
        });

        select_current_folder = (Button) findViewById(R.id.select_current_folder);
        current_fold = (TextView) findViewById(R.id.current_folder);
        // If the storage root cannot be listed, files stays null and only the up row shows, which
        // does nothing because currentFolder is null.
        goToFolder(Environment.getExternalStorageDirectory());
    }

    public void selectCurrentFolder(View v){
        // Needs at least one image; otherwise only a toast is shown.
        if(images != null && images.length > 0) {
            ArrayList<String> paths = new ArrayList<String>();
            for (int i = 0; i < images.length; i++) {
                paths.add(images[i].getAbsolutePath());
            }
            Intent intent = new Intent(ActivitySelectFolder.this, ActivityMain.class);
            if(Global().isBestBit()) {
                intent = new Intent(ActivitySelectFolder.this, ActivityMainSlideshow.class);
            }
            intent.putStringArrayListExtra("social-image", paths);
            // Without the MARK_INTENT_ADD_PHOTOS extra this starts the main screen and closes.
            // With it, the intent only carries the paths back to the caller.
            if(getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null) {
                startActivity(intent);
                overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                finish();
            }
            else{
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else{
            ToastCustomed.makeText(this, "There is no pictures in the current folder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * listFiles returns null when the folder cannot be read, and then nothing changes. Any
     * exception, including one from listing or sorting images, shows a toast; by then files and
     * currentFolder may already point at the new folder.
     */
    public void goToFolder(File folder){
        try {
            if (folder != null && folder.isDirectory()) {
                File[] folders = folder.listFiles(UtilsBellaLia.filterFolderSimple);

                if (folders != null) {
                    files = folders;
                    currentFolder = folder;
                    // Sorted before the adapter is notified, so the redraw shows the final order.
                    Arrays.sort(files, UtilsBellaLia.fileSorterNewestFirst);

                    adapter.notifyDataSetChanged();
                    listview.setSelection(0);
                    current_fold.setText(folder.getAbsolutePath());

                    images = folder.listFiles(UtilsBellaLia.filterImageJpgOrPng);
                    Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);

                    // The button label includes the number of images found.
                    select_current_folder.setText(getResources().getString(R.string.select_current_folder, images.length));
                }
            }
        } catch (Exception e) {
            ToastCustomed.makeText(this, "Cannot go to folder", Toast.LENGTH_SHORT).show();
        }
    }

    public void onBackClick(View v){
        onBackPressed();
    }


    //-------------------------------------
    public class FolderAdapter extends BaseAdapter {

        public int getCount() {
            // One extra row for "up"; with no listing only that row shows.
            return files==null ? 1 : files.length + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;

            if (convertView == null) {
                holder = new FolderViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_list_folder, parent, false);

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.text = (TextView) convertView.findViewById(R.id.text);

                holder.image.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            else{
                // A recycled row reuses its holder; only the text changes per position.
                holder = (FolderViewHolder) convertView.getTag();
            }

            if(position == 0){
                holder.text.setText(".. (Up to parent folder)");
            }
            else{
                holder.text.setText(files[position-1].getName());
            }

            return convertView;
        }
    }

    //------------------view holder
    static class FolderViewHolder {

        ImageView image;
        TextView text;
    }
}
