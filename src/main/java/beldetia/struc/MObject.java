package beldetia.struc;

import java.awt.Color;

/**
 * A graphic object of a document (line, arrow, shape, text box), defined by its points.
 */
public abstract class MObject implements Cloneable {

	protected Color color;
	protected Color background;
	protected MPoint[] points = new MPoint[0];

	public int getPointCount()
	{
		return points.length;
	}

	public MPoint getPoint(int i)
	{
		return points[i];
	}

	/**
	 * The defining points in order; the array itself, not a copy.
	 */
	public MPoint[] getPoints()
	{
		// Writing into the returned array changes this object.
		return points;
	}

	/**
	 * Replaces all points with the given array.
	 */
	public void setPoints(MPoint[] p)
	{
		// Stores p itself, so the caller's later changes to the array reach this object.
		points = p;
	}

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
	 * A copy of this object with its own points, so the copy can be changed without touching the
	 * original.
	 */
	public MObject clone()
	{
		MObject c;
		try {
			c = (MObject)super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
		// super.clone shares the points array, so each point is copied; the immutable colours stay
		// shared.
		c.points = new MPoint[points.length];
		for (int i = 0; i < points.length; i++) {
			c.points[i] = new MPoint(points[i].getLocation());
		}
		return c;
	}
}
