package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multicenter (variable attachment) group: member atoms and a central atom (137) that bonds to
 * the group stand for.
 */
public class MulticenterSgroup extends Sgroup {

	private MolAtom central;

	/**
	 * An empty multicenter group in parent.
	 */
	public MulticenterSgroup(Molecule parent)
	{
		super(parent, 14);
	}

	/**
	 * Creates the central atom at the centre of the members and adds it to the molecule.
	 */
	public void addCentralAtom()
	{
		// Each call makes and adds a new atom. An earlier central atom stays in the molecule, but
		// the field then holds only the newest.
		central = new MolAtom(137);
		// Uses the centre at call time. Members added later do not move the central atom.
		DPoint3 c = center();
		central.setXYZ(c.x, c.y, c.z);
		parent.add(central);
	}

	/**
	 * The central atom, or null before addCentralAtom.
	 */
	public MolAtom getCentralAtom()
	{
		return central;
	}

	/**
	 * The number of member atoms (the central atom is not one).
	 */
	public int getAtomCount()
	{
		return getSgroupGraph().getAtomCount();
	}

	/**
	 * The i-th member atom.
	 */
	public MolAtom getAtom(int i)
	{
		return getSgroupGraph().getAtom(i);
	}

	@Override
	protected void remap(Map<Object, Object> map)
	{
		super.remap(map);
		// If central is not a key of map, it becomes null.
		central = (MolAtom)map.get(central);
	}
}
