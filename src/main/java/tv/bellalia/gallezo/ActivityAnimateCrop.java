/*
 * Screen where the user picks a local photo from a horizontal strip, crops it on a CanvasCropping
 * view, previews the result and saves it into the library after a coin check. Tapping a strip item
 * starts two AsyncTasks: one loads the plain photo into the canvas, the other renders a grayscale
 * sketch version into the thumbnail_sketchy button. Tapping that button reruns the sketch filter
 * at canvas size. Preview and save both read a fixed temp file in the library temp folder, and the
 * result panel fades in and out over 200 ms. The strip is fed by the photos list inherited from
 * ActivityLoadLocalPhotosAbstract and is refreshed in onFinishLoading.
 */
package tv.bellalia.gallezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import tv.bellalia.ActivityLoadLocalPhotosAbstract;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasCropping;
import tv.bellalia.view.CanvasPreview;
import tv.bellalia.view.ToastCustomed;

public class ActivityAnimateCrop extends ActivityLoadLocalPhotosAbstract {

    public static final String TAG = "ActivityAnimateCrop";
    CanvasCropping canvasCropping;
    public View resultContainer;
    ImageView resultImageView;
    ProgressBar loading;
    /**
     * Zoom preview handed to canvasCropping in onCreate; it is hidden whenever the result panel
     * opens.
     */
    CanvasPreview crop_zoom = null;
    /**
     * Currently highlighted crop-mode button, drawn at full alpha while the previously chosen one
     * is dimmed to 0.3.
     */
    public ImageButton selectedModeButton = null;



    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private LocalPhotoAdapter mAdapter;

