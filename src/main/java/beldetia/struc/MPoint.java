package beldetia.struc;

/**
 * A point of a graphic object in a document, in model units.
 */
public class MPoint {

	private final DPoint3 location;

	public MPoint(double x, double y)
	{
		this(x, y, 0);
	}

	public MPoint(double x, double y, double z)
	{
		location = new DPoint3(x, y, z);
	}

	public MPoint(DPoint3 p)
	{
		// Copies the coordinates, so later changes to p do not move this point.
		this(p.x, p.y, p.z);
	}

	/**
	 * The coordinates of the point; changing the returned object moves the point.
	 */
	public DPoint3 getLocation()
	{
		return location;
	}
}
