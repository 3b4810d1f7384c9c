package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * The arrow of a reaction, from its tail (point 0) to its head (point 1).
 */
public class MRArrow extends MPolyline {

	private int type;

	/**
	 * A normal reaction arrow from begin to end.
	 */
	public MRArrow(MPoint begin, MPoint end)
	{
		super(begin, end);
		// A reaction arrow always starts with arrow heads on and type 0, normal.
		setArrow(true);
	}

	/**
	 * The arrow kind: 0 normal, 1 resonance, 2 retrosynthetic, 3 equilibrium.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the arrow kind (values as in getType).
	 */
	public void setType(int type)
	{
		this.type = type;
	}
}
