package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A pair of brackets around a group, given by the 4 end points of the two brackets.
 */
public class MBracket extends MObject {

	private MPoint[] points = new MPoint[0];
	private int type;

	/**
	 * A bracket pair without points, of round type.
	 */
	public MBracket()
	{
	}

	public int getPointCount()
	{
		return points.length;
	}

	public MPoint getPoint(int i)
	{
		return points[i];
	}

	/**
	 * The end points of the brackets; the array itself, not a copy.
	 */
	public MPoint[] getPoints()
	{
		return points;
	}

	/**
	 * Replaces the end points.
	 */
	public void setPoints(MPoint[] p)
	{
		points = p;
	}

	/**
	 * The bracket shape: 0 round, 1 square, 2 curly.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the bracket shape (values as in getType).
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * A copy with its own points.
	 */
	public MBracket clone()
	{
		MBracket c = (MBracket)super.clone();
		c.points = new MPoint[points.length];
		for (int i = 0; i < points.length; i++) {
			c.points[i] = new MPoint(points[i].getLocation());
		}
		return c;
	}
}