    /**
     * Photo last tapped in the strip; null until the first tap, so the sketch button does nothing
     * before that.
     */
    private ActivityLoadLocalPhotosAbstract.LocalPhoto selectedPhoto;
    /**
     * Button that shows the small sketch-filtered render of the tapped photo.
     */
    ImageButton thumbnail_sketchy;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animate_crop);

        GlobalGalleZo.showCoinsInToast(this);

        resultContainer = findViewById(R.id.resultContainer);
        resultContainer.setVisibility(View.GONE);
        resultImageView = (ImageView) findViewById(R.id.resultImageView);
        loading = (ProgressBar) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        canvasCropping = (CanvasCropping) findViewById(R.id.canvas_crop);
        crop_zoom = (CanvasPreview) findViewById(R.id.crop_zoom);
        canvasCropping.crop_zoom = crop_zoom;
        crop_zoom.setVisibility(View.GONE);
        // Must run after canvasCropping is assigned, because it calls setCropMode on it; the
        // default mode button is selected as if tapped.
        onCropModeClick(findViewById(R.id.cropModeDefault));

        mRecyclerView = (RecyclerView) findViewById(R.id.photos_recyclerview);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new LocalPhotoAdapter();
        // The adapter is its own click listener, so a strip tap goes straight to
        // LocalPhotoAdapter.onItemClick.
        mAdapter.setOnItemClickListener(mAdapter);
        mRecyclerView.setAdapter(mAdapter);
        thumbnail_sketchy = (ImageButton) findViewById(R.id.thumbnail_sketchy);
    }


    public void onCropClick(View view) {
        // Looks up the fixed file .crop-temp.png in the temp library folder; if it does not exist
        // the tap does nothing.
        File tempCrop = new File(Global().tempLibraryFolder, ".crop-temp.png");

        if (tempCrop.exists()) {
            showResultContainer(tempCrop);
        }
    }

    public void onCloseClick(View view) {
        // Returns RESULT_OK with an empty intent, unlike onBackPressed, which finishes without
        // setting a result.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }

    public void onSaveClick(View view) {
        File tempCrop = new File(Global().tempLibraryFolder, ".crop-temp.png");

        // Saving needs both the temp file and a passing coin check, made with the same -1 amount
        // later given to consumeCoins.
        if (tempCrop.exists() && GlobalGalleZo.checkCoins(this, -1L)) {

            File saveCrop = UtilsGalleZo.getNewObjectFile(Global());

            try {
                UtilsBellaLia.copyFile(tempCrop, saveCrop);


                // The order is one past the current maximum, so the new object sorts after all
                // existing ones; for example, a maximum of 7 gives order 8.
                LibraryObject clip = new LibraryObject(saveCrop.getName(), LibraryObject.getMaxOrder()+1L);
                clip.saveOrUpdateToRealm();

                // Coins are consumed only after the copy succeeds; an IOException from copyFile
                // skips this and shows the error toast instead.
                GlobalGalleZo.consumeCoins(this, -1L);
                ToastCustomed.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT).show();

                // count saved crop objects
                UtilsGalleZo.addCropObjectCount(this, 1);

            } catch (IOException e) {
                e.printStackTrace();
                ToastCustomed.makeText(this, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
            }
        }

        // The panel is closed whether the save ran, failed or was skipped.
        hideResultContainer(view);
    }

    public void onCancelClick(View view) {
        hideResultContainer(view);
    }


    public void onCropModeClick(View view) {
        if (selectedModeButton != null) selectedModeButton.setAlpha(0.3f);
        selectedModeButton = (ImageButton) view;
        selectedModeButton.setAlpha(1.0f);

        // The button's tag must be a numeric string: 1 selects free, 2 rectangle and 3 oval. Any
        // other number keeps the current mode. A non-numeric or missing tag makes parseInt throw
        // NumberFormatException after the highlight has already moved.
        switch (Integer.parseInt((String) view.getTag())) {
            case 1:
                canvasCropping.setCropMode(CanvasCropping.CropMode.free);
                break;
            case 2:
                canvasCropping.setCropMode(CanvasCropping.CropMode.rectangle);
                break;
            case 3:
                canvasCropping.setCropMode(CanvasCropping.CropMode.oval);
                break;
            default:
        }


    }

    public void showResultContainer(File file) {

        // The zoom preview is hidden so it does not sit over the result panel.
        crop_zoom.setVisibility(View.GONE);

        resultImageView.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(file, 2500000));

        // Alpha is set to 0 before the panel becomes visible, so it fades in from transparent
        // instead of flashing at full opacity.
        resultContainer.setAlpha(0.0f);
        resultContainer.setVisibility(View.VISIBLE);

        resultContainer.animate().alpha(1.0f).setDuration(200).start();
    }

    public void hideResultContainer(View view) {


        // Fades from the current alpha to 0 over 200 ms; the bitmap is cleared and the panel
        // removed from layout only when the fade ends.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(resultContainer, "alpha", 0f);
        fadeOut.setDuration(200);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                resultImageView.setImageBitmap(null); // release mem asap
                resultContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
        fadeOut.start();
    }


    @Override
    public void onFinishLoading() {
        // photos belongs to the parent class and is null until loading finishes; getItemCount
        // reports 0 items until then.
        if (photos != null) {
            mAdapter.notifyDataSetChanged();
            Log.i(TAG, "onFinishLoading: " + photos.size());
        }
        Log.i(TAG, "onFinishLoading done");
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }


    /**
     * Maps a percentage linearly onto start..end: range(50, 0, 5) = 5 × 50 / 100 + 0 = 2.5 and
     * range(75, -1, 1) = 2 × 75 / 100 − 1 = 0.5. Values outside 0–100 extrapolate past the ends.
     */
    protected float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * Base for the image-loading tasks. When thumbnail is null the result goes into the crop
     * canvas; otherwise it goes into that button.
     */
    public abstract class TaskFilter extends AsyncTask<ActivityLoadLocalPhotosAbstract.LocalPhoto, Float, Bitmap> {
        public ImageButton thumbnail;

    }

    ;


    public void onSketchFilterClick(View view) {
        if (selectedPhoto != null) {
            // Runs with thumbnail left null, so the filtered image replaces the canvas bitmap and
            // clears the drawn path.
            new TaskLoadSketchy().execute(selectedPhoto);
        }
    }


    public class TaskLoadSketchy extends TaskFilter {
        public static final String TAG = "TaskLoadSketchy";

        @Override
        protected Bitmap doInBackground(ActivityLoadLocalPhotosAbstract.LocalPhoto... lp) {
            // Triggers onProgressUpdate on the UI thread, which shows the loading spinner before
            // the slow work starts.
            publishProgress(0.0f);

            Bitmap bitmap;

            try {
                Bitmap source;
                // The thumbnail render passes a smaller size argument (50000) than the canvas
                // render (1000000).
                if (thumbnail == null) {
                    source = UtilsBellaLia.scaleImageToBitmap(new File(lp[0].path), 1000000);
                } else {
                    source = UtilsBellaLia.scaleImageToBitmap(new File(lp[0].path), 50000);
                }


                jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(ActivityAnimateCrop.this);

                // Filters run in the order they are added below: grayscale, sharpen, contrast at
                // its default, brightness, then the tone curve.
                GPUImageFilterGroup filters = new GPUImageFilterGroup();


                GPUImageGrayscaleFilter gPrev = new GPUImageGrayscaleFilter();

                GPUImageSharpenFilter filterSharpen = new GPUImageSharpenFilter();
                // Sharpness 2.5, halfway along 0 to 5.
                filterSharpen.setSharpness(range(50, 0.0f, 5.0f));

                GPUImageContrastFilter filterContrast = new GPUImageContrastFilter();


                GPUImageBrightnessFilter filterBrightness = new GPUImageBrightnessFilter();
                // Brightness +0.5 on the -1 to +1 scale.
                filterBrightness.setBrightness(range(75, -1.0f, +1.0f));

                GPUImageToneCurveFilter filterLightCurve = new GPUImageToneCurveFilter();

                // The curve pulls midtones down: input 0.5 maps to 0.2 and 0.75 maps to 0.5, while
                // black and white stay fixed.
                filterLightCurve.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0.0f, 0.0f),
                        new PointF(.50f, .20f),
                        new PointF(.75f, .50f),
                        new PointF(1.0f, 1.0f)
                });


                filters.addFilter(gPrev);
                filters.addFilter(filterSharpen);
                filters.addFilter(filterContrast);
                filters.addFilter(filterBrightness);
                filters.addFilter(filterLightCurve);

                gpuImage.setFilter(filters);

                gpuImage.setImage(source);
                bitmap = gpuImage.getBitmapWithFilterApplied();
                // The source is recycled only after the filtered bitmap has been produced from it.
                source.recycle();


            } catch (Exception e) {
                e.printStackTrace();
                // Any exception yields null, so onPostExecute leaves both the canvas and the
                // thumbnail unchanged.
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                if (thumbnail == null) {
                    // initBitmap is followed by clearPath, so the new picture starts without the
                    // crop path drawn on the previous one.
                    canvasCropping.initBitmap(result);
                    canvasCropping.clearPath();
                } else {
                    thumbnail.setImageBitmap(result);

                }
            }
            // The spinner is hidden whether or not a bitmap came back.
            loading.setVisibility(View.GONE);
        }


    }

    ;


    public class TaskLoadImageNoFilter extends TaskFilter {
        public static final String TAG = "TaskLoadNoFilter";

        @Override
        protected Bitmap doInBackground(ActivityLoadLocalPhotosAbstract.LocalPhoto... lp) {
            publishProgress(0.0f);

            Bitmap bitmap;

            try {
                // Uses the same size argument as the sketch task's canvas render, with no
                // filtering.
                bitmap = UtilsBellaLia.scaleImageToBitmap(new File(lp[0].path), 1000000);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                canvasCropping.initBitmap(result);
                canvasCropping.clearPath();
            }
            loading.setVisibility(View.GONE);
        }
    }


    public class LocalPhotoAdapter extends RecyclerView.Adapter<LocalPhotoAdapter.ViewHolder> implements OnItemClickListener{
        private OnItemClickListener mOnItemClickListener;

        @Override
        public void onItemClick(ActivityLoadLocalPhotosAbstract.LocalPhoto photo) {
            // Stores the photo for later sketch-button taps, then starts two tasks: the plain
            // image for the canvas and a sketch render into thumbnail_sketchy.
            selectedPhoto = photo;
            new TaskLoadImageNoFilter().execute(selectedPhoto);
            TaskFilter task = new TaskLoadSketchy();
            task.thumbnail = thumbnail_sketchy;
            task.execute(selectedPhoto);
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public View selected_mask;
            /**
             * Replaced on every bind, so a recycled holder reports the photo it currently shows
             * rather than the one it was created for.
             */
            private ActivityLoadLocalPhotosAbstract.LocalPhoto clickedPhoto;

            public ViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.image);
                selected_mask = view.findViewById(R.id.selected_mask);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are dropped when no listener has been set.
                        if(mOnItemClickListener != null ) mOnItemClickListener.onItemClick(clickedPhoto);
                    }
                });
            }

            public void bind(ActivityLoadLocalPhotosAbstract.LocalPhoto lp){
                clickedPhoto = lp;
            }
        }

        public LocalPhotoAdapter(){
            ;
        }

        @Override
        public LocalPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_localimage_gallezo, parent, false);
            return new LocalPhotoAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LocalPhotoAdapter.ViewHolder holder, int position) {
            imageLoader.displayImage("file://" + photos.get(position).path, holder.image, imageloaderOptions);
            holder.bind(photos.get(position));
        }

        public void setOnItemClickListener(OnItemClickListener l){
            mOnItemClickListener = l;
        }

        @Override
        public int getItemCount() {
            return photos == null ? 0 : photos.size();
        }

    }

    /**
     * Callback from a strip tap to its handler; LocalPhotoAdapter implements it itself.
     */
    public interface OnItemClickListener {
        public void onItemClick(ActivityLoadLocalPhotosAbstract.LocalPhoto photo);
    }


}
