package tv.bellalia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.bellalia.R;

/**
 * The app's toast: the text in the toast_customed layout, centred.
 */
public class ToastCustomed extends Toast {
	private final Context context;
	private final CharSequence text;

	private ToastCustomed(Context context, CharSequence text) {
		super(context);
		this.context = context;
		this.text = text;
	}

	@SuppressLint("ShowToast")
	public static ToastCustomed makeText(Context context, CharSequence text, int duration) {
		// A Toast can only be built on a thread with a Looper. Off the main thread (e.g. in
		// doInBackground) this one only carries the text: show() builds the real toast on the
		// main thread.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		ToastCustomed t = new ToastCustomed(context, text);
		t.setDuration(duration);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View layout = LayoutInflater.from(context).inflate(R.layout.toast_customed, null);
			((TextView) layout.findViewById(R.id.text)).setText(text);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.setView(layout);
		}
		return t;
	}

	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper() && getView() != null) {
			super.show();
			return;
		}
		final int duration = getDuration();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				makeText(context, text, duration).show();
			}
		});
	}
}
