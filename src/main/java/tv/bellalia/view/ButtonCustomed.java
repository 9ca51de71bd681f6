/*
 * A Button that, outside the layout editor, sets its typeface from Global.getTypefaceGlogal in
 * each of its three constructors, whether it is built in code or inflated from XML.
 */
package tv.bellalia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import tv.bellalia.Global;

public class ButtonCustomed extends Button {

	public ButtonCustomed(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setTypeface(Global.getTypefaceGlogal(context));
		}
	}

	public ButtonCustomed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			setTypeface(Global.getTypefaceGlogal(context));
		}
	}

	public ButtonCustomed(Context context) {
		super(context);
		if (!isInEditMode()) {
			setTypeface(Global.getTypefaceGlogal(context));
		}
	}
}
