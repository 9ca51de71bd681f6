/*
 * Shows the start screen's project grid: a "new project" tile first, then the project folders
 * found in the temp folder (newest first), then store items fetched from a server, which can be
 * downloaded as projects. The projects list is the shared model. onResume rebuilds it from disk
 * and the cached storeItems, the server callback appends to it, a finished download inserts at
 * index 1, and the adapter reads it for every row. Row taps go from ViewHolder listeners to the
 * adapter, which is its own OnItemClickListener, and there become open, delete, duplicate, share
 * or download actions. Creation also fetches Firebase Remote Config, which can prompt for an
 * update at most once a day and show a global message once per distinct text.
 */
package tv.bellalia.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.FutureBuilder;
import com.koushikdutta.ion.builder.UrlEncodedBuilder;
import com.koushikdutta.ion.Ion;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import tv.bellalia.ActivityProjects;
import tv.bellalia.ActivityShare;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.StoreItem;
import tv.bellalia.view.TextureVideoView;

public class ActivityStartGalleZo extends ActivityGalleZoBase implements ProjectDownloadListener
{
    static final String TAG = "ActivityStartGalleZo";
    RecyclerView projects_recyclerview;
    View gift_store_button = null;
    View no_projects_button;
    /**
     * Project directories from the last refresh, sorted newest first; rebuilt on every onResume.
     */
    File[] projectFolders;
    /**
     * After a refresh, index 0 holds null for the new-project tile, followed by local folders and
     * then store items; every adapter callback indexes into this list.
     */
    ArrayList<Project> projects;
    /**
     * Accumulates store items across server loads so a refresh can re-append them without
     * refetching; its last element supplies the paging cursor for the next request.
     */
    ArrayList<StoreItem> storeItems;
    /**
     * Guards against overlapping server requests; only the request callback clears it, on success
     * and on error alike.
     */
    boolean isLoadingDemoProjects = false;
    private GridLayoutManager mLayoutManager;
    private ProjectGridAdapter mAdapter;

    public FirebaseRemoteConfig mFirebaseRemoteConfig = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UtilsBellaLia.applicationInit(this);

        Log.i(TAG, "availableStorage: " + UtilsBellaLia.getStorageAvailable()+" MB");

        setContentView(R.layout.activity_start_gallezo);
        highlightBottomButton(GalleZoBottomButton.Projects);
        hideLoadRewardVideoAdContainer();
        UtilsBellaLia.applicationInit(this);
        gift_store_button = findViewById(R.id.gift_store_button);

        // The gift store button appears once the combined downloaded, cropped and drawn counts
        // reach 10; for example 4 + 3 + 3 = 10 shows it and 9 hides it.
        long count = UtilsGalleZo.getDownloadedObjectCount(this) + UtilsGalleZo.getCropObjectCount(this) + UtilsGalleZo.getDrawObjectCount(this);
        if (count >= 10) {
            gift_store_button.setVisibility(View.VISIBLE);
        }
        else
        {
            gift_store_button.setVisibility(View.GONE);
        }

        no_projects_button = findViewById(R.id.no_projects_button);
        // Keeps the download progress UI hidden until downloadProject shows it.
        hideUploadDownload();

        projects_recyclerview = (RecyclerView) findViewById(R.id.projects_recyclerview);
        projects_recyclerview.setHasFixedSize(true);

        // use a grid layout manager
        if (!UtilsBellaLia.isBigScreen(this))
        {
            // Two columns on normal screens and three on big screens.
            mLayoutManager = new GridLayoutManager(this, 2);
        }
        else
        {
            mLayoutManager = new GridLayoutManager(this, 3);
        }
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Every item, including the new-project tile, takes exactly one span.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        projects_recyclerview.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ProjectGridAdapter();
        // The adapter handles its own row actions, so ViewHolder clicks end up in the adapter's
        // onItem* methods.
        mAdapter.setOnItemClickListener(mAdapter);
        projects_recyclerview.setAdapter(mAdapter);

        // The request is asynchronous; its callback appends to the projects list that onResume
        // builds.
        loadDemoProjectsFromServer();

