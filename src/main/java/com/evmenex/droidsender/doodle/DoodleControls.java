/*
 * Draws a round direction pad and turns touches into up, down, left, right and center calls on a
 * listener. On touch-down, directionAt classifies the point into an area code, onDraw highlights
 * it, and a posted runnable reports it once on the UI thread. A long press on a direction starts a
 * background thread that reports it again every repeatDelay milliseconds until the pressed flag is
 * cleared. Release, cancel or sliding out of the area clear pressed and pressedArea, which stops
 * both the repeat and the highlight. Hit tests and drawing depend on width, height and radius, so
 * layoutPoints must run from onLayout before either.
 */
package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round direction pad with up, down, left, right and a center "OK" button.
 * A held direction is reported to the listener repeatedly until it is released.
 */
public class DoodleControls {
	/**
	 * Callbacks for each pad area; during a long press on a direction they are called from a
	 * background thread, otherwise on the UI thread.
	 */
	public interface ControllerKeyListener {
		public void onLeft();

		public void onRight();

		public void onUp();

		public void onDown();

		public void onCenter();
	}

	/**
	 * Inner, non-static class, so it can only be created through an existing DoodleControls
	 * instance; it is its own gesture listener, so the detector built in setup calls back onDown
	 * and onLongPress here.
	 */
	public class DirectionPad extends View implements GestureDetector.OnGestureListener {
		public DirectionPad(Context context, int strokeWidth, int highlightRadius, int dotRadius, int textSize,
						int labelOffset) {
			super(context);
			setup(strokeWidth, highlightRadius, dotRadius, textSize, labelOffset);
		}

		/**
		 * Euclidean distance truncated to int, used to place a touch within the rings.
		 */
		private int distance(int x1, int y1, int x2, int y2) {
			int deltaX = x1 - x2;
			int deltaY = y1 - y2;
			return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		}

