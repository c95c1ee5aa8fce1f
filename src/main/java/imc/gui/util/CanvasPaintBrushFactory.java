package imc.gui.util;

import android.graphics.Paint;
import android.graphics.PathEffect;

/**
 * Use this class to create custom paint instances to be used on canvas object. The brushes can be
 * set with some common parameters to easily create basic brushes.
 */
public class CanvasPaintBrushFactory {

    /**
     * 0xff is a fully opaque alpha.
     */
    private static final int NO_ALPHA = 0xff;

    /**
     * Creates a Paint object for use on canvas drawing.
     *
     * @param color Color of the brush
     * @param style Paint.Style (FILL or STROKE)
     * @param strokeWidth Width of the brush
     * @param effect PathEffect to use to draw the brush
     * @return Paint instance with the basic object properties
     */
    public static Paint createBrush(int color, Paint.Style style, float strokeWidth,
                                    PathEffect effect) {
        // Delegates with full opacity.
        return createBrush(color, style, strokeWidth, NO_ALPHA, effect);
    }

    /**
     * Creates a Paint object for use on canvas drawing.
     *
     * @param color Color of the brush
     * @param style Paint.Style (FILL or STROKE)
     * @param strokeWidth Width of the brush
     * @param alpha Alpha value (transparency)
     * @param effect PathEffect to use to draw the brush
     * @return Paint instance with the basic object properties
     */
    public static Paint createBrush(int color, Paint.Style style, float strokeWidth, int alpha,
                                    PathEffect effect) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(style);
        // This must come after setColor, because setColor replaces the alpha too. Any alpha inside
        // color is overridden here.
        paint.setAlpha(alpha);
        paint.setStrokeWidth(strokeWidth);
        // A null effect leaves the paint without a path effect.
        if (effect != null) {
            paint.setPathEffect(effect);
        }
        // Anti-aliasing is always on.
        paint.setAntiAlias(true);
        return paint;
    }
}
