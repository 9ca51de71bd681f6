package tv.bellalia.view;

import android.view.MotionEvent;

/**
 * Two-finger rotation. OnRotationBegin fires when a second finger goes down, OnRotation on every
 * move while two fingers are down; getAngle is the turn since the begin in degrees, positive for a
 * counter-clockwise twist on screen.
 */
public class RotationGestureDetector {
	private static final int INVALID_POINTER_ID = -1;

	public interface OnRotationGestureListener {
		void OnRotation(RotationGestureDetector rotationDetector);
		void OnRotationBegin(RotationGestureDetector rotationDetector);
	}

	private final OnRotationGestureListener listener;
	private int pointerId1 = INVALID_POINTER_ID;
	private int pointerId2 = INVALID_POINTER_ID;
	private double startAngle;
	private float angle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;
	}

	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerId1 = event.getPointerId(event.getActionIndex());
				pointerId2 = INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 == INVALID_POINTER_ID) {
					pointerId2 = event.getPointerId(event.getActionIndex());
					startAngle = lineAngle(event);
					angle = 0;
					if (listener != null) {
						listener.OnRotationBegin(this);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID) {
					double turn = Math.toDegrees(startAngle - lineAngle(event));
					// keep it in (-180, 180]
					turn = turn % 360;
					if (turn > 180) {
						turn -= 360;
					} else if (turn <= -180) {
						turn += 360;
					}
					angle = (float) turn;
					if (listener != null) {
						listener.OnRotation(this);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int up = event.getPointerId(event.getActionIndex());
				if (up == pointerId1) {
					pointerId1 = pointerId2;
					pointerId2 = INVALID_POINTER_ID;
				} else if (up == pointerId2) {
					pointerId2 = INVALID_POINTER_ID;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId1 = INVALID_POINTER_ID;
				pointerId2 = INVALID_POINTER_ID;
				break;
		}
		return true;
	}

	/** Angle in radians of the line from the first to the second pointer (screen y points down). */
	private double lineAngle(MotionEvent event) {
		int i1 = event.findPointerIndex(pointerId1);
		int i2 = event.findPointerIndex(pointerId2);
		if (i1 < 0 || i2 < 0) {
			return startAngle;
		}
		return Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1));
	}
}
