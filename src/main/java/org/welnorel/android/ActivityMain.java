/*
 * Opens a full-screen window with raised brightness, takes the video Uri from the launching
 * intent's "uri" extra and passes it to FfmpegController, which writes extracted frames into the
 * DCIM/Camera folder; afterwards the DCIM folder is handed to the media scanner. getPathFromUri
 * turns the Uri into a file path for the ffmpeg call, and FfmpegListener receives the process
 * output lines and exit code. Every exception raised during conversion is only printed, so
 * onCreate completes even when extraction fails.
 */
package org.welnorel.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivityMain extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView adds content, otherwise Android
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //raise the screen brightness
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // screenBrightness is a 0..1 override that applies to this window only, not to the system
        // setting.
        params.screenBrightness = 0.8f;
        getWindow().setAttributes(params);

        //get the video uri to process
        Intent intent = getIntent();
        Uri videoToProcess = intent.getParcelableExtra("uri");

        //use ffmpeg to convert
        convertVideo(videoToProcess);

    }

    public void convertVideo(Uri videoToProcess) {
        try
        {
            final FfmpegListener ffmpegListener = new FfmpegListener();
            File cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            // The controller is given this activity as context and the DCIM/Camera folder as its
            // output directory.
            FfmpegController ffmpeg = new FfmpegController(this, cameraFolder);
            MediaDesc video = new MediaDesc();
            video.path = getPathFromUri(videoToProcess);
            // Duration and frame size are fixed values set on the descriptor, not read from the
            // chosen video.
            video.duration = "3";
            video.width = 852;
            video.height = 480;
            ffmpeg.extractFrames(video, "2", ffmpegListener, "prefix-", null);
            // Sent only after extractFrames returns without throwing, so that gallery apps index
            // files newly written under DCIM.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the resolver returns no cursor, the Uri's own path is used as-is; otherwise the DATA
     * column of the first row gives the file path, and the cursor is closed before returning.
     */
    private String getPathFromUri(Uri uri) {
        String filePath = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            filePath = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            filePath = cursor.getString(idx);
            cursor.close();
        }
        return filePath;
    }

    private class FfmpegListener implements ShellUtils.ShellCallback {
        private int returnCode;

        public FfmpegListener() {
        }

        @Override
        public void shellOut(String shellLine) {

            // Example: for "  Duration: 00:01:05.50, start: 0.0", the first comma field split on
            // ':' gives " 00", "01" and "05.50". These parse to 0, 1 and 5.5, so minutes becomes 1
            // and seconds becomes 65.5.
            if(shellLine.contains("Duration:")){

                Log.d("FFMPEG StartActivity", "ffmpeg Parsing Length: " + shellLine);

                shellLine = shellLine.split(",")[0].split(":")[1] + ":"
                        + shellLine.split(",")[0].split(":")[2] + ":"
                        + shellLine.split(",")[0].split(":")[3];

                String[] tokens = shellLine.split(":");

                double hours = Double.parseDouble(tokens[0].trim());
                double minutes = Double.parseDouble(tokens[1].trim());
                double seconds = Double.parseDouble(tokens[2].trim());

                minutes = minutes + (60 * hours);
                seconds = seconds + (60 * minutes);
            }
            else{
                Log.d("FFMPEG StartActivity", "ffmpeg line: " + shellLine);
            }
        }

        @Override
        public void processComplete(int response) {
            this.returnCode = response;
        }

    }
}
