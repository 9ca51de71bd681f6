/*
 * Loads one saved project folder off the UI thread and then fills in its row of views.
 * doInBackground lists and sorts the folder's frame images, records on the holder which of
 * temp.mp4, temp-audio.mp4 and temp.gif exist, and adds up the folder size. onPostExecute then
 * shows the first, middle and last image, takes the title and the Instagram and Facebook marks
 * from the folder name, and shows each action button only when its file was found. The images and
 * foldersize fields carry the background results over to the UI step.
 */
package tv.bellalia;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class TaskLoadProject extends AsyncTask<Void, Float, Long>
{
	public static final String TAG = "TaskLoadProject";

	public ActivityIAPBase act;

	private File folder;
	private ActivityProjects.ProjectViewHolder holder;
	ImageLoader imageLoader;
	DisplayImageOptions imageloaderOptions;

 	File[] images;
 	long foldersize = 0;

	public TaskLoadProject(ActivityIAPBase act, File folder, ActivityProjects.ProjectViewHolder holder, ImageLoader imageLoader, DisplayImageOptions imageloaderOptions)
	{
		this.folder = folder;
		this.holder = holder;
		this.imageLoader = imageLoader;
		this.imageloaderOptions = imageloaderOptions;
		this.act = act;
	}

	@Override
	protected Long doInBackground(Void... params)
	{
		try {
			// The filter decides which files count as frames, and the name-ascending sort decides
			// which file becomes the first, middle and last thumbnail.
			images = folder.listFiles(UtilsBellaLia.filterImage);

			Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);

			// Cleared first so that files found by an earlier load of this holder do not stay
			// attached to it.
			holder.movieToPlay = null;
			holder.movieWithAudio = null;
			holder.movieNoAudio = null;
			holder.gif = null;

			File tempnoaudio = new File(folder, "temp.mp4");
			if (tempnoaudio.exists())
			{
				holder.movieToPlay = tempnoaudio;
				holder.movieNoAudio = tempnoaudio;
			}
			// Checked after temp.mp4, so when both exist movieToPlay ends up as the audio version
			// while movieNoAudio still holds temp.mp4.
			File tempAudio = new File(folder, "temp-audio.mp4");
			if (tempAudio.exists())
			{
				holder.movieToPlay = tempAudio;
				holder.movieWithAudio = tempAudio;
			}
			File tempGif = new File(folder, "temp.gif");
			if (tempGif.exists())
				holder.gif = tempGif;

			this.foldersize = UtilsBellaLia.getFolderSize(folder);


		} catch (Exception e) {
			// A failure is only printed, and the fields keep whatever was set before it.
			e.printStackTrace();
		}
		// The result is always 0 and onPostExecute does not read it.
		return 0L;
	}

	/**
	 * The published value reaches onProgressUpdate, which does nothing with it.
	 */
	public void update(){
		publishProgress(0f);
	}

	@Override
	protected void onProgressUpdate(Float... progress) {}

	@SuppressLint("NewApi")
	@Override
	protected void onPostExecute(Long result)
	{
		try
		{
			act.runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					 if (images!=null && images.length>0)
					 {
						 Picasso.with(act).load(images[0]).into(holder.imageView);
						imageLoader.displayImage("file://"+images[0].getAbsolutePath(), holder.thumb1, imageloaderOptions);
						// The middle index uses integer division, so 5 images give thumbnails 0, 2
						// and 4, and a single image fills all three from index 0.
						imageLoader.displayImage("file://"+images[images.length/2].getAbsolutePath(), holder.thumb2, imageloaderOptions);
						imageLoader.displayImage("file://"+images[images.length-1].getAbsolutePath(), holder.thumb3, imageloaderOptions);
					 }
					 else // if there are no images at all in this project, hide its thumbnail
					 {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							holder.imageView.setBackground(null);
						} else {
							holder.imageView.setBackgroundDrawable(null);
						}
					 }

					if (act==null || act.isFinishing())
						return;

					holder.countFrames = 0;
					if (images!=null)
						holder.countFrames = images.length;

					// Instagram
					{
						String name = folder.getName();
						if (name.contains("Instagram"))
							holder.instagram.setVisibility(View.VISIBLE);
						else
							holder.instagram.setVisibility(View.GONE);
						if (name.contains("Facebook"))
							holder.facebook.setVisibility(View.VISIBLE);
						else
							holder.facebook.setVisibility(View.GONE);

						String title = act.Global().PROJECT_DEFAULT_TITLE;
						// For a folder named "x{My Trip}Instagram" the title becomes "My Trip" and
						// the Instagram mark is shown; without both braces the default title
						// stays.
						if (name.contains("{") && name.contains("}"))
						{
							int indexStart = name.indexOf("{");
							int indexEnd = name.indexOf("}");
							title = name.substring(indexStart+1, indexEnd);
						}
						holder.title.setText(title);
					}

					// Bytes are divided by 1,000,000, so 2,500,000 bytes show as " (2.50MB)".
					if (act.Global().isGalleZo()) // in GalleZo, do not show num frames
						holder.textView.setText(UtilsBellaLia.dateformatSimple.format(new Date( folder.lastModified())) +
								String.format(" (%.2fMB)", foldersize*1.0/(1000*1000)));
					else
						holder.textView.setText(holder.countFrames + " pictures, "+UtilsBellaLia.dateformatSimple.format(new Date( folder.lastModified())) +
								String.format(" (%.2fMB)", foldersize*1.0/(1000*1000)));

					// Each control is hidden first and shown only when its file exists, and play
					// and audio both depend on movieToPlay, while share needs the version with
					// audio.
					holder.playProject.setVisibility(View.GONE);
					if (holder.movieToPlay!=null)
						holder.playProject.setVisibility(View.VISIBLE);

					holder.audioProject.setVisibility(View.GONE);
					if (holder.movieToPlay!=null)
						holder.audioProject.setVisibility(View.VISIBLE);

					holder.shareProject.setVisibility(View.GONE);
					if (holder.movieWithAudio!=null )
						holder.shareProject.setVisibility(View.VISIBLE);

					holder.gif_project.setVisibility(View.GONE);
					if (holder.gif!=null )
						holder.gif_project.setVisibility(View.VISIBLE);

				}});

				} catch (Exception e) {
					// Exceptions from scheduling the UI work are reported to Crashlytics rather
					// than thrown.
					Crashlytics.logException(e);
				}
			}
		}
