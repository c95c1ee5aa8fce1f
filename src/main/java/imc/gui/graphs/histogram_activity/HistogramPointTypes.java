/*
 * Describes how one histogram point is drawn: a shape, a fill-or-stroke brush style and a
 * compliance colour. The integer constructor decodes a type code: 0 to 4 give the five shapes
 * stroked, in enum order, 5 to 9 the same shapes filled, and any other code a filled circle.
 */
package imc.gui.graphs.histogram_activity;

public class HistogramPointTypes {

	public enum HistogramPointShape {
		CIRCLE(0),
		SQUARE(1),
		DIAMOND(2),
		TRIANGLE(3),
		CROSS(4);
		
		private int index;
		
		HistogramPointShape(int index) {
		      this.index = index;
		   }

		   public int value() {
		      return index;
		   }
	};
	
	public enum HistogramPointBrushStyle {
		FILL(0),
		STROKE(1);
		
		private int index;
		
		HistogramPointBrushStyle(int index) {
		      this.index = index;
		   }

		   public int value() {
		      return index;
		   }
	};
	
	/**
	 * These values start at 2, so value() differs from ordinal(); POINT_GOOD_COLOR returns 2, not
	 * 0.
	 */
	public enum HistogramRendererColor {
		POINT_GOOD_COLOR(2),
		POINT_BAD_COLOR(3),
		POINT_NUTRAL_COLOR(4);
		
		private int index;
		
		HistogramRendererColor(int index) {
		      this.index = index;
		   }

		   public int value() {
		      return index;
		   }
	};
	
	public enum HistogramPointBrushColor {
		COMPLIANT(0),
		NONCOMPLIANT(1),
		COMPLIANCE_NOT_APPLICABLE(2);
		
		private int index;
		
		HistogramPointBrushColor(int index) {
		      this.index = index;
		   }

		   public int value() {
		      return index;
		   }
	};
	
	private HistogramPointShape shape;
	private HistogramPointBrushStyle style;
	private HistogramPointBrushColor color;
	/**
	 * Stays false when the three-argument constructor is used; only a negative type code sets it.
	 */
	private boolean mError = false;

	public HistogramPointTypes(int type, HistogramPointBrushColor color) {
		
		// A negative code still falls through to the default branch, so -1 yields a filled circle
		// with isError() true.
		if(type < 0) {
			mError = true;
		}
		this.color = color;
		
		switch(type) {
		case 0:
			shape = HistogramPointShape.CIRCLE;
			style = HistogramPointBrushStyle.STROKE;
			break;
		case 1:
			shape = HistogramPointShape.SQUARE;
			style = HistogramPointBrushStyle.STROKE;
			break;
		case 2:
			shape = HistogramPointShape.DIAMOND;
			style = HistogramPointBrushStyle.STROKE;
			break;
		case 3:
			shape = HistogramPointShape.TRIANGLE;
			style = HistogramPointBrushStyle.STROKE;
			break;
		case 4:
			shape = HistogramPointShape.CROSS;
			style = HistogramPointBrushStyle.STROKE;
			break;
		case 5:
			shape = HistogramPointShape.CIRCLE;
			style = HistogramPointBrushStyle.FILL;
			break;
		case 6:
			shape = HistogramPointShape.SQUARE;
			style = HistogramPointBrushStyle.FILL;
			break;
		case 7:
			shape = HistogramPointShape.DIAMOND;
			style = HistogramPointBrushStyle.FILL;
			break;
		case 8:
			shape = HistogramPointShape.TRIANGLE;
			style = HistogramPointBrushStyle.FILL;
			break;
		case 9:
			shape = HistogramPointShape.CROSS;
			style = HistogramPointBrushStyle.FILL;
			break;
		// Codes of 10 and above also land here but leave the error flag false, e.g. 12 gives a
		// filled circle with isError() false.
		default:
			shape = HistogramPointShape.CIRCLE;
			style = HistogramPointBrushStyle.FILL;
		}
	}
	
	/**
	 * Stores the three arguments as given, with no checks and no error flag.
	 */
	public HistogramPointTypes(HistogramPointShape shape, HistogramPointBrushStyle style, HistogramPointBrushColor color) {
		this.shape = shape;
		this.style = style;
		this.color = color;
	}
	
	public HistogramPointBrushColor getColor() {
		return color;
	}
	
	public HistogramPointBrushStyle getStyle() {
		return style;
	}
	
	public HistogramPointShape getShape() {
		return shape;
	}
	
	public boolean isError() {
		return mError;
	}
}
