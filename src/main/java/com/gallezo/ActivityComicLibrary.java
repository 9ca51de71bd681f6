package com.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.edu.R;
import tv.bellalia.model.AnimateObject;
import tv.bellalia.model.LibraryGroup;

/**
 * Three-column grid of library objects. Position 0 is always a placeholder AnimateObject(-1, null)
 * used for adding a new object.
 */
public class ActivityComicLibrary extends ActivityIAPBase {
    public static String TAG = "ActivityComicLibrary";

    private RecyclerView recycler;
    private GridLayoutManager layoutManager;
    LibraryAdapter adapter = null;

    public ArrayList<AnimateObject> objects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_library);

        recycler = (RecyclerView) findViewById(R.id.library_recyclerview);
        recycler.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every cell takes one column, so rows always hold three items.
                return 1;
            }
        });

        recycler.setLayoutManager(layoutManager);
        adapter = new LibraryAdapter(this);
        adapter.setAdapterReference(adapter);
        recycler.setAdapter(adapter);

        reloadObjects();
    }

    private void reloadObjects() {
        if (objects != null)
            objects.clear();

        objects = AnimateLibrary.getLibraryObjects(Global());

        // add empty space for adding an object
        AnimateObject add = new AnimateObject(-1, null);
        // The placeholder is inserted on every reload, so real objects always start at index 1.
        objects.add(0, add);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This code must match the one passed in onAddCharacterClick.
        if (requestCode == 375932) {
            if (resultCode == RESULT_OK) {
                reloadObjects();
            }
        }
    }

    /**
     * Matches on file name rather than identity. Returns -1 for an empty list or when there is no
     * match.
     */
    final int indexOf(AnimateObject object) {
        if (objects != null && objects.size() > 0) {
            for (int i = 0; i < objects.size(); i ++) {
                if (object.getFilename().equals(objects.get(i).getFilename()))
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
        startActivityForResult(intent, 375932);
        overridePendingTransition(R.anim.push_up_in, 0);
    }

    public void onDeleteCharacterClick(View view) {
        if (objects != null) {
            int selected = 0;
            for (AnimateObject bean : objects) {
                if (bean.selected)
                    selected ++;
            }

            // The confirmation dialog appears only when at least one object is selected.
            if (selected > 0) {
                new android.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.delete_photo_button) + "?")
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            // i tracks the adapter position of the current item. After a removal,
                            // later items shift down one place, so i is decremented and then
                            // incremented back. Example: if items 2 and 3 are selected, both
                            // removals are notified at position 2.
                            int i = 0;
                            Iterator<AnimateObject> iterator = objects.iterator();
                            while (iterator.hasNext()) {
                                AnimateObject bean = iterator.next();
                                if (bean.selected) {
                                    // delete it
                                    iterator.remove();
                                    // An ungrouped object owns a single file. A group's files are
                                    // all deleted, and then the group record is deleted.
                                    if (bean.group == null) {
                                        File file = UtilsBellaLia.getImageFileFromLibrary((Global)getApplicationContext(), bean.getFilename());
                                        file.delete();
                                    } else {
                                        for (File f : bean.group.getAllFiles(Global())) {
                                            f.delete();
                                        }
                                        bean.group.delete();
                                    }

                                    adapter.notifyItemRemoved(i);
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
        if (objects != null) {
            int selected = 0;
            for (AnimateObject bean : objects) {
                if (bean.selected)
                    selected ++;
            }

            // Collapsing needs at least two selected objects. The first selected object stays in
            // place and receives the new group, and the others are removed.
            if (selected > 1) {
                AnimateObject bean0 = null;
                String str = "";
                int position = -1;

                int i = 0;
                Iterator<AnimateObject> iterator = objects.iterator();
                while (iterator.hasNext()) {
                    AnimateObject bean = iterator.next();
                    if (bean.selected) {
                        if (bean.group == null) {
                            // Plain objects add their file name followed by a comma. Existing
                            // groups add their list and are deleted, because they are merged into
                            // the new group.
                            str = str + bean.getFilename() + ",";
                        } else {
                            str = str + bean.group.list;
                            bean.group.delete();
                        }

                        if (bean0 == null) {
                            bean0 = bean;
                            position = i;
                        } else {
                            // delete it
                            iterator.remove();
                            // Uses the same position tracking as in delete, so notifications match
                            // the shifted indexes.
                            adapter.notifyItemRemoved(i);
                            i -= 1;
                        }
                    }

                    i += 1;
                }

                if (bean0 != null) {
                    LibraryGroup group = new LibraryGroup(str);
                    group.save();
                    bean0.group = group;
                    bean0.selected = false;
                    adapter.notifyItemChanged(position);
                }

                Log.i(TAG, "+++ LibraryGroups +++");
                for (LibraryGroup group : LibraryGroup.getAll()) {
                    Log.i(TAG, group.getId() + ": " + group.list);
                }
            }
        }
    }

    public void onExpandCharacterClick(View view) {
        if (objects != null) {
            AnimateObject bean0 = null;

            int selected = 0;
            for (int i = 0; i < objects.size(); i ++) {
                AnimateObject bean = objects.get(i);
                if (bean.selected && bean.group != null) {
                    if (bean0 == null)
                        bean0 = bean;
                    selected ++;
                }
            }

            // Expands only when exactly one selected object is a group. Its files are renamed to
            // new library files, so after the reload they appear as separate objects.
            if (selected == 1) {
                for (File file : bean0.group.getAllFiles(Global())) {
                    file.renameTo(AnimateLibrary.getNewLibraryFile(Global()));
                }

                bean0.group.delete();

                reloadObjects();

                recycler.a(0);
            }
        }
    }
}
