package com.pelsanex.matchmismatch.match;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * A dial image turned by drag and fling gestures. The bitmap is scaled to the smaller side of the
 * view and spun about the view centre through the image matrix.
 */
public class Wheel extends ImageView {

	/**
	 * These values are reported to OnRotateChangedListener and by getDirection(). They match that
	 * interface's documentation.
	 */
	public static final int DIRECTION_CLOCKWISE = 0;
	public static final int DIRECTION_COUNTERCLOCKWISE = 1;

	private int dialerHeight, dialerWidth;
	private GestureDetector detector;

	/**
	 * This array is indexed by getQuadrant(), so only slots 1 to 4 are used and slot 0 stays
	 * false. It is cleared on ACTION_DOWN and marked for every event of a gesture.
	 */
	private boolean[] quadrantTouched;

	/**
	 * Fling steps run only while this is true, and a new touch clears it to stop a running fling.
	 */
	private boolean allowRotating;

	private double lastRotation = 0;
	private double totalRotation = 0;

	private int direction;

	private Bitmap imageOriginal, imageScaled;
	private Matrix matrix;
	private OnRotateChangedListener onRotateChangedListener;
	private OnWheelTouchedListener onWheelTouchedListener;
	private ViewTreeObserver.OnGlobalLayoutListener listener;

	public Wheel(Context context) {
		this(context, null);
	}

	public Wheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Wheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Only android:src is read, so index 0 below refers to it. Without the attribute the
		// resource id is 0.
		int[] attrsArray = { android.R.attr.src, // 0
		};
		TypedArray at = context.obtainStyledAttributes(attrs, attrsArray);
		int resourceId = at.getResourceId(0, 0);
		at.recycle();
		if (imageOriginal == null) {
			this.imageOriginal = BitmapFactory.decodeResource(getResources(),
					resourceId);
		}
		if (matrix == null) {
			this.matrix = new Matrix();
		} else {
			this.matrix.reset();
		}

