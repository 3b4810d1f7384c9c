package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.util.HashMap;

/**
 * A line through a list of points, optionally with arrow heads at its ends. The settings of the
 * two ends are kept as string attributes: headLength/tailLength, headWidth/tailWidth and
 * headSkip/tailSkip; the arc angle as arcAngle.
 */
public class MPolyline extends MObject {

	/** Selects the end at the last point. */
	public static final int HEAD = 1;
	/** Selects the end at the first point. */
	public static final int TAIL = 0;

	/**
	 * Indexed by TAIL (0) and HEAD (1); any other end throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] END = {"tail", "head"};

	/**
	 * Off until set; MRArrow turns it on.
	 */
	private boolean arrow;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * A line from begin (the tail, point 0) to end (the head, point 1).
	 */
	public MPolyline(MPoint begin, MPoint end)
	{
		// Two points, so point 0 is the tail end and point 1 the head end.
		points = new MPoint[] {begin, end};
	}

	/**
	 * Sets the line colour.
	 */
	public void setColor(Color c)
	{
		color = c;
	}

	/**
	 * Sets the fill colour, null for none.
	 */
	public void setBackground(Color c)
	{
		background = c;
	}

	/**
	 * Whether arrow heads are drawn.
	 */
	public boolean isArrow()
	{
		return arrow;
	}

	/**
	 * Turns arrow heads on or off.
	 */
	public void setArrow(boolean b)
	{
		arrow = b;
	}

	/**
	 * Sets the arrow-head length at HEAD or TAIL (attribute headLength or tailLength).
	 */
	public void setArrowLength(int end, double len)
	{
		// For example setArrowLength(HEAD, 0.5) stores headLength = "0.5".
		setAttribute(END[end] + "Length", Double.toString(len));
	}

	/**
	 * Sets the arrow-head half width at HEAD or TAIL (attribute headWidth or tailWidth).
	 */
	public void setArrowWidth(int end, double width)
	{
		setAttribute(END[end] + "Width", Double.toString(width));
	}

	/**
	 * Shortens the drawn line by skip at HEAD or TAIL (attribute headSkip or tailSkip).
	 */
	public void setSkip(int end, double skip)
	{
		setAttribute(END[end] + "Skip", Double.toString(skip));
	}

	/**
	 * Makes the line an arc of angle degrees, the sign giving the direction (attribute
	 * arcAngle).
	 */
	public void setArcAngle(int angle)
	{
		// For example -90 stores arcAngle = "-90".
		setAttribute("arcAngle", Integer.toString(angle));
	}

	/**
	 * The string attribute stored under key, or null.
	 */
	public String getAttribute(String key)
	{
		return attributes.get(key);
	}

	/**
	 * Stores a string attribute.
	 */
	public void setAttribute(String key, String value)
	{
		// A later value for the same key replaces the earlier one.
		attributes.put(key, value);
	}

	/**
	 * A copy with its own points and attributes.
	 */
	public MPolyline clone()
	{
		// super.clone shares the attribute map, so a new map keeps changes to the copy's
		// attributes from reaching the original.
		MPolyline c = (MPolyline)super.clone();
		c.attributes = new HashMap<String, String>(attributes);
		return c;
	}
}
