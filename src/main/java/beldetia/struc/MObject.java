package beldetia.struc;

import java.awt.Color;

/**
 * A graphic object of a document (line, arrow, shape, text box), defined by its points.
 */
public abstract class MObject implements Cloneable {

	protected Color color;
	protected Color background;

	public abstract int getPointCount();

	public abstract MPoint getPoint(int i);

	/**
	 * The foreground colour, or null for the default.
	 */
	public Color getColor()
	{
		return color;
	}

	/**
	 * The fill colour, or null when the object is not filled.
	 */
	public Color getBackground()
	{
		return background;
	}

	/**
	 * The colour the outline is drawn in: the foreground colour.
	 */
	public Color getLineColor()
	{
		return color;
	}

	/**
	 * A copy of this object; subclasses copy their points, so the copy can be changed without
	 * touching the original.
	 */
	public MObject clone()
	{
		try {
			return (MObject)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
