/*
 * Feeds a list or grid with one row per AnimateObject. Each row shows the object's file name, a
 * bitmap loaded from the library by that name, and the object's background color. Rows reuse
 * recycled views through a holder kept in the view tag, so layout lookups happen only when a row
 * view is first inflated.
 */
package tv.bellalia.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.edu.R;

public class AnimateObjectAdapter extends BaseAdapter {
	Activity activity;
	public ArrayList<AnimateObject> list;

	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The adapter keeps the caller's list itself, so later changes to it show up after the adapter
	 * is told the data changed.
	 */
	public AnimateObjectAdapter(Activity activity,
			ArrayList<AnimateObject> objects) {
		super();
		this.activity = activity;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnimateObjectAdapterHolder holder = null;

		// Inflate and look up child views only for new rows; recycled rows already carry their
		// holder in the tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.animate_object_item, parent, false);
			holder = new AnimateObjectAdapterHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);
		} else {
			holder = (AnimateObjectAdapterHolder) convertView.getTag();
		}

		holder.textView.setText(list.get(position).getFilename());
		// The bitmap is fetched from the library on every bind, including when a recycled row is
		// rebound, using the application context cast to Global.
		Bitmap bitmap = UtilsBellaLia.getBitmapFromLibrary((Global) parent.getContext().getApplicationContext(),list.get(position).getFilename());
		holder.image.setImageBitmap(bitmap);
		holder.textView.setText(list.get(position).getFilename());
		// The color is set on every bind, so a recycled row never keeps the previous item's
		// background.
		convertView.setBackgroundColor(list.get(position).getBackgroundColor());
		return convertView;
	}

}
