/*
 * Runs a painting screen over a photo or a blank canvas, with color, stroke size, shape mode,
 * eraser and undo tools, and saves the result. onCreate reads the photo path from the intent. In
 * stop-motion mode that path is an absolute file, and the screen closes if it is missing.
 * Otherwise the path is a name under tempLibraryFolder, or null, which gives a blank 800x800 white
 * canvas; in both of these cases the transparent_bg drawable is tiled in the background view. Tool
 * handlers change shared fields on CanvasPainting and then call updatePaint. Save handlers render
 * with drawToResultCanvas, write the file, recycle the bitmaps and hand the file path back through
 * setResult before finishing.
 */
package tv.bellalia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import java.io.File;
import java.io.IOException;

import tv.bellalia.model.LibraryObject;
import tv.bellalia.gallezo.UtilsGalleZo;
import tv.bellalia.view.CanvasPainting;
import tv.bellalia.view.ToastCustomed;

public class ActivityPaint extends ActivityIAPBase {

	public static final String TAG = "ActivityPaint";

	/**
	 * Holds the intent extra: an absolute file in stop-motion mode, otherwise a name resolved
	 * against tempLibraryFolder, or null for a blank canvas. Both save handlers derive their
	 * target file from it.
	 */
	public String path = null;
	
	public CanvasPainting canvasPainting;
	public ImageView canvas_painting_background;
	public ImageButton eraserButton;
	public ImageButton undoButton;

	public View colorPickerContainer;
	/**
	 * Shows the custom color from the picker, and becomes selectedColorButton when the picker is
	 * closed.
	 */
	public Button selectedColorPickerButton = null;
	
	/**
	 * Each of these tracks the currently highlighted button so its handler can un-highlight it
	 * (clear the check mark or drop alpha to 0.3) when another is chosen.
	 */
	public Button selectedColorButton = null;
	public ImageButton selectedSizeButton = null;
	public ImageButton selectedModeButton = null;
	
