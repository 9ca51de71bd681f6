/*
 * Uploads a list of files with a title and a type as a single multipart request. doInBackground
 * does no work, so the whole request is built in onPostExecute on the UI thread. Ion then sends it
 * asynchronously, updates the activity's upload progress bar itself, and on completion hides the
 * bar and shows a Snackbar. The result is reported as OK only when there was no exception and
 * GlobalGalleZo.checkServerResult accepts the JSON.
 */
package tv.bellalia.gallezo;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import tv.bellalia.GlobalGalleZo;
import tv.bellalia.UtilsBellaLia;

public class TaskUploadObjectToServer extends AsyncTask<Void, Integer, Void> {

    private ActivityGalleZoBase activity;
    public ArrayList<File> toUpload = null;
    private String title;
    public static final String TAG="TaskUploadObject";

    /**
     * Sent as the multipart "type" field in decimal text form.
     */
    public int type = 0;

    public TaskUploadObjectToServer(ActivityGalleZoBase activity, ArrayList<File> toUpload, int type, String title) {
        this.activity = activity;
        this.title = title;
        this.type = type;
        this.toUpload = toUpload;
    }

    @Override
    protected Void doInBackground(Void... params) {

        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... params) {

    }

    @Override
    protected void onPostExecute(Void result) {
        // A finishing or missing activity means no request is sent at all.
        if(activity == null
                ||
                activity.isFinishing()){
            return;
        }

        ArrayList data = new ArrayList<>();
        // toUpload must be non-null. Each file becomes its own "photos" part, and an empty list
        // sends only the text fields.
        for(File file : toUpload){
            data.add(new FilePart("photos",file));
        }

        activity.downloadUploadProgressbar.setVisibility(View.VISIBLE);
        activity.downloadUploadProgressbar.setProgress(0);

        Ion.with
                (activity)
                .load(UtilsBellaLia.serverUrl(activity, "https://203.0.113.8:7979/api/object/upload"))
                .uploadProgressBar(activity.downloadUploadProgressbar)
                .setMultipartParameter("uid", activity.firebaseUser.getUid())
                .setMultipartParameter("title", title)
                .setMultipartParameter("coins", "0")
                .setMultipartParameter("type", type + "")
                .addMultipartParts(data)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Runs on both success and failure, so the progress bar is always hidden
                        // before the message appears.
                        activity.hideUploadDownload();
                        if(e == null){
                            if(GlobalGalleZo.checkServerResult(result)){
                                Log.i(TAG,"+++++ TaskUploadObjectToServer OK");
                                Snackbar.make(activity.downloadUploadContainer, "Upload OK", Snackbar.LENGTH_SHORT).show();
                            }else{
                                Log.i(TAG,"----- TaskUploadObjectToServer FAILED");
                                Snackbar.make(activity.downloadUploadContainer, "Upload failed. Try again later.", Snackbar.LENGTH_SHORT).show();
                            }
                        }else{
                            e.printStackTrace();
                            Log.i(TAG,"----- TaskUploadObjectToServer FAILED");

                            Snackbar.make(activity.downloadUploadContainer, "Upload failed. Try again later.", Snackbar.LENGTH_SHORT).show();

                        }
                    }
                });
    }
}