        setupFirebaseRemoteConfig();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The whole list is rebuilt from disk here so projects created or deleted in other screens
        // show up; a full notifyDataSetChanged is used because every position may have changed.
        refreshProjectFolders();
        mAdapter.notifyDataSetChanged();

    }


    public void refreshProjectFolders()
    {
        // File.listFiles returns null when the folder cannot be listed; that case, like a missing
        // sorter, becomes an empty array so the sort and loop below still run.
        projectFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
        if (projectFolders == null || UtilsBellaLia.fileSorterNewestFirst == null)
        {
            projectFolders = new File[0];
        }
        Arrays.sort(projectFolders, UtilsBellaLia.fileSorterNewestFirst);

        // The existing list instance is cleared rather than replaced, so the adapter and pending
        // callbacks keep working on the same object.
        if (projects == null)
        {
            projects = new ArrayList<Project>();
        }
        else
        {
            projects.clear();
        }
        // onBindViewHolder and onItemClick both treat a null entry as this tile.
        projects.add(null); // for the new project button

        for (File folder : projectFolders)
        {
            projects.add(new Project(folder));
        }

        // append storeItems
        if (storeItems != null)
        {
            // Store items always come after the local folders, in the order they were received.
            for (StoreItem storeItem : storeItems)
            {
                projects.add(new Project(storeItem));
            }
        }

        if (projects.size() > 0)
        {
            no_projects_button.setVisibility(View.GONE);
        }
        else
        {
            no_projects_button.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The empty folder becomes Global().tempProjectFolder before ActivityAnimate starts;
     * FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the back stack.
     */
    public void onNewProjectClick(View view)
    {
    	trackEvent("start", "start-new-project", null, 1);
    	Global().tempProjectFolder = Global().createEmptyProjectFolder();
	    Intent i = new Intent(this, ActivityAnimate.class);
	    i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }


    public void onProjectsClick(View view) {
    	trackEvent("start", "start-projects", null, 1);
        startActivity(new Intent(this, ActivityProjects.class));
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }


    /**
     * Returns true only for the exact MEDIA_MOUNTED state, so read-only or removed storage yields
     * false.
     */
    public static boolean isExternalStorageAvailable()
    {
       	String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    public void onLibraryClick(View v) {
        startActivity(new Intent(this, ActivityComicLibrary.class));
    }


    /**
     * Shows the progress UI while the activity is not finishing and resets the bar to 0. After
     * 1000 ms on the main thread it hands the item to UtilsGalleZo.downloadProject with this
     * activity as the listener, which feeds back into onProjectDownloaded.
     */
    public void downloadProject(final StoreItem storeItem)
    {
        try
        {
            if (this != null && !this.isFinishing())
            {
                showUploadDownload();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        downloadUploadProgressbar.setVisibility(View.VISIBLE);
        downloadUploadProgressbar.setProgress(0);

        // start the download after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                UtilsGalleZo.downloadProject(Global(), storeItem, downloadUploadProgressbar, ActivityStartGalleZo.this);
            }
        }, 1000);
    }


    @Override
    public void onProjectDownloaded(File localDirFile)
    {
        try
        {
            if (this != null && !this.isFinishing())
            {
                hideUploadDownload();

                // add new project
                if (localDirFile != null) {
                    projects.add(1, new Project(localDirFile));
                    mAdapter.notifyItemInserted(1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * One grid entry: either a local folder (isLocal true, localFolder set) or a store item
     * (isLocal false, storeItem set), with the other field left null.
     */
    public class Project
    {
        boolean isLocal = false;
        File localFolder = null;
        StoreItem storeItem = null;

        public  Project(File folder) {
            this.isLocal = true;
            this.localFolder = folder;
        }

        public Project(StoreItem storeItem) {
            this.isLocal = false;
            this.storeItem = storeItem;
        }
    }


    /**
     * Posts type=10001 to the store endpoint and appends the returned items to storeItems and
     * projects. Calls made while a request is pending return immediately.
     */
    public void loadDemoProjectsFromServer()
    {
        Log.d(TAG, "loadDemoProjectsFromServer: isLoading = " + isLoadingDemoProjects);
        if (isLoadingDemoProjects)
        {
            return;
        }
        isLoadingDemoProjects = true;
        {
            try
            {
                if (this != null)
                {
                    this.isFinishing();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            FutureBuilder request = Ion.with(this)
                    .load(UtilsBellaLia.serverUrl(this, "https://10.1.1.8:7979/api/store/latest"));
            ((UrlEncodedBuilder) request).setBodyParameter("type", "10001");

            // Once items are loaded, the last item's id and dateRank in milliseconds are sent as
            // the cursor for the next page.
            if (storeItems != null && storeItems.size() > 0)
            {
                ((UrlEncodedBuilder) request).setBodyParameter("bottomId", "" + storeItems.get(storeItems.size() - 1).id);
                ((UrlEncodedBuilder) request).setBodyParameter("bottomDateRank", "" + storeItems.get(storeItems.size() - 1).dateRank.getTime());
            }
            request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, final JsonObject result)
                {
                    if (e == null)
                    {
                        // The response carries a store_items array and one root_url string, which
                        // is copied into every parsed item.
                        JsonArray converts = result.get("store_items").getAsJsonArray();
                        Log.d(TAG, "Server: got " + converts.size() + " store_items");
                        String root_url = result.get("root_url").getAsString();

                        if (storeItems == null)
                        {
                            storeItems = new ArrayList<StoreItem>();
                        }

                        // append to existing offline items
                        int added = 0;
                        for(int i = 0; i < converts.size(); i++)
                        {
                            JsonObject jsonObject = converts.get(i).getAsJsonObject();
                            StoreItem tmp = StoreItem.createFromJsonObject(jsonObject);
                            tmp.root_url = root_url;

                            // Relies on StoreItem's equals to skip items already held, so repeated
                            // or overlapping pages add no duplicates.
                            if (!storeItems.contains(tmp))
                            {
                                // insert new item to the storeItems
                                storeItems.add(tmp);

                                // insert to the projects
                                projects.add(new Project(tmp));

                                // added drives the range notification below: with 3 new items and
                                // a list size of 8 afterwards, positions 5 to 7 are reported as
                                // inserted.
                                added ++;
                            }
                        }

                        // notify updated
                        mAdapter.notifyItemRangeInserted(projects.size() - added, added);


                    }
                    else
                    {
                        e.printStackTrace();
                        Log.d(TAG, "Error: " + e.getMessage());
                    }

                    // Cleared on both paths so a later call can load again after an error.
                    isLoadingDemoProjects = false;
                    try
                    {
                        if (ActivityStartGalleZo.this != null)
                        {
                            ActivityStartGalleZo.this.isFinishing();
                        }
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Row actions. position is the position the row's holder was last bound to.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Project project , int position);
        void onItemDeleteClick(View view, Project project , int position);
        void onItemDuplicateClick(View view, Project project , int position);
        void onItemShareClick(View view, Project project , int position);
        void onItemShareGifClick(View view, Project project , int position);
    }

    public class ProjectGridAdapter extends RecyclerView.Adapter<ProjectGridAdapter.ViewHolder>
            implements OnItemClickListener
    {
        private OnItemClickListener mOnItemClickListener;

        @Override
        public void onItemClick(View view, Project project, int position)
        {
            // A null project is the new-project tile.
            if (project == null)
            {
                // new project button
                onNewProjectClick(view);
            }
            else
            {
                // project clicked
                if (project.isLocal)
                {
                    Log.i(TAG, "project clicked: " + project.localFolder.getName());

                    // extract settings from name
                    String projectSetting = project.localFolder.getName();
					// Settings are read from bracketed parts of the folder name: size from the
					// first [...] and framerate from the last [...], so "x[640][24]" gives "640"
					// and "24"; a name with one pair gives both the same value.
					Global().sizeExtract = projectSetting.substring(projectSetting.indexOf("[")+1,projectSetting.indexOf("]"));
					Global().framerate_extract = projectSetting.substring(projectSetting.lastIndexOf("[") + 1,projectSetting.lastIndexOf("]"));
                    // open it
                    Global().tempProjectFolder = project.localFolder;
                    Intent i = new Intent(ActivityStartGalleZo.this, ActivityAnimate.class);
                    i.putExtra("previous_project_uri", Uri.fromFile(project.localFolder));
                    startActivity(i);
                    overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                }
                else
                {
                    // download
                    downloadProject(project.storeItem);

                }
            }
        }

        @Override
        public void onItemDeleteClick(View view, final Project project, final int position)
        {
            // Only local projects can be deleted; taps on store entries do nothing.
            if(project.isLocal)
            {
                new AlertDialog.Builder(ActivityStartGalleZo.this).setTitle(getResources().getString(R.string.delete_one_project_title))
                        .setMessage(getResources().getString(R.string.delete_one_project_msg))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The directory is removed from disk only after confirmation,
                                // before the list entry is removed.
                                UtilsBellaLia.deleteDirectory(project.localFolder);

                                // The row's bound position goes stale when a project is inserted
                                // before it, so the project's own index is removed.
                                int index = projects.indexOf(project);
                                projects.remove(index);
                                mAdapter.notifyItemRemoved(index);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        }

        @Override
        public void onItemDuplicateClick(View view, final Project project, final int position)
        {
            if(project.isLocal)
            {
                new AlertDialog.Builder(ActivityStartGalleZo.this).setTitle(getResources().getString(R.string.duplicate_project_title))
                        .setMessage(getResources().getString(R.string.duplicate_project_msg))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The copy goes into a fresh empty project folder.
                                File newDir = Global().createEmptyProjectFolder();
                                UtilsBellaLia.copyWholeFolder2Folder(project.localFolder, newDir);

                                // Inserting at the clicked position puts the copy before the
                                // original and shifts the original down one row.
                                projects.add(position, new Project(newDir));
                                mAdapter.notifyItemInserted(position);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        }

        @Override
        public void onItemShareClick(View view, final Project project, final int position)
        {
            if(project.isLocal)
            {
                // Shares the project's temp-audio.mp4 file as a file Uri.
                Intent i = new Intent(ActivityStartGalleZo.this, ActivityShare.class);
                i.putExtra("uri", Uri.fromFile(new File(project.localFolder, "temp-audio.mp4")));
                startActivity(i);
                overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            }
        }

        @Override
        public void onItemShareGifClick(View view, final Project project, final int position)
        {
            if(project.isLocal)
            {
                Intent i = new Intent(ActivityStartGalleZo.this, ActivityShareGif.class);
                // Shares the project's temp.gif file as a file Uri.
                i.putExtra("uri", Uri.fromFile(new File(project.localFolder, "temp.gif")));
                startActivity(i);
                overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            }
        }

        /**
         * Listeners are created once per holder and read the project and position fields at click
         * time, so bind() redirects every click to the newly bound item without new listeners.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            View container;
            public Project project;
            public int position;
            ImageView project_image;
            TextureVideoView project_videoview;
            TextView project_text;
            View project_delete_button;
            View project_download_button;
            View project_duplicate_button;
            View project_share_button;
            View project_share_gif_button;

            public ViewHolder(View itemView) {
                super(itemView);

                container = itemView;
                project_image = (ImageView) container.findViewById(R.id.project_image);
                project_videoview = (TextureVideoView) container.findViewById(R.id.project_videoview);
                project_text = (TextView) container.findViewById(R.id.project_text);
                project_delete_button = container.findViewById(R.id.project_delete_button);
                project_download_button = container.findViewById(R.id.project_download_button);
                project_duplicate_button = container.findViewById(R.id.project_duplicate_button);
                project_share_button = container.findViewById(R.id.project_share_button);
                project_share_gif_button = container.findViewById(R.id.project_share_gif_button);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, project, position);
                        }
                    }
                });

                project_delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemDeleteClick(v, project, position);
                        }
                    }
                });

                project_duplicate_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemDuplicateClick(v, project, position);
                        }
                    }
                });

                project_share_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemShareClick(v, project, position);
                        }
                    }
                });

                project_share_gif_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemShareGifClick(v, project, position);
                        }
                    }
                });
            }


            public void bind(Project project, int position) {
                this.project = project;
                this.position = position;
            }
        }



        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_project_start_gallezo, parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Binding first makes sure clicks on a recycled holder act on the current item.
            holder.bind(projects.get(position), position);

            // Every view is reset explicitly because holders are recycled from project rows that
            // may have changed these views.
            if (projects.get(position) == null)
            {
                // add project button
                holder.container.setVisibility(View.VISIBLE);
                holder.project_delete_button.setVisibility(View.GONE);
                holder.project_download_button.setVisibility(View.GONE);
                holder.project_duplicate_button.setVisibility(View.GONE);
                holder.project_share_button.setVisibility(View.GONE);
                holder.project_share_gif_button.setVisibility(View.GONE);
                holder.project_text.setVisibility(View.GONE);

                holder.project_image.setAlpha(1.0f);
                holder.project_image.setImageResource(R.drawable.plus_grey);
                holder.project_image.setVisibility(View.VISIBLE);
                holder.project_videoview.setVisibility(View.GONE);
            }
            else
            {
                // project
                holder.container.setVisibility(View.VISIBLE);
                // Project rows are filled by a task on the parallel thread-pool executor, so slow
                // rows do not wait on each other; the task receives the holder and position.
                TaskLoadLocalOrOnlineProject taskLoadLocalOrOnlineProject = new TaskLoadLocalOrOnlineProject(ActivityStartGalleZo.this, holder, position);
                taskLoadLocalOrOnlineProject.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }



        @Override
        public int getItemCount()
        {
            // No rows until the first refresh creates the list.
            return projects == null? 0 : projects.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public void onViewRecycled(ViewHolder holder)
        {
            // Stops video on a holder being recycled so playback does not carry into the reused
            // row.
            if (holder.project_videoview.isPlaying())
            {
                holder.project_videoview.stopPlayback();
            }
            super.onViewRecycled(holder);
        }
    }


	public void setupFirebaseRemoteConfig()
	{
		// Defaults from remote_config_defaults apply until fetched values are activated.
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The 600-second cache expiration lets a fetch within 10 minutes of the last one return
        // cached values.
        mFirebaseRemoteConfig.fetch(600)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						Log.d(TAG, "Firebase RemoteConfig Fetch Succeeded");
						// Once the config is successfully fetched it must be activated before newly fetched
						// values are returned.
						mFirebaseRemoteConfig.activateFetched();
						// The remote version is a double and is compared with the installed
						// versionName parsed as a double.
						double versionCode = mFirebaseRemoteConfig.getDouble("gallezo_free_app_version");
						Log.d(TAG, "+ Firebase RemoteConfig gallezo_free_app_version: " + versionCode);
						checkAppVersionoOnFirebaseRemoteConfig(versionCode);
                        String globalMessage = mFirebaseRemoteConfig.getString("gallezo_global_message");
                        if (globalMessage != null)
                        {
                            // "na" means no global message.
                            if (!globalMessage.equals("na"))
                            {
                                checkGlobalMessageOnFirebaseRemoteConfig(globalMessage);
                            }
                        }

					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e)
					{
						// There has been an error fetching the config
						Log.d(TAG, "Firebase remoteconfig fetch failed");
						e.printStackTrace();
					}
				});
	}


	/**
	 * Shows an update dialog only when the remote version is greater than the installed one
	 * (remote 1.6 against "1.5") and at most once per day. A missing versionName returns early.
	 */
	public void checkAppVersionoOnFirebaseRemoteConfig(double versionCode)
	{
		String versionName = null;
		try {
			versionName = this.getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName == null)
		{
			return;
		}

		if (versionCode > Double.parseDouble(versionName))
		{
			// 24*3600*1000 = 86,400,000 ms, one day, tracked under the key "lastCheckUpdateDate".
			if (checkRemoteConfigAlertGap("lastCheckUpdateDate", 24*3600*1000))
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityStartGalleZo.this);
                alertDialog.setTitle(getString(R.string.update_dialog_title));
                alertDialog.setMessage(getString(R.string.update_dialog_message));

                alertDialog.setPositiveButton(getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goToStore();
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.cancel), null);

                alertDialog.show();
            }
		}

	}


    public void checkGlobalMessageOnFirebaseRemoteConfig(String message)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastGlobalMsg = prefs.getString("lastGlobalMsg", null);
        // Shows the message only if it differs from the last one shown. Storing it afterwards
        // means the same text never appears again until it changes.
        if (lastGlobalMsg == null || !lastGlobalMsg.equals(message))
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityStartGalleZo.this);
            alertDialog.setMessage(message);

            alertDialog.setPositiveButton(getString(R.string.ok), null);

            alertDialog.show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastGlobalMsg", message);
            editor.apply();
        }
    }


	/**
	 * Returns true and records the current time under the key type when more than gapMilliseconds
	 * have passed since the stored time. Otherwise it returns false and stores nothing, so checks
	 * made too soon do not push the next window back.
	 */
	public boolean checkRemoteConfigAlertGap(String type, long gapMilliseconds)
	{
		boolean isDialogVisibleAtTheMoment = false;

		Date now = new Date();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as 0, so the first check for any key returns true.
		long lastCheckUpdateDate = prefs.getLong(type, 0);
		if ((now.getTime() - lastCheckUpdateDate) > gapMilliseconds)
		{
			isDialogVisibleAtTheMoment = true;

			// update now
			trackEvent("start", "open-dialog-" + type, null, 1);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(type, now.getTime());
			editor.apply();
		}

		return isDialogVisibleAtTheMoment;
	}

}
