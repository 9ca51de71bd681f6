/*
 * Wraps a Toast that shows a custom coin layout centred on screen. makeText casts the context to
 * ActivityIAPBase to inflate the layout, so it fails for any other context. showNoCoin hides the
 * layout's image before showing the same toast.
 */
package tv.bellalia.gallezo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.R;

public class ToastForCoins {
	Toast toast;
	View layout;

	@SuppressLint("ShowToast")
	public static ToastForCoins makeText(Context context, CharSequence text,
			int duration) {
		ToastForCoins t = new ToastForCoins();
		LayoutInflater inflater = ((ActivityIAPBase) context)
				.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_for_coins, null);
		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(text);
		t.layout = layout;
		t.toast = new Toast(context);
		t.toast.setGravity(Gravity.CENTER, 0, 0);
		t.toast.setDuration(duration);
		t.toast.setView(layout);
		return t;
	}

	public void show() {
		this.toast.show();
	}

	public void showNoCoin(){
		layout.findViewById(R.id.image).setVisibility(View.GONE);
		this.toast.show();
	}
}
