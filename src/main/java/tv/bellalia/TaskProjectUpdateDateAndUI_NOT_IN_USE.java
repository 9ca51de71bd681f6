/*
 * Rebuilds the main screen's frame selection from act.imageFiles while a loading overlay is shown.
 * The background step sorts the images and gives each one a false entry in imageSelecteds, or
 * deletes the empty project and leaves the screen. It then marks as true the files named in
 * select.txt, counts them in numSelected and saves the result. onPostExecute refreshes both
 * adapters and the hint and hides the overlay.
 */
package tv.bellalia;

import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class TaskProjectUpdateDateAndUI_NOT_IN_USE extends AsyncTask<Boolean, Void, Void>
{
	public static final String TAG = "TaskUpdateDateAndUI";
	ActivityMain act;

	public TaskProjectUpdateDateAndUI_NOT_IN_USE(ActivityMain act)
	{
		this.act = act;
	}

	@Override
	protected Void doInBackground(Boolean... params)
	{
		// Runs onProgressUpdate on the UI thread, so the overlay appears before any work starts.
		this.publishProgress(new Void[0]);

		boolean loadFirst = false;
		if (params.length>0)
			loadFirst = params[0];
		if (loadFirst)
		{
			// With true as the first argument nothing is loaded, but onPostExecute still refreshes
			// the views and hides the overlay.
			return null;
		}
		Collections.sort(act.imageFiles,UtilsBellaLia.fileSorterNameAscending);

		// An empty project is deleted and the screen is left, on the UI thread.
		if (act.imageFiles==null || act.imageFiles.size()==0)
		{
			UtilsBellaLia.deleteDirectory(act.Global().tempProjectFolder);
			act.runOnUiThread(new Runnable() {
				public void run() {
					act.onBackPressed();
				}
			});
			return null;
		}

		// Holds one flag per image at the same index, all false to start.
		act.imageSelecteds = new ArrayList<Object>();
		for (int i=0; i<act.imageFiles.size(); i++)
			act.imageSelecteds.add(Global.falseObject);

		File file = new File(act.Global().tempProjectFolder, "select.txt");
		if (file.exists())
		{
			try {
				// read which images were selected as frames
				Scanner scanner;
				scanner = new Scanner(file);
				act.numSelected = 0;
				while (scanner.hasNextLine())
				{
					String frameName = scanner.nextLine();
					for (int i=0; i<act.imageFiles.size(); i++)
					{
						String name = act.imageFiles.get(i).getName();
						// Only the first file whose name ends with the line is marked, and a name
						// repeated in select.txt is counted again.
						if (name.endsWith(frameName))
						{
							act.imageSelecteds.set(i, Global.trueObject);
							act.numSelected ++;
							break;
						}
					}

				}
				scanner.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		// This runs even without select.txt, which saves an all-false selection.
		act.saveSelects();
		System.gc();
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		act.loadingContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A screen left for an empty project is not refreshed.
		if (act.isFinishing())
			return;
		act.adapterGrid.notifyDataSetChanged();
		act.adapterPager.notifyDataSetChanged();
		act.setSelectAtLeastOneFrameHint();
		act.loadingContainer.setVisibility(View.GONE);
	}
}
