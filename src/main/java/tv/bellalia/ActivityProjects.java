package tv.bellalia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import tv.bellalia.instagram.InstagramClient;
import tv.bellalia.view.ToastCustomed;

/**
 * The list of projects, newest first. A row opens the project in ActivityMain; its buttons play
 * the movie, go to audio, share the movie, share the GIF or delete the project. Started with the
 * "social" extra it imports photos from that network first.
 */
public class ActivityProjects extends ActivityIAPBase {

	static final String TAG = "ActivityProjects";

	File[] projectFolders = new File[0];
	ProjectListAdapter adapter;
	View loading;

	/**
	 * One row; TaskLoadProject fills the files, the thumbnails and the texts.
	 */
	public class ProjectViewHolder implements View.OnClickListener {
		File folder;
		public File movieToPlay, movieWithAudio, movieNoAudio, gif;
		public int countFrames;
		public ImageView imageView, thumb1, thumb2, thumb3;
		public TextView title, textView;
		public View instagram, facebook, playProject, audioProject, shareProject, gif_project;
		View deleteProject;

		@Override
		public void onClick(View v) {
			if (v == playProject) {
				playMovie(movieToPlay);
			} else if (v == audioProject) {
				openWithMovie(ActivityAudioAndMusic.class, folder, movieNoAudio != null ? movieNoAudio : movieToPlay);
			} else if (v == shareProject) {
				openWithMovie(ActivityShare.class, folder, movieWithAudio);
			} else if (v == gif_project) {
				openWithMovie(ActivityShareGif.class, folder, gif);
			} else if (v == deleteProject) {
				deleteProject(folder);
			} else {
				openProject(folder);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_projects);
		loading = findViewById(R.id.loading);
		showLoading(false);

		adapter = new ProjectListAdapter();
		((ListView) findViewById(R.id.projects_list)).setAdapter(adapter);

		String social = getIntent().getStringExtra("social");
		if (social != null) {
			Global.socialCurrent = social;
			if (social.equals("instagram")) {
				new InstagramClient("YOUR_INSTAGRAM_CLIENT_ID", this).authorize();
			} else {
				ToastCustomed.makeText(this, "Import from " + social + " is not available.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// projects may have been made or changed on other screens
		refreshProjectFolders();
	}

	void refreshProjectFolders() {
		File[] folders = null;
		if (Global().tempFolder != null) {
			folders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
		}
		if (folders == null) {
			folders = new File[0];
		}
		Arrays.sort(folders, UtilsBellaLia.fileSorterNewestFirst);
		projectFolders = folders;
		adapter.notifyDataSetChanged();
	}

	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void openProject(File folder) {
		trackEvent("projects", "projects-open", null, 1);

		// the folder name carries [size] first and [frame rate] last
		String name = folder.getName();
		int sizeStart = name.indexOf("["), sizeEnd = name.indexOf("]");
		int rateStart = name.lastIndexOf("["), rateEnd = name.lastIndexOf("]");
		if (sizeStart >= 0 && sizeEnd > sizeStart && rateEnd > rateStart) {
			Global().sizeExtract = name.substring(sizeStart + 1, sizeEnd);
			Global.framerate_extract = name.substring(rateStart + 1, rateEnd);
		}

		Global().tempProjectFolder = folder;
		Intent intent = new Intent(this, ActivityMain.class);
		intent.putExtra("previous_project_uri", Uri.fromFile(folder));
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void playMovie(File movie) {
		if (movie == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(movie), "video/mp4");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastCustomed.makeText(this, "No app to play the video.", Toast.LENGTH_SHORT).show();
		}
	}

	public void deleteProject(final File folder) {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.delete_one_project_title))
				.setMessage(getResources().getString(R.string.delete_one_project_msg))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trackEvent("projects", "projects-delete", null, 1);
						UtilsBellaLia.deleteDirectory(folder);
						refreshProjectFolders();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}

	/** Opens a screen of the project with the given file as its "uri". */
	public void openWithMovie(Class<?> screen, File folder, File movie) {
		if (movie == null) {
			return;
		}
		Global().tempProjectFolder = folder;
		Intent intent = new Intent(this, screen);
		intent.putExtra("uri", Uri.fromFile(movie));
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	class ProjectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projectFolders.length;
		}

		@Override
		public Object getItem(int position) {
			return projectFolders[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_list_project, parent, false);
				holder = new ProjectViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.project_image);
				holder.thumb1 = (ImageView) convertView.findViewById(R.id.project_thumb1);
				holder.thumb2 = (ImageView) convertView.findViewById(R.id.project_thumb2);
				holder.thumb3 = (ImageView) convertView.findViewById(R.id.project_thumb3);
				holder.title = (TextView) convertView.findViewById(R.id.project_title);
				holder.textView = (TextView) convertView.findViewById(R.id.project_text);
				holder.instagram = convertView.findViewById(R.id.project_instagram);
				holder.facebook = convertView.findViewById(R.id.project_facebook);
				holder.playProject = convertView.findViewById(R.id.project_play);
				holder.audioProject = convertView.findViewById(R.id.project_audio);
				holder.shareProject = convertView.findViewById(R.id.project_share);
				holder.gif_project = convertView.findViewById(R.id.project_gif);
				holder.deleteProject = convertView.findViewById(R.id.project_delete);
				convertView.setOnClickListener(holder);
				holder.playProject.setOnClickListener(holder);
				holder.audioProject.setOnClickListener(holder);
				holder.shareProject.setOnClickListener(holder);
				holder.gif_project.setOnClickListener(holder);
				holder.deleteProject.setOnClickListener(holder);
				convertView.setTag(holder);
			} else {
				holder = (ProjectViewHolder) convertView.getTag();
			}
			holder.folder = projectFolders[position];
			new TaskLoadProject(ActivityProjects.this, holder.folder, holder, imageLoader, imageloaderOptions).execute();
			return convertView;
		}
	}
}
