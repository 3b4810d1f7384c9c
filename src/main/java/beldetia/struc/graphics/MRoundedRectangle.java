package beldetia.struc.graphics;

/**
 * A rectangle with rounded corners. The corner radii are kept as the attributes cornerRadiusX
 * and cornerRadiusY.
 */
public class MRoundedRectangle extends MRectangle {

	/**
	 * A rounded rectangle whose corners all lie at the origin.
	 */
	public MRoundedRectangle()
	{
	}

	/**
	 * Sets the corner radii along the two edge directions, in model units.
	 */
	public void setCornersRadius(double rx, double ry)
	{
		// Stored as strings like the other MPolyline attributes; for example 0.5 becomes "0.5".
		setAttribute("cornerRadiusX", Double.toString(rx));
		setAttribute("cornerRadiusY", Double.toString(ry));
	}
}
