package beldetia.struc;

import java.util.ArrayList;

/**
 * A document: a main structure and graphic objects (lines, arrows, shapes, text boxes).
 */
public class MDocument {

	MoleculeGraph main;
	ArrayList<MObject> objects = new ArrayList<MObject>();

	/**
	 * A document whose main structure is mol; it becomes mol's document.
	 */
	public MDocument(MoleculeGraph mol)
	{
		main = mol;
		// Only a Molecule gets the back link; other graphs do not learn their document.
		if (mol instanceof Molecule) {
			((Molecule)mol).document = this;
		}
	}

	/**
	 * The main structure.
	 */
	public MoleculeGraph getMainMoleculeGraph()
	{
		return main;
	}

	/**
	 * Appends a graphic object.
	 */
	public void addObject(MObject o)
	{
		objects.add(o);
	}

	/**
	 * The number of graphic objects.
	 */
	public int getObjectCount()
	{
		return objects.size();
	}

	/**
	 * The i-th graphic object.
	 */
	public MObject getObject(int i)
	{
		return objects.get(i);
	}

	/**
	 * True when the document holds no atom and no object.
	 */
	public boolean isEmpty()
	{
		// Uses getAtomArray, so atoms held only by S-groups count as well.
		return main.getAtomArray().length == 0 && objects.isEmpty();
	}

	/**
	 * The centre of the box around all atoms of the main structure and all object points; the
	 * origin for an empty document.
	 */
	public DPoint3 calcCenter()
	{
		ArrayList<DPoint3> points = new ArrayList<DPoint3>();
		for (MolAtom a : main.getAtomArray()) {
			points.add(new DPoint3(a.getX(), a.getY(), a.getZ()));
		}
		for (MObject o : objects) {
			for (int i = 0; i < o.getPointCount(); i++) {
				points.add(o.getPoint(i).getLocation());
			}
		}
		if (points.isEmpty()) {
			return new DPoint3();
		}
		// Copies, because getLocation returns an object's live point and the loop below writes
		// into lo and hi.
		DPoint3 lo = new DPoint3(points.get(0));
		DPoint3 hi = new DPoint3(points.get(0));
		for (DPoint3 p : points) {
			lo.x = Math.min(lo.x, p.x);
			lo.y = Math.min(lo.y, p.y);
			lo.z = Math.min(lo.z, p.z);
			hi.x = Math.max(hi.x, p.x);
			hi.y = Math.max(hi.y, p.y);
			hi.z = Math.max(hi.z, p.z);
		}
		// The centre of the bounding box, not the mean: atoms at (0,0) and (4,2) with an object
		// point at (10,0) give (5,1,0).
		return new DPoint3((lo.x + hi.x) / 2, (lo.y + hi.y) / 2, (lo.z + hi.z) / 2);
	}
}
