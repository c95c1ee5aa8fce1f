/*
 * Draws histogram data points as one of five marker shapes. Each marker is first drawn with the
 * caller's paint, then traced again with a white one-pixel stroke slightly larger than the marker.
 * The drawers sit in an array indexed by each shape's value(), so callers pick a marker by number
 * through getShape. The cross and triangle drawers share one Path and reset it before each use.
 */
package imc.gui.graphs.histogram_activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import imc.gui.util.CanvasPaintBrushFactory;

public class HistogramShapes {

  /**
   * Draws one marker centered on (x, y); detail is its half-size in pixels, such as the circle
   * radius or half the square's side.
   */
  public interface HistogramShape{
    void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail);
  }

  private final static float DATA_DETAIL_MED = 5;
  private final static float SHADER_OFFSET = -1f;
  private HistogramShape circle = new HistogramShape() {
    @Override
    public void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail) {
      float lineWidth = detail;

      canvas.drawCircle(x, y, lineWidth, dataPaint);

      // SHADER_OFFSET is negative, so subtracting it grows the outline by one pixel: detail 5
      // gives a radius-5 disc and a radius-6 white ring.
      lineWidth = lineWidth - SHADER_OFFSET;

      canvas.drawCircle(x, y, lineWidth, dataHilight);
    }
  };

  private HistogramShape square = new HistogramShape() {
    @Override
    public void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail) {
      float lineWidth = detail;

      float outLeft = x - lineWidth;
      float outTop = y - lineWidth;
      float outRight = x + lineWidth;
      float outBottom = y + lineWidth;
      canvas.drawRect(outLeft, outTop, outRight, outBottom, dataPaint);

      lineWidth = lineWidth - SHADER_OFFSET;
      outLeft = x - lineWidth;
      outTop = y - lineWidth;
      outRight = x + lineWidth;
      outBottom = y + lineWidth;
      canvas.drawRect(outLeft, outTop, outRight, outBottom, dataHilight);
    }
  };

  private HistogramShape diamond = new HistogramShape() {
    @Override
    public void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail) {
      float lineWidth = detail;

      canvas.save();
      // Rotating the canvas about the marker center turns the axis-aligned square into a diamond;
      // save and restore keep the rotation out of later draws.
      canvas.rotate(-45, x, y);

      float outLeft = x - lineWidth;
      float outTop = y - lineWidth;
      float outRight = x + lineWidth;
      float outBottom = y + lineWidth;
      canvas.drawRect(outLeft, outTop, outRight, outBottom, dataPaint);

      lineWidth = lineWidth - SHADER_OFFSET;
      outLeft = x - lineWidth;
      outTop = y - lineWidth;
      outRight = x + lineWidth;
      outBottom = y + lineWidth;
      canvas.drawRect(outLeft, outTop, outRight, outBottom, dataHilight);

      canvas.restore();
    }
  };

  private HistogramShape cross = new HistogramShape() {
    @Override
    public void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail) {
      // The cross reaches 1.2 times detail from the center, with arms a quarter of that on each
      // side: detail 5 gives radius 6 and thinHalf 1.5, so arms 12 long and 3 wide.
      float radius = detail * 1.2f;
      float thinHalf = radius / 4;

      // The shared path must be reset first, or this outline would be appended to the previous
      // shape.
      path.reset();
      path.moveTo(x + thinHalf, y - radius);
      path.lineTo(x + thinHalf, y - thinHalf);
      path.lineTo(x + radius, y - thinHalf);
      path.lineTo(x + radius, y + thinHalf);
      path.lineTo(x + thinHalf, y + thinHalf);
      path.lineTo(x + thinHalf, y + radius);
      path.lineTo(x - thinHalf, y + radius);
      path.lineTo(x - thinHalf, y + thinHalf);
      path.lineTo(x - radius, y + thinHalf);
      path.lineTo(x - radius, y - thinHalf);
      path.lineTo(x - thinHalf, y - thinHalf);
      path.lineTo(x - thinHalf, y - radius);
      path.close();

      canvas.drawPath(path, dataPaint);

      // Both extents grow by one, so for detail 5 the white outline uses radius 7 and thinHalf
      // 2.5.
      radius = radius - SHADER_OFFSET;
      thinHalf = thinHalf - SHADER_OFFSET;

      path.reset();
      path.moveTo(x + thinHalf, y - radius);
      path.lineTo(x + thinHalf, y - thinHalf);
      path.lineTo(x + radius, y - thinHalf);
      path.lineTo(x + radius, y + thinHalf);
      path.lineTo(x + thinHalf, y + thinHalf);
      path.lineTo(x + thinHalf, y + radius);
      path.lineTo(x - thinHalf, y + radius);
      path.lineTo(x - thinHalf, y + thinHalf);
      path.lineTo(x - radius, y + thinHalf);
      path.lineTo(x - radius, y - thinHalf);
      path.lineTo(x - thinHalf, y - thinHalf);
      path.lineTo(x - thinHalf, y - radius);
      path.close();
      canvas.drawPath(path, dataHilight);
    }
  };

  /**
   * Equals the number of HistogramPointShape constants, since the array is sized from them.
   */
  public int getShapesCount(){
    return shapeDrawer.length;
  }

  private Path path = new Path();
  private HistogramShape triangle = new HistogramShape() {
    @Override
    public void draw(Canvas canvas, Paint dataPaint, float x, float y, float detail) {
      // The triangle points up, with its apex at (x, y - detail) and its base corners at (x ±
      // detail, y + detail).
      float lineWidth = detail;

      float outRight = x + lineWidth;
      float outBottom = y + lineWidth;

      path.reset();
      path.moveTo(x, y - lineWidth);
      path.lineTo(x - lineWidth, y + lineWidth);
      path.lineTo(outRight, outBottom);
      path.close();

      canvas.drawPath(path, dataPaint);

      // The outline grows by 1.6 rather than 1, so detail 5 gets a white triangle of half-size
      // 6.6.
      lineWidth = lineWidth - SHADER_OFFSET * 1.6f;

      // the outline uses its own, larger right corner
      outRight = x + lineWidth;
      outBottom = y + lineWidth;
      path.reset();
      path.moveTo(x, y - lineWidth);
      path.lineTo(x - lineWidth, y + lineWidth);
      path.lineTo(outRight, outBottom);
      path.close();
      canvas.drawPath(path, dataHilight);
    }
  };

  /**
   * White outline brush shared by every drawer for its second pass.
   */
  private Paint dataHilight = CanvasPaintBrushFactory.createBrush(Color.WHITE, Paint.Style.STROKE, 1, null);
  private final static int SHADE_HIGH = 0xccffffff;
  private final static int SHADE_LOW = 0xffffff;

  private HistogramShape shapeDrawer[] = new HistogramShape[HistogramPointTypes.HistogramPointShape.values().length];

  public HistogramShapes() {
    shapeDrawer[HistogramPointTypes.HistogramPointShape.CIRCLE.value()] = circle;
    shapeDrawer[HistogramPointTypes.HistogramPointShape.SQUARE.value()] = square;
    shapeDrawer[HistogramPointTypes.HistogramPointShape.DIAMOND.value()] = diamond;
    shapeDrawer[HistogramPointTypes.HistogramPointShape.CROSS.value()] = cross;
    shapeDrawer[HistogramPointTypes.HistogramPointShape.TRIANGLE.value()] = triangle;
  }


  /**
   * The index must be a shape's value(); values outside the array throw
   * ArrayIndexOutOfBoundsException.
   */
  public HistogramShape getShape(int index) {
    return shapeDrawer[index];
  }
}
