package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A selection of atoms of a molecule; its bonds are those of the molecule between selected atoms.
 */
public class SelectionMolecule extends MoleculeGraph {

	/**
	 * Selects a (once).
	 */
	@Override
	public void add(MolAtom a)
	{
		// Keeps each atom once; the list lookup makes each add linear in the selection size.
		if (!contains(a)) {
			super.add(a);
		}
	}

	/**
	 * True if a is selected.
	 */
	public boolean contains(MolAtom a)
	{
		return atoms.contains(a);
	}

	/**
	 * True if all atoms of g are selected.
	 */
	public boolean contains(MoleculeGraph g)
	{
		// An empty g counts as contained.
		for (int i = 0; i < g.getAtomCount(); i++) {
			if (!contains(g.getAtom(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getBondCount()
	{
		// Rebuilt on every call, so index i stays the same only while the selection and the atoms'
		// bonds don't change.
		return bonds().size();
	}

	@Override
	public MolBond getBond(int i)
	{
		return bonds().get(i);
	}

	private ArrayList<MolBond> bonds()
	{
		// A bond inside the selection is met from both of its atoms; the set keeps it once, in
		// first-seen order.
		LinkedHashSet<MolBond> s = new LinkedHashSet<MolBond>();
		for (MolAtom a : atoms) {
			for (MolBond b : a.bonds) {
				if (contains(b.getOtherAtom(a))) {
					s.add(b);
				}
			}
		}
		return new ArrayList<MolBond>(s);
	}
}
