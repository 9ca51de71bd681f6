/*
 * Builds one comic-strip image from every canvas in the activity's project and saves it as
 * comics.jpg in the project's temp folder. Each canvas is rendered on white, scaled to fit a 500
 * or 400 pixel box, and in rectangle mode cropped to a vertically centred band. The panels are
 * then tiled row by row into a white grid with 20px gutters and a 3px black border around each
 * one. Progress goes through publishProgress to onProgressUpdate, which drives the activity's
 * loading views. outputImage passes the result from the background thread to onPostExecute, and it
 * is null when saving failed.
 */
package tv.bellalia.gallezo;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

public class TaskCombineFramesToComicPhoto extends AsyncTask<Uri, Integer, Long> {

	public static final String TAG = "TaskCombineFramesToComicPhoto";
	private Dialog dialog = null;
	ArrayList<VideoSection> sections = null;
	int height = -1;
	int width = -1;
	double maxRatio = 0;
	String currentLoadingText = null;
	private ActivityAnimate act;

	File outputImage;
	
	int widthPreset = 500;
	int heightPreset = 500;
	int panelsPerRow = 2;
	
	public TaskCombineFramesToComicPhoto(ActivityAnimate act, int panelsPerRow) {
		this.act = act;
		this.panelsPerRow = panelsPerRow;
	}

