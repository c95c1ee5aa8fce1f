/*
 * Turns touch gestures into Renderer calls: one finger pans, a second finger switches to pinch
 * zoom, and lifting the fingers starts an inertia scroll. The caller passes the masked action, the
 * center between the touches and their spacing, computed with getCenter and getSpacing.
 */
package imc.gui.graphs.renderer;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.TimerTask;

public class MedicZoomPann {
  public static boolean onZoomPannEvent(final Context context, final Renderer renderer, int actionMasked, PointF pointFCenter, float spacing) {
    switch (actionMasked) {
      case MotionEvent.ACTION_DOWN:
        // A new touch stops any inertia still running before a fresh pan starts at the touch x.
        renderer.cancelEnertiaScroll();
        renderer.initPann(pointFCenter.x);
        break;
      case MotionEvent.ACTION_MOVE:
        try {
          if (renderer.isZooming()) {
            renderer.doZoom(spacing, pointFCenter.x, pointFCenter.y);
          } else if (renderer.isPanning()) {
            renderer.pann(pointFCenter.x);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        renderer.stopPanning();
        renderer.initZoom(spacing);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:

        renderer.stopZooming();
        renderer.stopPanning();

        // The task fires every 10 ms on the Timer thread but posts each step to the main looper.
        // Each step pans by the current distance and gets back the friction-reduced one, stopping
        // once the distance lies strictly between -3 and 3. A release with no movement starts at 0
        // and stops on the first step.
        renderer.initEnertiaScroll(new TimerTask() {
          private Renderer renderer;
          private float distance;

          public TimerTask init(Renderer renderer, float lastRecordedDistance) {
            this.renderer = renderer;
            this.distance = lastRecordedDistance;
            return this;
          }

          @Override
          public void run() {
            new Handler(context.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                distance = renderer.enertiaPann(distance);

                if (distance > 0.000f && distance < 3f || distance <= 0.000f && distance > -3f) {
                  cancel();
                }
              }
            });
          }
        }.init(renderer, renderer.getLastRecordedDistance()));

        break;
      case MotionEvent.ACTION_POINTER_UP:
        renderer.stopZooming();
        // Lifting one of two fingers resumes panning from the remaining center when one is given.
        if (pointFCenter != null) {
          renderer.initPann(pointFCenter.x);
        }
        break;

    }
    return true;
  }

  public static PointF getCenter(PointF pointFA, PointF pointFB) {
    PointF pointFC;
    pointFC = new PointF((pointFA.x + pointFB.x) / 2, (pointFA.y + pointFB.y) / 2);
    return pointFC;
  }

  public static float getSpacing(PointF pointFA, PointF pointFB) {
    float x = pointFA.x - pointFB.x;
    float y = pointFA.y - pointFB.y;
    // Euclidean distance: points (0,0) and (3,4) give 5.
    return (float) Math.sqrt(x * x + y * y);
  }
}
