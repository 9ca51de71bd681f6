/*
 * Start screen: it warns when free storage is low, counts the project folders to label the
 * projects button, and opens the editor, the project list or the library. The count runs in
 * onCreate, again in onResume and again on the projects tap, so the label and the check follow
 * folders added while other screens were open. A new project gets an empty folder set as the
 * current project before the editor starts.
 */
package com.gallezo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityProjects;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.edu.R;
import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.gallezo.ActivityComicLibrary;
import tv.bellalia.view.ToastCustomed;

public class ActivityStartGalleZo extends ActivityIAPBase {
    public TextView statusText = null;
    public PackageInfo packageInfo = null;
    public Uri uri = null;

    Button projectsButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check storage
        long storage = UtilsBellaLia.getStorageAvailable();
        Log.i("ActivityStartGalleZo", "availableStorage: " + storage + " MB");

        if (storage <= 300) {
            // The dialog appears only while Global's hasPopStorageWarning flag is still unset;
            // later low-storage starts show a long toast instead.
            if (Global().hasPopStorageWarning == false) {
                Global().hasPopStorageWarning = true;
                popDialogGeneral(
                        getResources().getString(R.string.storage_warning_title),
                        getResources().getString(R.string.storage_warning_msg));
            } else {
                ToastCustomed.makeText(this,
                        getResources().getString(R.string.storage_warning_toast),
                        Toast.LENGTH_LONG).show();
            }
        }

        setContentView(R.layout.activity_start_gallezo);

        // initialize activity
        UtilsBellaLia.applicationInit(this);

        projectsButton = (Button) findViewById(R.id.projectsbutton);

        int num = 0;

        try {
            // listFiles returns null when tempFolder is not a readable directory, and a null
            // tempFolder throws as well; both land in the catch with num left at 0.
            File[] files = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
            num = files.length;
        } catch (NullPointerException ex) {
            ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
        }

        if (num > 0) {
            // With 4 folders the your_projects string is formatted with 4; with none the
            // your_projects_none string is used.
            projectsButton.setText(getResources().getString(R.string.your_projects, num));
        } else {
            projectsButton.setText(getResources().getString(R.string.your_projects_none));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialize activity
        UtilsBellaLia.applicationInit(this);

        int num = 0;
        try {
            File[] files = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
            num = files.length;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        if (num > 0) {
            projectsButton.setText(getResources().getString(R.string.your_projects, num));
        } else {
            projectsButton.setText(getResources().getString(R.string.your_projects_none));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onNewProjectClick(View view) {
        trackEvent("start", "start-new-project", null, 1L);

        // The new empty folder becomes the current project before the editor opens. The editor
        // reads and writes story.json in this folder.
        Global().tempProjectFolder = Global().createEmptyProjectFolder();

        Intent intent = new Intent(this, ActivityAnimate.class);

        // don't keep the editor in the activity history
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    public void onProjectsClick(View view) {
        trackEvent("start", "start-projects", null, 1L);

        int num = 0;
        try {
            File[] files = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
            num = files.length;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Same count as above; with no folders only a short toast appears and the project list is
        // not opened.
        if (num == 0) {
            // no projects
            ToastCustomed.makeText(this, getResources().getString(R.string.no_projects_alert), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ActivityProjects.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityStartGalleZo.this.finish();
    }

    public void onLibraryClick(View view) {
        Intent intent = new Intent(this, ActivityComicLibrary.class);
        startActivity(intent);
    }
}
