/*
 * Crop screen on top of the fuller crop screen's layout: it links the crop canvas to its zoom
 * preview and shows local photos in a horizontal strip. The crop button copies the temporary crop
 * PNG into a new library object file and returns RESULT_OK, while Back closes the screen with no
 * result set.
 */
package com.gallezo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

import tv.bellalia.ActivityLoadLocalPhotosAbstract;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.edu.R;
import tv.bellalia.view.CanvasCropping;
import tv.bellalia.view.CanvasPreview;
import tv.bellalia.gallezo.UtilsGalleZo;

public class ActivityAnimateCrop extends tv.bellalia.gallezo.ActivityAnimateCrop {
    private RecyclerView photosRecycler;
    private LocalPhotoAdapter photoAdapter;
    private LinearLayoutManager layoutManager;

    CanvasCropping cropView;
    CanvasPreview previewView = null;

    @Override
    public void onFinishLoading() {
        // The strip is refreshed only once the photo list exists.
        if (photos != null) {
            photoAdapter.notifyDataSetChanged();
            Log.i("ActivityAnimateCrop", "onFinishLoading: " + photos.size());
        }

        Log.i("ActivityAnimateCrop", "onFinishLoading done");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the fuller crop screen has set up this same layout
        super.onCreate(savedInstanceState);

        cropView = (CanvasCropping) findViewById(R.id.canvas_crop);

        // preview view of the cropping canvas
        previewView = (CanvasPreview)findViewById(R.id.crop_zoom);

        cropView.crop_zoom = previewView;

        photosRecycler = (RecyclerView) findViewById(R.id.photos_recyclerview);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photosRecycler.setLayoutManager(layoutManager);

        photoAdapter = new LocalPhotoAdapter();
        photoAdapter.setOnItemClickListener(photoAdapter);
        photosRecycler.setAdapter(photoAdapter);
    }

    public void onCropClick(View view) {
        File file = new File(Global().tempLibraryFolder, ".crop-temp.png");
        // Without a temporary crop file the tap does nothing and the screen stays open.
        if (file.exists()) {
            File dest = UtilsGalleZo.getNewObjectFile(Global());

            try {
                // A failed copy is only printed; the screen still closes with RESULT_OK.
                UtilsBellaLia.copyFile(file, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent();
            // The intent carries no extras, so the caller gets only the result code.
            setResult(RESULT_OK, intent);
            ActivityAnimateCrop.this.finish();
            overridePendingTransition(R.anim.push_down_out, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // No setResult here, so the caller receives RESULT_CANCELED, Android's default.
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }
}
