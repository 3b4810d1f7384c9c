package beldetia.struc;

/**
 * An affine transform of 3D points: a scaling and a rotation in the xy-plane, both about a
 * centre. A new transform is the identity.
 */
public class CTransform3D {

	private double sx = 1, sy = 1, sz = 1;
	private double cos = 1, sin = 0;
	private DPoint3 center = new DPoint3();

	/**
	 * Scales by sx, sy, sz and then rotates counter-clockwise by angle radians about the z axis.
	 */
	public void setRotation(int sx, int sy, int sz, double angle)
	{
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
		cos = Math.cos(angle);
		sin = Math.sin(angle);
	}

	/**
	 * The same with the angle in whole degrees.
	 */
	public void setRotation(int sx, int sy, int sz, int degrees)
	{
		// An int angle selects this overload and means degrees, a double means radians: 90 and
		// 90.0 differ.
		setRotation(sx, sy, sz, Math.toRadians(degrees));
	}

	/**
	 * Scaling and rotation keep this point in place.
	 */
	public void setRotationCenter(DPoint3 c)
	{
		// Copies c, so moving c later leaves the centre where it was.
		center = new DPoint3(c);
	}

	/**
	 * Transforms p in place.
	 */
	public void transform(DPoint3 p)
	{
		double x = (p.x - center.x) * sx;
		double y = (p.y - center.y) * sy;
		// Example: centre at the origin, no scaling, 90 degrees maps (1, 0) to (0, 1); z is only
		// scaled.
		p.x = center.x + x * cos - y * sin;
		p.y = center.y + x * sin + y * cos;
		p.z = center.z + (p.z - center.z) * sz;
	}
}