		this.detector = new GestureDetector(context, new MyGestureDetector());
		this.quadrantTouched = new boolean[] { false, false, false, false, false };
		this.allowRotating = true;
		setOnTouchListener(new MyOnTouchListener());
		listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The view size is unknown until the first layout, so scaling waits until here and
				// runs once. While either side is still 0 it tries again on the next layout pass.
				if (dialerHeight == 0 || dialerWidth == 0) {
					dialerHeight = getHeight();
					dialerWidth = getWidth();

					Matrix resize = new Matrix();
					// Both axes scale to the smaller side of the view, so the image becomes
					// square. For example, a 400x300 view and an 800x600 image give factors 0.375
					// and 0.5, which makes 300x300.
					resize.postScale(
							(float) Math.min(dialerWidth, dialerHeight)
									/ (float) imageOriginal.getWidth(),
							(float) Math.min(dialerWidth, dialerHeight)
									/ (float) imageOriginal.getHeight());
					if (dialerWidth > 0 && dialerHeight > 0) {
						imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0,
								imageOriginal.getWidth(),
								imageOriginal.getHeight(), resize, false);

						// This centres the scaled image using integer halves. In the example above
						// the shift is 400/2 - 300/2 = 50 horizontally and 0 vertically.
						float translateX = (float) (dialerWidth / 2 - imageScaled
								.getWidth() / 2);
						float translateY = (float) (dialerHeight / 2 - imageScaled
								.getHeight() / 2);

						matrix.postTranslate(translateX, translateY);
						setImageBitmap(imageScaled);
						setImageMatrix(matrix);
					}
				}
			}
		};
		getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	/**
	 * Positive degrees turn the image clockwise on screen, because y grows downward.
	 */
	private void rotateDialer(double degrees) {
		// the Value of roatation is capped at 360
		// therefor we add the new roatation to our total rotation for
		// direction logic, and then we clamp it to 360
		this.totalRotation += degrees;
		// Java's remainder keeps the sign, so totalRotation stays within (-360, 360). Direction
		// follows the sign of this step, which wrapping does not change, and is left unchanged
		// when the step is 0.
		totalRotation %= 360;
		if (degrees > 0) {
			direction = DIRECTION_CLOCKWISE;
		} else if (degrees < 0) {
			direction = DIRECTION_COUNTERCLOCKWISE;
		}
		lastRotation = totalRotation;

		if (onRotateChangedListener != null) {
			onRotateChangedListener.onRotateChanged(degrees, direction);
		}
		// The image turns about the view centre, which is where the layout step centred it.
		matrix.postRotate((float) degrees, dialerWidth / 2, dialerHeight / 2);
		setImageMatrix(matrix);
	}

	/**
	 * Returns the angle of the touch around the view centre, in degrees counterclockwise from the
	 * positive x axis, within [0, 360). y is flipped to point up. In a 200x200 view, (200,100)
	 * gives 0, (100,0) gives 90, (0,100) gives 180 and (100,200) gives 270.
	 */
	public double getAngle(double xTouch, double yTouch) {
		double x = xTouch - (dialerWidth / 2d);
		double y = dialerHeight - yTouch - (dialerHeight / 2d);

		double angle = 0;
		switch (getQuadrant(x, y)) {
		case 1:
			angle = Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
			break;
		case 2:
		case 3:
			angle = 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
			break;
		case 4:
			angle = 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
			break;
		}
		return angle;
	}

	/**
	 * Points on an axis go to quadrant 1, 2 or 4, because x >= 0 counts as right and y >= 0 counts
	 * as up.
	 */
	private static int getQuadrant(double x, double y) {
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		}
		return y >= 0 ? 2 : 3;
	}

	public class MyOnTouchListener implements OnTouchListener {

		private double startAngle;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (onWheelTouchedListener != null) {
				onWheelTouchedListener.onWheelTouched(v, event);
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < quadrantTouched.length; i++) {
					quadrantTouched[i] = false;
				}
				// This stops any fling from the previous gesture until the finger lifts.
				allowRotating = false;

				startAngle = getAngle(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				// Rotation is re-enabled before the detector sees this ACTION_UP, so a fling it
				// posts below can run.
				allowRotating = true;
				break;
			case MotionEvent.ACTION_MOVE:
				double currentAngle = getAngle(event.getX(), event.getY());
				// A clockwise drag lowers the counterclockwise angle. Start minus current is then
				// positive, so rotateDialer turns the image the same way as the finger. A move across
				// the 0/360 axis is taken the short way round, not as a turn of nearly 360 degrees.
				double step = startAngle - currentAngle;
				rotateDialer((float) (step > 180 ? step - 360 : step < -180 ? step + 360 : step));
				startAngle = currentAngle;
				break;
			}

			// set the touched quadrant to true
			quadrantTouched[getQuadrant(event.getX() - (dialerWidth / 2),
					dialerHeight - event.getY() - (dialerHeight / 2))] = true;

			// The detector is fed after the switch, so allowRotating is already set for this event
			// when onFling posts a runnable.
			detector.onTouchEvent(event);

			// Every event is consumed so that MOVE and UP keep arriving for this gesture.
			return true;
		}
	}

	/**
	 * Picks the sign of a fling from where it starts and ends. A swipe downward or rightward turns
	 * the wheel clockwise on some paths and counterclockwise on others, so those paths negate
	 * velocityX + velocityY.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// quadrantTouched[3] records that the gesture passed through the bottom left quadrant.
			if (Wheel.getQuadrant(
					e1.getX() - (dialerWidth / 2),
					dialerHeight - e1.getY() - (dialerHeight / 2)) 
			== Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2))
			&& Wheel.getQuadrant(e1.getX() - (dialerWidth / 2), dialerHeight
					- e1.getY() - (dialerHeight / 2)) == 2
			&& Math.abs(velocityX) < Math.abs(velocityY)) {
				// Starts if they start and end on the top left quandrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 3 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 3) {
				// starts if they start and end on the bottom left quandrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 1 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 3) {
				// starts if it starts on the top right quadrant and ends on
				// the bottom left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 4 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 4
			&& Math.abs(velocityX) > Math.abs(velocityY)) {
				// Starts if they start and end on the bottom right quandrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 2 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 3) {
				 // starts if it starts on the top left quadrant and ends on
				 // the bottom left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 3 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 2) {
				// starts if it starts on the bottom left quadrant and ends on
				// the top left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 3 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 4) {
				// starts if it starts on the bottom left quadrant and ends on
				// the bottom right quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 4 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 3) {
				// starts if it starts on the bottom right quadrant and ends on
				// the bottom left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 2 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 4
			&& quadrantTouched[3]) {
				// starts if it starts on the top left quadrant and ends on the
				// bottom right quadrant and has previously touched the bottom
				// left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else if (Wheel.getQuadrant(e1.getX()
					- (dialerWidth / 2), dialerHeight - e1.getY()
					- (dialerHeight / 2)) == 4 
			&& Wheel.getQuadrant(e2.getX()
					- (dialerWidth / 2), dialerHeight - e2.getY()
					- (dialerHeight / 2)) == 2
			&& quadrantTouched[3]) {
				// starts if it starts on the bottom right quadrant and ends on
				// the top left quadrant and has previously touched the bottom
				// left quadrant
				post(new FlingRunnable(-1 * (velocityX + velocityY)));
			} else {
				// Every other path keeps the sign of the summed velocity.
				post(new FlingRunnable(velocityX + velocityY));
			}
			return true;

		}
	}

	/**
	 * Spins the dial in steps. Each run turns velocity/75 degrees, divides velocity by 1.1 and
	 * re-posts itself. It stops once |velocity| is 5 or less or a touch clears allowRotating. For
	 * example, 1500 turns 20 degrees first and about 220 degrees over 60 steps.
	 */
	private class FlingRunnable implements Runnable {

		private float velocity;

		public FlingRunnable(float velocity) {
			this.velocity = velocity;
		}

		public void run() {
			if ((Math.abs(velocity) > 5) && (allowRotating)) {
				rotateDialer(velocity / 75);
				velocity /= 1.1f;
				post(this);
			}
		}
	}

	public void setOnRotateChangedListener(OnRotateChangedListener listener) {
		this.onRotateChangedListener = listener;
	}

	public void setOnWheelTouchedListener(OnWheelTouchedListener listener) {
		this.onWheelTouchedListener = listener;
	}

	public static interface OnRotateChangedListener {
		/**
		 * Called when the rotation changed.
		 * 
		 * @param angle
		 *            the change of rotation in degrees.
		 * @param direction
		 *            the direction of rotation. Either 0 or 1. <br/>
		 *            Clockwise is 0 and Counter-Clockwise is 1.
		 */
		public void onRotateChanged(double angle, int direction);
	}

	public static interface OnWheelTouchedListener {
		/**
		 * Called for every touch event on the wheel.
		 * 
		 * @param v
		 *            the source View.
		 * @param event
		 *            the generating MotionEvent.
		 */
		public void onWheelTouched(View v, MotionEvent event);
	}

	/**
	 * The value is wrapped by the remainder in rotateDialer, so it lies within (-360, 360) and can
	 * be negative.
	 */
	public double getTotalRotation() {
		return this.totalRotation;
	}

	public int getDirection() {
		return this.direction;
	}

	/**
	 * The scaled copy is built only in the first layout with a non-zero size, so a bitmap set
	 * later is not shown. It must be non-null by that layout.
	 */
	public void setImageOriginal(Bitmap imageOriginal) {
		this.imageOriginal = imageOriginal;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the layout listener added in the constructor.
		getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		super.onDetachedFromWindow();
	}

}
