package beldetia.core.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Geometry helpers for structures.
 */
public class GeomUtil {

	/**
	 * Two bond lengths of 1.54 model units each.
	 */
	private static final double GAP = 2 * 1.54;

	/**
	 * Lays out the R-group members of rg to the right of the root: one row per R-group, from the
	 * top of the root downwards, the members of a group side by side, a gap of two bond lengths
	 * between any two of them.
	 */
	public static void arrangeRgoups(RgMolecule rg)
	{
		double[] box = box(rg.getRoot());
		// With an empty root the rows start at the origin.
		double left = box == null ? 0 : box[2] + GAP;
		double top = box == null ? 0 : box[3];
		for (int i = 0; i < rg.getRgroupCount(); i++) {
			double x = left, height = 0;
			for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
				Molecule m = rg.getRgroupMember(i, j);
				double[] b = box(m);
				if (b == null) {
					// Members without atoms take no place in the row.
					continue;
				}
				for (MolAtom a : m.getAtomArray()) {
					// Moves the member so that its box's left edge is at x and its top edge at
					// top.
					a.setXYZ(a.getX() + x - b[0], a.getY() + top - b[3], a.getZ());
				}
				x += b[2] - b[0] + GAP;
				height = Math.max(height, b[3] - b[1]);
			}
			// Example: a row starting at top 2 whose tallest member is 1 high puts the next row's
			// top at 2 - 1 - 3.08 = -2.08.
			top -= height + GAP;
		}
	}

	/**
	 * The box {minX, minY, maxX, maxY} around the atoms of m, or null if it has none.
	 */
	private static double[] box(Molecule m)
	{
		double[] b = null;
		for (MolAtom a : m.getAtomArray()) {
			if (b == null) {
				b = new double[] {a.getX(), a.getY(), a.getX(), a.getY()};
			}
			b[0] = Math.min(b[0], a.getX());
			b[1] = Math.min(b[1], a.getY());
			b[2] = Math.max(b[2], a.getX());
			b[3] = Math.max(b[3], a.getY());
		}
		return b;
	}
}
