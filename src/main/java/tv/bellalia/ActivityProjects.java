/*
 * Lists the project folders under the app's working folder and starts a background load per bound
 * row that fills it, then sends taps to the editor, an external player, or the audio, share and
 * GIF screens. onResume rereads and sorts projectFolders, which the adapter reads; each row's
 * ProjectViewHolder is both its view cache and the click listener for the row and its buttons. On
 * creation the social extra can start an Instagram authorization or a Facebook sign-in asking for
 * photo access.
 */
package tv.bellalia;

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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.Arrays;

import tv.bellalia.instagram.InstagramClient;
import tv.bellalia.view.ToastCustomed;

/**
 * The list of projects, newest first. A row opens the project in ActivityMain; its buttons play
 * the movie, open it on the audio screen, share the movie or share the GIF. Started with the
 * "social" extra "instagram" it imports photos from Instagram first; with "facebook" it signs in to
 * Facebook first.
 */
public class ActivityProjects extends ActivityIAPBase {

	static final String TAG = "ActivityProjects";

	/**
	 * Never null: it starts empty and onResume substitutes an empty array when listing fails, so
	 * getCount can read length directly.
	 */
	File[] projectFolders = new File[0];
	ProjectListAdapter adapter;
	View loading;

	/**
	 * One row; TaskLoadProject fills the files, the thumbnails and the texts.
	 */
	public class ProjectViewHolder implements View.OnClickListener {
		/**
		 * Set by getView on every bind, so a recycled holder refers to the folder of the row now
		 * shown.
		 */
		File folder;
		public File movieToPlay, movieWithAudio, movieNoAudio, gif;
		public int countFrames;
		public ImageView imageView, thumb1, thumb2, thumb3;
		public TextView title, textView;
		public View instagram, facebook, playProject, audioProject, shareProject, gif_project;

		@Override
		public void onClick(View v) {
			// Views are told apart by identity; the row itself, which shares this listener,
			// matches no button and falls to the last branch, opening the project in the editor.
			if (v == playProject) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the movie file to any installed app that handles video/mp4.
				intent.setDataAndType(Uri.fromFile(movieToPlay), "video/mp4");
				startActivity(intent);
			} else if (v == audioProject) {
				// Prefers the silent movie for the audio screen and falls back to movieToPlay when
				// there is none.
				openWithMovie(ActivityAudioAndMusic.class, folder, movieNoAudio != null ? movieNoAudio : movieToPlay);
			} else if (v == shareProject) {
				openWithMovie(ActivityShare.class, folder, movieWithAudio);
			} else if (v == gif_project) {
				openWithMovie(ActivityShareGif.class, folder, gif);
			} else {
				Intent intent = new Intent(ActivityProjects.this, ActivityMain.class);
				// The editor receives the project folder, not a movie, under previous_project_uri.
				intent.putExtra("previous_project_uri", Uri.fromFile(folder));
				startActivity(intent);
				overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_projects);
		loading = findViewById(R.id.loading);

		adapter = new ProjectListAdapter();
		((ListView) findViewById(R.id.projects_list)).setAdapter(adapter);

		// The literal is on the left, so a missing extra matches neither branch and the screen
		// just lists projects.
		if ("instagram".equals(getIntent().getStringExtra("social"))) {
			new InstagramClient("YOUR_INSTAGRAM_CLIENT_ID", this).authorize();
		} else if ("facebook".equals(getIntent().getStringExtra("social"))) {
			// Only errors are reported to the user; success and cancel do nothing here.
			LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<com.facebook.login.LoginResult>() {
				@Override
				public void onSuccess(com.facebook.login.LoginResult loginResult) {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException exception) {
					ToastCustomed.makeText(ActivityProjects.this, "Facebook sign-in failed", Toast.LENGTH_SHORT).show();
				}
			});
			// Requests just the user_photos read permission.
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// projects may have been made or changed on other screens
		File[] folders = Global().tempFolder == null ? null : Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
		projectFolders = folders == null ? new File[0] : folders;
		// Sorted in place before notifying the adapter, so row positions follow the newest-first
		// order.
		Arrays.sort(projectFolders, UtilsBellaLia.fileSorterNewestFirst);
		adapter.notifyDataSetChanged();
	}

	public void showLoading(boolean show) {
		// Uses the view found in onCreate, so it must not be called before onCreate.
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Opens a screen of the project with the given file as its "uri". */
	void openWithMovie(Class<?> screen, File folder, File movie) {
		// The target screen finds the project through this shared field rather than the intent, so
		// it is set before starting.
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
			// Row ids are positions, so an id refers to a different folder after the list is
			// reread.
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
				// One holder listens on the row and four of its buttons; onClick separates them by
				// view identity.
				convertView.setOnClickListener(holder);
				holder.playProject.setOnClickListener(holder);
				holder.audioProject.setOnClickListener(holder);
				holder.shareProject.setOnClickListener(holder);
				holder.gif_project.setOnClickListener(holder);
				// Kept as the tag so a recycled view gets its holder back without repeating the
				// findViewById calls.
				convertView.setTag(holder);
			} else {
				holder = (ProjectViewHolder) convertView.getTag();
			}
			holder.folder = projectFolders[position];
			// A new load task starts on every bind, recycled rows included, so scrolling a row
			// back into view loads it again.
			new TaskLoadProject(ActivityProjects.this, holder.folder, holder, imageLoader, imageloaderOptions).execute();
			return convertView;
		}
	}
}