		// Returns 0 for no area, 1 up, 2 down, 3 left, 4 right, 5 center.
		private int directionAt(int x, int y) {
			// A touch counts only inside the outer circle and outside the band strictly between
			// radius/4 and radius/2; with radius 100, distances below 25 are center, 26 to 49
			// return 0 and 50 to 99 are split by direction.
			int center = distance(width / 2, height / 2, x, y);
			if (center < radius && (center <= radius / 4 || center >= radius / 2)) {
				if (center < radius / 4) return 5;
				double rate;
				if (x > width / 2) {// right
					// Slope dy/dx with screen y growing downward: magnitude under 0.58 is right,
					// at or beyond 1.73 is up or down by sign, and slopes in between are a
					// diagonal gap that returns 0; dx 40, dy 10 gives 0.25, right, and dx 10, dy
					// -40 gives -4, up.
					rate = (y - height / 2) / (float) (x - width / 2);
					if (rate > -1.73 && rate <= 1.73) {
						if (rate > -0.58 && rate < 0.58) {
							return 4;
						} else {
							return 0;
						}
					} else {
						if (rate <= -1.73) {
							return 1;
						} else {
							return 2;
						}
					}
				} else {
					int deltaX = (x - width / 2);
					// The left half includes x exactly at the center. A zero dx becomes -1, the sign
					// of the left half, to avoid dividing by zero.
					rate = (y - height / 2) / (float) (deltaX == 0 ? -1 : deltaX);
					// dx is negative here, so the signs flip compared with the right half: dx -10,
					// dy -40, which is above center, gives 4 and returns up.
					if (rate > -1.73 && rate <= 1.73) {
						if (rate > -0.58 && rate < 0.58) {
							return 3;
						} else {
							return 0;
						}
					} else {
						if (rate <= -1.73) {
							return 2;
						} else {
							return 1;
						}
					}
				}
			} else {
				return 0;
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Only the four directions auto-repeat; center is reported once by onDown and an empty
			// area not at all.
			if (pressedArea == 5 || pressedArea == 0) return;
			final int direction = pressedArea;
			// The thread polls the volatile pressed flag, so any release path ends it within about
			// one repeatDelay; sleeping only the remainder keeps the period near 100 ms even when
			// a callback takes time.
			new Thread() {
				public void run() {
					while (pressed) {
						long start = System.currentTimeMillis();
						notifyDirection(direction);
						long end = System.currentTimeMillis();
						if ((end - start) < repeatDelay) {
							try {
								Thread.sleep(repeatDelay - (end - start));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_MOVE:
					onMove(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onRelease(event);
					break;
			}
			// Move, up and cancel events are handled before the detector sees them. Returning true
			// keeps the rest of the gesture coming to this view.
			gestureDetector.onTouchEvent(event);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			pressed = true;
			pressedArea = directionAt((int) e.getX(), (int) e.getY());
			invalidate();
			// pressRunnable reads pressedArea when it runs rather than now, so a release that
			// lands first leaves 0 and nothing is reported.
			post(pressRunnable);
			return true;
		}

		public boolean onRelease(MotionEvent event) {
			pressed = false;
			pressedArea = 0;
			postInvalidate();
			return true;
		}

		public boolean onMove(MotionEvent event) {
			// Sliding off the pressed area counts as a release, which ends the repeat thread and
			// the highlight.
			if (pressedArea != 0 && directionAt((int) event.getX(), (int) event.getY()) != pressedArea) onRelease(event);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			layoutPoints();
		}

		private void layoutPoints() {
			width = getWidth();
			height = getHeight();
			if (width > height) {
				// Radius is half the smaller side minus padding, less the stroke width so the
				// outline stays inside the view: 400x300 with no padding and stroke 4 gives 146,
				// and the dots sit 109 px from the center.
				radius = (height - getPaddingBottom() - getPaddingTop()) / 2 - strokeWidth;
			} else {
				radius = (width - getPaddingLeft() - getPaddingRight()) / 2 - strokeWidth;
			}
			leftPoint.set(width / 2 - radius * 3 / 4, height / 2);
			rightPoint.set(width / 2 + radius * 3 / 4, height / 2);
			topPoint.set(width / 2, height / 2 - radius * 3 / 4);
			bottomPoint.set(width / 2, height / 2 + radius * 3 / 4);
			// FontMetricsInt ascent is negative, so subtracting ascent and descent lowers the
			// baseline by enough to center the label vertically.
			centerPoint.set(width / 2, (height - fontMetrics.ascent - fontMetrics.descent) / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawCircle(width / 2, height / 2, radius, paint);
			// The inner circle at radius/2 is the outer edge of the band that directionAt treats
			// as center or empty.
			canvas.drawCircle(width / 2, height / 2, radius / 2, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText("OK", centerPoint.x, centerPoint.y, paint);
			canvas.drawCircle(leftPoint.x, leftPoint.y, dotRadius, paint);
			canvas.drawCircle(rightPoint.x, rightPoint.y, dotRadius, paint);
			canvas.drawCircle(topPoint.x, topPoint.y, dotRadius, paint);
			canvas.drawCircle(bottomPoint.x, bottomPoint.y, dotRadius, paint);
			if (highlightVisible) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(highlightColor);
				switch (pressedArea) {
					case 1:
						canvas.drawCircle(topPoint.x, topPoint.y, highlightRadius, paint);
						break;
					case 2:
						canvas.drawCircle(bottomPoint.x, bottomPoint.y, highlightRadius, paint);
						break;
					case 3:
						canvas.drawCircle(leftPoint.x, leftPoint.y, highlightRadius, paint);
						break;
					case 4:
						canvas.drawCircle(rightPoint.x, rightPoint.y, highlightRadius, paint);
						break;
					case 5:
						// The center highlight is drawn labelOffset pixels above the text
						// baseline.
						canvas.drawCircle(centerPoint.x, centerPoint.y - labelOffset, highlightRadius, paint);
						break;
				}
				paint.setStyle(Paint.Style.STROKE);
			}
		}

		public void setOnControllerKeyListener(ControllerKeyListener listener) {
			this.listener = listener;
		}

		private void notifyDirection(int direction) {
			// Code 0 and any unknown code match no case below, so they produce no call.
			if (listener == null) return;
			switch (direction) {
				case 1:
					listener.onUp();
					break;
				case 2:
					listener.onDown();
					break;
				case 3:
					listener.onLeft();
					break;
				case 4:
					listener.onRight();
					break;
				case 5:
					listener.onCenter();
					break;
			}
		}

		private void setup(int strokeWidth, int highlightRadius, int dotRadius, int textSize, int labelOffset) {
			this.strokeWidth = strokeWidth;
			this.highlightRadius = highlightRadius;
			this.dotRadius = dotRadius;
			this.labelOffset = labelOffset;

			paint.setAntiAlias(true);
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(this.strokeWidth);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(textSize);
			fontMetrics = paint.getFontMetricsInt();

			// Built once the view exists so getContext() is valid.
			gestureDetector = new GestureDetector(getContext(), this);
		}

		private GestureDetector gestureDetector;
		/**
		 * Milliseconds between repeated reports while a direction is held.
		 */
		private int repeatDelay = 100;
		private int dotRadius = 8;
		private int labelOffset = 25;
		private int strokeWidth = 4;
		/**
		 * Highlight fill with alpha 0x99, so the dot beneath stays partly visible.
		 */
		private int highlightColor = Color.argb(0x99, 0x11, 0x8c, 0xe3);
		private int highlightRadius = 200;
		private boolean highlightVisible = true;
		private int width, height;
		/**
		 * Volatile because the repeat thread reads it while the UI thread clears it.
		 */
		private volatile boolean pressed = false;
		/**
		 * Area under the current press in directionAt's codes; 0 when nothing is held.
		 */
		private int pressedArea = 0;
		private Paint paint = new Paint();
		private Point leftPoint = new Point();
		private Point rightPoint = new Point();
		private Point topPoint = new Point();
		private Point bottomPoint = new Point();
		private Point centerPoint = new Point();
		private ControllerKeyListener listener;
		private Runnable pressRunnable = new Runnable() {
			@Override public void run() {
				notifyDirection(pressedArea);
			}
		};
		private int radius;
		private Paint.FontMetricsInt fontMetrics;
	}

}
