/*
 * Manages library objects in a grid: add one through the crop screen, delete the selected ones,
 * merge several selected into one group, or split a group back into separate objects. Selection
 * comes from each LibraryObject's selected flag, and each action works on the base's library list,
 * the image files and their stored rows together. Delete and collapse edit the list in place and
 * notify the adapter per position, while expand reloads the whole library.
 */
package tv.bellalia.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Iterator;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;

/**
 * Three-column grid of library objects (the base's library). Positions 0 to 2 are the base's tool
 * tiles: store, crop and draw.
 */
public class ActivityComicLibrary extends ActivityGalleZoBase {
    public static String TAG = "ActivityComicLibrary";

    private GridLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_library);

        mRecyclerView = (RecyclerView) findViewById(R.id.library_recyclerview);
        mRecyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every cell takes one of the three spans, so no item is widened.
                return 1;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ImageGridAdapter();
        mAdapter.setOnItemClickListener(mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        reloadLibrary();
    }

    /**
     * Matches by file name and returns the first index, or -1 for an empty or null library; the
     * object passed in must have a file name, since equals is called on it.
     */
    final int indexOf(LibraryObject object) {
        if (library != null && library.size() > 0) {
            for (int i = 0; i < library.size(); i ++) {
                if (object.getFilename().equals(library.get(i).getFilename()))
                    return i;
            }
        }

        return -1;
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onAddCharacterClick(View view) {
        Intent intent = new Intent(ActivityComicLibrary.this, ActivityAnimateCrop.class);
        // the base reloads the library on this code's RESULT_OK
        startActivityForResult(intent, 332);
        overridePendingTransition(R.anim.push_up_in, 0);
    }

    public void onDeleteCharacterClick(View view) {
        if (library != null) {
            // Counts the selected objects so the dialog only appears when there is something to
            // delete.
            int selected = 0;
            for (LibraryObject bean : library) {
                if (bean.selected)
                    selected ++;
            }

            if (selected > 0) {
                new android.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.delete_photo_button) + "?")
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            // i follows the position of the current item: after a removal it is
                            // lowered then raised again, so it stays put because the next item has
                            // moved into that slot. With items 1 and 2 selected, both removals
                            // notify position 1.
                            int i = 0;
                            Iterator<LibraryObject> iterator = library.iterator();
                            while (iterator.hasNext()) {
                                LibraryObject bean = iterator.next();
                                if (bean.selected) {
                                    // delete it
                                    iterator.remove();
                                    // A single object loses its one image file; a group loses
                                    // every file it lists, each with its own row, and then the
                                    // group record.
                                    if (bean.group == null) {
                                        File file = UtilsBellaLia.getImageFileFromLibrary((Global)getApplicationContext(), bean.getFilename());
                                        file.delete();
                                    } else {
                                        for (File f : bean.group.getAllFiles(Global())) {
                                            f.delete();
                                            new LibraryObject(f.getName(), 0).deleteAtRealm();
                                        }
                                        bean.group.delete();
                                    }
                                    // The selected object's own row is deleted in both cases.
                                    bean.deleteAtRealm();

                                    mAdapter.notifyItemRemoved(i);
                                    i -= 1;
                                }
                                i += 1;
                            }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        }
    }

    public void onCollapseCharacterClick(View view) {
        if (library != null) {
            int selected = 0;
            for (LibraryObject bean : library) {
                if (bean.selected)
                    selected ++;
            }

            // Collapsing needs at least two selected objects.
            if (selected > 1) {
                LibraryObject bean0 = null;
                // str collects the members: plain objects add their file name and a comma, groups
                // add their stored list as it is. Selecting a.png then b.png gives "a.png,b.png,".
                String str = "";
                int position = -1;

                int i = 0;
                Iterator<LibraryObject> iterator = library.iterator();
                while (iterator.hasNext()) {
                    LibraryObject bean = iterator.next();
                    if (bean.selected) {
                        if (bean.group == null) {
                            str = str + bean.getFilename() + ",";
                        } else {
                            str = str + bean.group.list;
                            // A merged group's record is deleted; its members carry on in the new
                            // group's list.
                            bean.group.delete();
                        }

                        // The first selected object stays in place and carries the new group; each
                        // later selected one leaves the list, with i held at the removed position
                        // as in deletion.
                        if (bean0 == null) {
                            bean0 = bean;
                            position = i;
                        } else {
                            // delete it
                            iterator.remove();
                            mAdapter.notifyItemRemoved(i);
                            i -= 1;
                        }
                    }

                    i += 1;
                }

                if (bean0 != null) {
                    // The group is saved before it is attached, and bean0 is unselected.
                    LibraryGroup group = new LibraryGroup(str);
                    group.save();
                    bean0.group = group;
                    bean0.selected = false;
                    mAdapter.notifyItemChanged(position);
                }

                Log.i(TAG, "+++ LibraryGroups +++");
                for (LibraryGroup group : LibraryGroup.getAll()) {
                    Log.i(TAG, group.getId() + ": " + group.list);
                }
            }
        }
    }

    public void onExpandCharacterClick(View view) {
        if (library != null) {
            LibraryObject bean0 = null;

            int selected = 0;
            // Only selected objects that are groups are counted; bean0 is the first of them.
            for (int i = 0; i < library.size(); i ++) {
                LibraryObject bean = library.get(i);
                if (bean.selected && bean.group != null) {
                    if (bean0 == null)
                        bean0 = bean;
                    selected ++;
                }
            }

            // Expands only when exactly one selected object is a group. Its files are renamed to
            // new library files, whose rows replace the old ones, so after the reload they appear
            // as separate objects.
            if (selected == 1) {
                // Each member file moves to a fresh library file name. file keeps its old name
                // after renameTo, so the old row is found by it, and the new row gets an order one
                // above the current maximum, which is queried again for each file.
                for (File file : bean0.group.getAllFiles(Global())) {
                    File renamed = UtilsGalleZo.getNewObjectFile(Global());
                    file.renameTo(renamed);
                    new LibraryObject(file.getName(), 0).deleteAtRealm();
                    new LibraryObject(renamed.getName(), LibraryObject.getMaxOrder() + 1L).saveOrUpdateToRealm();
                }

                // The group record is deleted last, once its files have their own rows.
                bean0.group.delete();

                reloadLibrary();

                // The view jumps to the top after the reload.
                mRecyclerView.scrollToPosition(0);
            }
        }
    }
}