	/**
	 * Owned by this activity and recycled in onDestroy; stop-motion mode never creates it, so it
	 * can stay null.
	 */
	Bitmap tileBitmap;
	ColorPicker colorPicker ;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if ( tileBitmap != null && (!tileBitmap.isRecycled()) ){
			tileBitmap.recycle();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both branches inflate the same layout.
		if ( Global().isStopmotionInGeneral() ){
			setContentView(R.layout.activity_paint_gallezo);
		} else {
			setContentView(R.layout.activity_paint_gallezo);
		}
        
        
        GlobalGalleZo.showCoinsInToast(this);
		
		canvasPainting = (CanvasPainting)findViewById(R.id.canvas_painting);
		canvas_painting_background = (ImageView)findViewById(R.id.canvas_painting_background);
		undoButton = (ImageButton)findViewById(R.id.paint_undo);
        eraserButton = (ImageButton)findViewById(R.id.paint_eraser);
        
        colorPickerContainer = findViewById(R.id.colorPickerContainer);
        colorPicker = (ColorPicker) findViewById(R.id.colorPicker);
        selectedColorPickerButton = (Button)findViewById(R.id.selectedColorPickerButton);
        
        // The color picker's bars
        OpacityBar opacityBar = (OpacityBar)findViewById(R.id.colorPicker_opacitybar);
        SaturationBar sbar = (SaturationBar)findViewById(R.id.colorPicker_sbar);
        ValueBar vbar = (ValueBar)findViewById(R.id.colorPicker_vbar);

        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSaturationBar(sbar);
        colorPicker.addValueBar(vbar);
        colorPicker.getColor();
        
        // Routes through the same handler a tap would use, so the mode button highlight and the
        // canvas mode are set together before any bitmap is loaded.
        onDrawModeClick(findViewById(R.id.drawModeDefault));
		
		// open specified file
        if ( Global().isStopmotionInGeneral() ){
        	
        	Intent currentIntent = getIntent();
        	path = currentIntent.getStringExtra(Global().MARK_INTENT_PAINT_PHOTO);
        	
        	// A missing extra or a missing file closes the screen without a result; the return
        	// stops onCreate from touching views of a finishing activity.
        	if ( path == null ){ 
        		finish();
        		return;
        	}
        	
        	File file = new File(path);
        	if ( ! file.exists() ){ 
        		finish();
        		return;
        	}
        	
    		Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(file, Integer.MAX_VALUE);
            // In stop-motion mode the photo is both the visible background and the base that
            // strokes are painted on.
            canvas_painting_background.setImageBitmap(bitmap);
            canvasPainting.initBitmap(bitmap);
            
        } else {
        	Intent currentIntent = getIntent();
        	path = currentIntent.getStringExtra(Global().MARK_INTENT_PAINT_PHOTO);
        	
        	if ( path == null ){ 
        		
        		// No image given: blank white canvas, only saving as a new file is offered.
        		findViewById(R.id.paint_save_button_gap).setVisibility(View.GONE);
        		findViewById(R.id.paint_save_button2).setVisibility(View.GONE);
        		
        		// A fixed 800x800 white base; the tile bitmap below uses the same size so
        		// background and paint area line up.
        		Bitmap bitmapOverlay = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        		new Canvas(bitmapOverlay).drawColor(Color.WHITE);
        		
        		canvasPainting.initBitmap(bitmapOverlay);
        		tileBitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        		Canvas canvasTile = new Canvas(tileBitmap);
        		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bg));
        		bitmapDrawable.setBounds(0, 0, 800, 800);
        		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        		bitmapDrawable.draw(canvasTile);
        		canvas_painting_background.setImageBitmap(tileBitmap);
                
        	} else {
        		
        		Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(new File(Global().tempLibraryFolder, path), Integer.MAX_VALUE);
                canvasPainting.initBitmap(bitmap);
                
                // The tile is sized to the loaded image, e.g. a 1200x900 photo gets a 1200x900
                // tiled background.
                tileBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        		Canvas canvasTile = new Canvas(tileBitmap);
        		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bg));
        		bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        		bitmapDrawable.draw(canvasTile);
        		canvas_painting_background.setImageBitmap(tileBitmap);
        	}
        	
        }
        
        
        // Clicking the defaults runs their handlers so paintColor and paintStrokeWidth are set
        // before the first stroke; with no strokes yet, the undo click only dims the undo button.
        findViewById(R.id.paint_color_default).performClick();
    	findViewById(R.id.paint_size_default).performClick();
    	undoButton.performClick();
	}
	
	
	public void onPaintSaveClick(View v){
		
		// GalleZo builds save through the coin-checked handler instead.
		if ( Global().isGalleZo() ){
			onSaveGalleZoClick(v);
			
			return;
			
		} else {
			File file = null;
	        
	        boolean overrite = false ;
	        // The tapped button's tag is "savenew" or "overwrite"; any other tag leaves file null.
	        String tag = (String)(v.getTag());
	        
	        if ("savenew".equals(tag)){
	        	// Inserts a four-character random suffix before ".jpg", e.g. photo.jpg becomes
	        	// photo-ab12.jpg; if the path has no ".jpg", replace leaves it unchanged.
	        	file = new File( path.replace(".jpg", "-" + UtilsBellaLia.getRandomString(4)+".jpg") ); // use a new file
	        }
	        
	        if ("overwrite".equals(tag)){
	        	overrite = true;
	        	// Overwrite also writes a new file; only the returned flag differs, leaving the
	        	// caller to replace the original.
	        	file = new File(path.replace(".jpg", "-" + UtilsBellaLia.getRandomString(4)+".jpg") ); // use a new file
	        }
	        
	        Bitmap bitmap = null;
			try {
				bitmap = canvasPainting.drawToResultCanvas();
				UtilsBellaLia.saveBitmapToFile(bitmap, file);
				
				// The screen finishes right after this, so the result and both canvas bitmaps are
				// recycled here; on an IOException nothing is recycled and the user stays in the
				// editor.
				bitmap.recycle();
				canvasPainting.originalBitmap.recycle();
				canvasPainting.pathsBitmap.recycle();
				
			} catch (IOException e) {
				e.printStackTrace();
				ToastCustomed.makeText(this, getString(R.string.save_fail_image), Toast.LENGTH_LONG).show();
				return;
			}
			
            Intent resultIntent = new Intent();
            resultIntent.putExtra( Global().MARK_INTENT_PAINT_PHOTO, file.getAbsolutePath() );
            // Tells the caller whether this save should replace the original photo.
            resultIntent.putExtra( Global().MARK_INTENT_PAINT_PHOTO_OVERWRITE, overrite );
            setResult( RESULT_OK, resultIntent );
            finish();
            
            overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
		}
        
    }
	
	public void onCloseClick(View v){
		
		new Intent();
		finish();
        overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
	}
	
	/**
	 * Picks the target file, saves a PNG only if the coin check passes, registers new files in the
	 * library, and returns the absolute path. saveFlage marks a newly created file that still
	 * needs a LibraryObject record.
	 */
	public void onSaveGalleZoClick(View v){
		File file = null;
        
        boolean saveFlage = false; 
        String tag = (String)(v.getTag());
        
        // A blank canvas has nothing to overwrite, so it always gets a new object file and bumps
        // the draw count whatever button was used.
        if ( path == null ){
        	file = UtilsGalleZo.getNewObjectFile(Global()); // always use new image
        	saveFlage = true;
        	UtilsGalleZo.addDrawObjectCount(this, 1);
        }else{
        	
	        if ("savenew".equals(tag)){
	        	file = UtilsGalleZo.getNewObjectFile(Global()); // always use new image
	        	saveFlage = true;
	        	
	        	UtilsGalleZo.addDrawObjectCount(this, 1);
	        }
	        
	        if ("overwrite".equals(tag)){
	        	// Writes back into the library file the image was loaded from.
	        	file = new File(Global().tempLibraryFolder, path); // can be new or old image
	        	
	        }
	        
        }
        
        // When the coin check fails nothing is written and no path is returned; the user stays
        // in the editor.
        if ( GlobalGalleZo.checkCoins(this, -1)) {
        	Bitmap bitmap = null;
			try {
				bitmap = canvasPainting.drawToResultCanvas();
				UtilsBellaLia.saveBitmapToPNG(bitmap, file);
				
				// A new entry goes after the highest existing order, e.g. max 7 gives 8.
				if ( saveFlage ) new LibraryObject(file.getName(), LibraryObject.getMaxOrder()+1).saveOrUpdateToRealm();
				
				// Coins are consumed only after the PNG write succeeds; an IOException skips this
				// and keeps the user in the editor.
				GlobalGalleZo.consumeCoins(this, -1);
				
				bitmap.recycle();
				
			} catch (IOException e) {
				e.printStackTrace();
				
				ToastCustomed.makeText(this, getString(R.string.save_fail_image), Toast.LENGTH_LONG).show();
				return;
			}
        } else {
        	return;
        }
		
		// Reached only after a successful save, so the canvas bitmaps are freed just before
		// finishing.
		canvasPainting.originalBitmap.recycle();
		canvasPainting.pathsBitmap.recycle();
		
        Intent resultIntent = new Intent();
        resultIntent.putExtra( Global().MARK_INTENT_PAINT_PHOTO, file.getAbsolutePath() );
        setResult( RESULT_OK, resultIntent );
		finish();
        overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
	}
	
	@Override
    public void onBackPressed() {
		// Back first closes an open color picker, and only leaves the screen when none is shown.
		if( colorPickerContainer.getVisibility() == View.VISIBLE ){
			colorPickerContainer.setVisibility(View.GONE);
		} else {
			finish();
	        overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
		}
    }
	
	/**
	 * The button's tag must be a string Color.parseColor accepts, such as "#FF0000". Choosing a
	 * color also turns the eraser off: the null xfermode restores normal painting, and the 0.3
	 * alpha is the off state that onEraserClick reads.
	 */
	public void onPaintColorClick(View v){
        if ( selectedColorButton != null ){
    		selectedColorButton.setText("");
    	}
        
        selectedColorButton = (Button)v;
        selectedColorButton.setText("\u2713");
        
        canvasPainting.paintColor = Color.parseColor( (String)v.getTag() );
        canvasPainting.updatePaint();
        
        eraserButton.setAlpha(0.3f);
        canvasPainting.mPaint.setXfermode( null );
	}
	
	public void onShowColorPickerClick(View v){
		colorPickerContainer.setVisibility(View.VISIBLE);
		
		// Stores the current color as the picker's old center color before the user changes it.
		colorPicker.setOldCenterColor(colorPicker.getColor());
	}
	
	/**
	 * Closing the picker commits its color as the paint color and marks the picker button as the
	 * selected color, also switching the eraser off.
	 */
	public void onHideColorPickerClick(View v){
		colorPickerContainer.setVisibility(View.GONE);
		
		if ( selectedColorButton != null ){
			selectedColorButton.setText("");
    	}
		
		selectedColorButton = selectedColorPickerButton;
		
		selectedColorButton.setText("\u2713");
		selectedColorPickerButton.setBackgroundColor(colorPicker.getColor());
		
		canvasPainting.paintColor = colorPicker.getColor();
        canvasPainting.updatePaint();
        
        eraserButton.setAlpha(0.3f);
        canvasPainting.mPaint.setXfermode( null );
	}
	
	public void onPaintSizeClick(View v){
		if ( selectedSizeButton != null ){
            selectedSizeButton.setAlpha(0.3f);
    	}
        
        selectedSizeButton = (ImageButton)v;
        selectedSizeButton.setAlpha(1f);
        
        // The tag is the stroke width as an integer string.
        canvasPainting.paintStrokeWidth = Integer.parseInt( (String)v.getTag() );
        canvasPainting.updatePaint();

	}
	
	public void onDrawModeClick(View v){
		if ( selectedModeButton != null ){
			selectedModeButton.setAlpha(0.3f);
    	}
        
        selectedModeButton = (ImageButton)v;
        selectedModeButton.setAlpha(1f);
        
        
        // Tags 1 to 5 map to the five draw modes; any other value keeps the previous mode but
        // still moves the highlight to this button.
        int modeIndex = Integer.parseInt( (String)v.getTag() );
        switch (modeIndex) {
		case 1:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.free);
			break;
		case 2:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.rectangle);
			break;
		case 3:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.oval);
			break;
		case 4:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.blocky);
			break;
		case 5:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.free_filled);
			break;
		default:
			break;
		}
        
        canvasPainting.updatePaint();
	}
	
	public void onEraserClick(View v){
		// Eraser state lives only in the button alpha: 1 means on. Turning it on sets a CLEAR
		// xfermode, so strokes wipe pixels instead of painting them.
		if ( eraserButton.getAlpha() == 1f ){
			eraserButton.setAlpha(0.3f);
			
			canvasPainting.mPaint.setXfermode( null );
			
		} else {
			eraserButton.setAlpha(1f);
			canvasPainting.mPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR) );
		}
	}
	
	public void onUndoClick(View v){
		// With no strokes left, undo only dims its own button.
		if (    canvasPainting.mPaths == null || 
				canvasPainting.mPaths.size() <= 0 ){
			undoButton.setAlpha(0.3f);
			return;
		}
		
		// mPaths and mPathPaints are parallel lists; removing the last item from each keeps every
		// path paired with its paint.
		canvasPainting.mPaths.remove( canvasPainting.mPaths.size()-1 );
		canvasPainting.mPathPaints.remove( canvasPainting.mPathPaints.size()-1 );
		
    	canvasPainting.invalidate();
		
		// Dims the button once the last stroke is removed, so it shows there is nothing left to
		// undo.
		if ( canvasPainting.mPaths.size() == 0 ){
			undoButton.setAlpha(0.3f);
		}
	}
	
}
