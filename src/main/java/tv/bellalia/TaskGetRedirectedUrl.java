/*
 * Finds where one URL redirects to on a background thread and shows both URLs as toasts.
 * doInBackground sends a single GET with redirect following turned off, logs the status and
 * headers, and keeps the Location header for a 301, 302 or 200 response. onPostExecute then logs
 * download_url and redirectURL and shows each in a toast.
 */
package tv.bellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.bellalia.view.ToastCustomed;

public class TaskGetRedirectedUrl extends AsyncTask<String, Float, Long> {
	public static final String TAG = "TaskGetRedirectedUrl";

	private Activity act = null;
	
	String download_url;
	String redirectURL;

	public TaskGetRedirectedUrl(Activity act) {
		super();
		this.act = act;
	}

	@Override
	protected Long doInBackground(String... params) {		
		
		// Anything other than exactly one URL returns before any request, leaving both fields
		// null.
		if (params.length != 1)
			return 0L;

		try {
			update();

			try {
				DefaultHttpClient client = new DefaultHttpClient();
				// The redirect is read, not followed, so its Location header reaches this task.
				HttpClientParams.setRedirecting(client.getParams(), false);
	
				download_url = params[0];
				redirectURL = null;
				
				HttpGet get = new HttpGet(download_url);
				HttpResponse response = client.execute(get);			
				
				Log.i(TAG, "getStatusCode: "+response.getStatusLine().getStatusCode());		
				for(Header header : response.getAllHeaders()){
					Log.i(TAG, "header: "+header.getName()+" - "+header.getValue());		
				}

				// A 200 response is accepted too, but redirectURL is set only when a Location
				// header with a value is present; any other status leaves it null.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || 
				   response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY ||
				   response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	
					Header locationHeader = response.getFirstHeader("Location");
	
					if(locationHeader != null && locationHeader.getValue()!= null) {
						redirectURL = locationHeader.getValue();
					}				
				}
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0L;
	}

	public void update() {
		publishProgress(0f);
	}

	@Override
	protected void onProgressUpdate(final Float... p) {
		
	}

	@Override
	protected void onPostExecute(Long result) {
		
		// Both fields are read here after doInBackground has set them; string concatenation turns
		// a null into the text null.
		Log.i(TAG, "" + download_url);
		Log.i(TAG, "" + redirectURL);
		
		ToastCustomed.makeText(act, "download_url: " + download_url, Toast.LENGTH_SHORT).show();
		ToastCustomed.makeText(act, "redirectURL: " + redirectURL, Toast.LENGTH_SHORT).show();
	}
}
