package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;

/**
 * An ellipse inscribed in the parallelogram of its four corners (as in MRectangle); its axes
 * run from the centre to the midpoints of the edges p0-p1 and p0-p3.
 */
public class MEllipse extends MRectangle {

	/**
	 * An ellipse whose corners all lie at the origin.
	 */
	public MEllipse()
	{
	}

	/**
	 * The ellipse inscribed in the axis-aligned box with the opposite corners corner1 and
	 * corner2, drawn in color.
	 */
	public MEllipse(MPoint corner1, MPoint corner2, Color color)
	{
		// setCorners in MRectangle makes the four corners of the box, so the ellipse fills that
		// box.
		super(corner1, corner2);
		setColor(color);
	}
}