	@Override
	protected Long doInBackground(Uri... params) {
		// Publishes 0 before the loading text is set, so the loading container appears at once and
		// the text follows from the publishProgress call below.
		update();

		Paint paint = new Paint();
		paint.setColor(0xff000000);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		
		act.trackEvent("task", "task-combineFramesToComicPhoto", null, 1L);

		currentLoadingText = act.getResources().getString(R.string.snap_comic_gernerating_picturers);
		publishProgress(0);
		
		// A single-column strip of more than six panels is built from 400px-bounded frames instead
		// of 500px ones, which keeps the final bitmap shorter.
		if(panelsPerRow == 1 && act.projectCanvases.size() > 6){
			widthPreset = 400;
			heightPreset = 400;
		}else{
			widthPreset = 500;
			heightPreset = 500;
		}
		
		// The first canvas is rendered only to find the panel size, and every later panel is drawn
		// into a cell of this size. This needs at least one canvas, since get(0) throws on an
		// empty list.
		Bitmap bitmap1 = act.canvasView.drawToBitmap(act.projectCanvases.get(0), Color.WHITE);
		Bitmap bitmap_scaled_1 = UtilsBellaLia.scaleBitmap(bitmap1, widthPreset, heightPreset);
		// scaleBitmap may hand back the same instance. The original is recycled only when a new
		// bitmap was made, because recycling the one that is kept would break the drawing below.
		if (bitmap1 != bitmap_scaled_1) {
			bitmap1.recycle();
			bitmap1 = bitmap_scaled_1;
		}
		width = bitmap1.getWidth();
		height = bitmap1.getHeight();
		
		Rect b1_rect_source = new Rect();
		Rect b1_rect_dest = new Rect();

	    if(!act.use_shape_rectangle){
	        b1_rect_source.set(0, 0,
	        		width, height);
	    }else{
	        // crop a vertically centered 16:9 band, height rounded up to even
	        int bandHeight = (int) (height * ActivityAnimate.rectangle_ratio);
			// The band height is rounded up to even so top and bottom split evenly. For example,
			// with a height of 500 and a computed band of 281, the band becomes 282 and the source
			// spans rows 109 to 391.
			if (bandHeight % 2 == 1) {
				bandHeight += 1;
			}
	        b1_rect_source.set(0, (bitmap1.getHeight() - bandHeight) / 2, 
	        		width, (bitmap1.getHeight() + bandHeight) / 2);
	        // From here on, height is the panel height (the band), not the full bitmap height.
	        height = bandHeight;
	    }
		
		// panels laid out in a grid with a 20px gutter around and between them
		width = width * panelsPerRow + 20*(panelsPerRow + 1);
		
		// Rows are found by ceiling division: 5 canvases at 2 per row give (5-1)/2+1 = 3 rows.
		// With width 500 the canvas is then 500*2+20*3 = 1060 wide.
		int rows = (act.projectCanvases.size() - 1) / panelsPerRow + 1;
		
		height = height * rows + 20*(rows + 1);

		Bitmap comics = Bitmap.createBitmap(width, height,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(comics);
		canvas.drawColor(Color.WHITE);
		
	    for(int i = 0; i < act.projectCanvases.size(); i++){
	    	Bitmap bitmap2 = act.canvasView.drawToBitmap(act.projectCanvases.get(i), Color.WHITE);
			Bitmap bitmap_scaled_2 = UtilsBellaLia.scaleBitmap(bitmap2, widthPreset, heightPreset);
			if (bitmap2 != bitmap_scaled_2) {
				bitmap2.recycle();
				bitmap2 = bitmap_scaled_2;
			}
			
			// The column step is the panel width (source.right) plus the gutter. For i=3 at 2 per
			// row, x = 1*(500+20)+20 = 540 and y = 1*(h+20)+20.
			int x = i % panelsPerRow * (b1_rect_source.right + 20) + 20;
			int y = i / panelsPerRow * (b1_rect_source.height() + 20) + 20;
			
			b1_rect_dest.set(x, y, 
					x + b1_rect_source.right, 
					y + b1_rect_source.height());
			
			// The source and destination rectangles are the same size, so the panel is copied
			// without rescaling. In rectangle mode only the cropped band is taken.
			canvas.drawBitmap(bitmap2, b1_rect_source, b1_rect_dest, null);
			canvas.drawRect(x, y, x + b1_rect_source.right, y + b1_rect_source.height(), paint);
			
			// Each panel bitmap is recycled right after drawing, so only one full panel is held in
			// memory beside the comic at a time.
			bitmap2.recycle();
			
		    // The value is a whole percentage of panels done: 3 of 4 gives 75.
		    publishProgress((i+1) * 100 / act.projectCanvases.size());
	    }
		
		outputImage = new File(act.Global().tempProjectFolder,
				"comics.jpg");
		try {
			UtilsBellaLia.saveBitmapToFile(comics, outputImage);
		} catch (IOException e) {
			e.printStackTrace();
			// A null outputImage makes onPostExecute show the error toast instead of the result.
			outputImage = null;
		}

		System.gc();

		return null;
	}

	private void drawWaterMark(String watermarkString, Canvas c, Paint textPaint) {
		textPaint.setShadowLayer(3, 2, 1, Color.BLACK);
		textPaint.setAlpha(128);

		float textSize = (float) c.getWidth() / 3;
		textPaint.setTextSize(textSize);
		float textWidth = textPaint.measureText(watermarkString);

		while (c.getWidth() < 4 * textWidth) {
			textSize = textSize / 1.1f;
			textPaint.setTextSize(textSize);
			textWidth = textPaint.measureText(watermarkString);
		}

		textPaint.ascent();
		float descent = textPaint.descent();
		c.drawText(watermarkString, c.getWidth() - textWidth - 10,
				c.getHeight() - descent + 5 - 10, textPaint);
		textPaint.setShadowLayer(0, 3, 3, Color.BLACK);
	}

	public void update() {
		publishProgress(0);
	}

	/**
	 * Positive values are passed through Global.adjustProgress and animated over 100ms on API 11
	 * and up. Zero resets the bar. Negative values are shown as their absolute value without
	 * adjustment or animation. This class itself only publishes 0 to 100.
	 */
	@Override
	protected void onProgressUpdate(Integer... params) {
		act.loadingContainer.setVisibility(View.VISIBLE);
		if (currentLoadingText != null) {
			act.loadingText.setVisibility(View.VISIBLE);
			act.loadingText
					.setText(currentLoadingText);
		}
		if (params.length > 0) {
			act.loadingProgress.setVisibility(View.VISIBLE);
			if (params[0] > 0) {
				int progress = Global.adjustProgress(params[0]);
				act.loadingText.setText(currentLoadingText + "\n" + progress + "%");
				if(Build.VERSION.SDK_INT >= 11){
					ObjectAnimator animation = ObjectAnimator.ofInt(act.loadingProgress, "progress", progress);
					animation.setDuration(100);
					animation.setInterpolator(new LinearInterpolator());
					animation.start();
				}else{
					act.loadingProgress.setProgress(progress);
				}
			} else if (params[0] == 0) {
				act.loadingProgress.setProgress(0);
			} else {
				int progress = -params[0];
				act.loadingText.setText(currentLoadingText + "\n" + progress + "%");
				act.loadingProgress.setProgress(progress);
			}
		}
	}

	/**
	 * Runs on the UI thread after doInBackground, hides the loading views, and either hands the
	 * saved file to the activity or shows a short error toast.
	 */
	@Override
	protected void onPostExecute(Long result) {
		act.loadingContainer.setVisibility(View.GONE);
		act.loadingProgress.setVisibility(View.GONE);

		if(outputImage != null){
			act.showResultContainer(outputImage);
		}else{
			ToastCustomed.makeText(act, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
		}
	}

}
