package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A rectangle given by its four corners in order around it: p[0] and p[2] are opposite, p0-p1
 * and p0-p3 are edges.
 */
public class MRectangle extends MPolyline {

	/** The thickness of a new shape's outline; bold shapes are thicker. */
	public static final double DEFAULT_THICKNESS = 0.1;

	private double thickness = DEFAULT_THICKNESS;

	/**
	 * A rectangle whose four corners all lie at the origin.
	 */
	public MRectangle()
	{
		// Both corners at the origin make four coincident points.
		this(new MPoint(0, 0), new MPoint(0, 0));
	}

	/**
	 * An axis-aligned rectangle with the opposite corners topLeft and bottomRight.
	 */
	public MRectangle(MPoint topLeft, MPoint bottomRight)
	{
		// MPolyline sets just two points; setCorners then replaces them with the four corners.
		super(topLeft, bottomRight);
		setCorners(topLeft, bottomRight);
	}

	/**
	 * Makes the corners those of the axis-aligned box with the opposite corners topLeft (point 0)
	 * and bottomRight (point 2); the points are copies.
	 */
	public void setCorners(MPoint topLeft, MPoint bottomRight)
	{
		DPoint3 a = topLeft.getLocation();
		DPoint3 b = bottomRight.getLocation();
		// Order around the box: a, (b.x, a.y), b, (a.x, b.y); for example a = (0,0) and b = (4,2)
		// give (0,0), (4,0), (4,2), (0,2). Corner 1 takes z from a, corner 3 from b.
		setPoints(new MPoint[] {new MPoint(a), new MPoint(b.x, a.y, a.z), new MPoint(b),
				new MPoint(a.x, b.y, b.z)});
	}

	/**
	 * The outline thickness in model units.
	 */
	public double getThickness()
	{
		return thickness;
	}

	/**
	 * Sets the outline thickness.
	 */
	public void setThickness(double t)
	{
		thickness = t;
	}

	/**
	 * Stores the centre of the shape, the midpoint of the opposite corners 0 and 2, into result,
	 * and then applies t to it unless t is null.
	 */
	public void calcCenter(DPoint3 result, CTransform3D t)
	{
		DPoint3 a = getPoint(0).getLocation();
		DPoint3 b = getPoint(2).getLocation();
		// The midpoint of the diagonal is the centre of any parallelogram, rotated or not; for
		// example (0,0) and (4,2) give (2,1).
		result.x = (a.x + b.x) / 2;
		result.y = (a.y + b.y) / 2;
		result.z = (a.z + b.z) / 2;
		// t is applied to result in place, after the centre is computed.
		if (t != null) {
			t.transform(result);
		}
	}
}
