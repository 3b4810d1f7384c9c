package beldetia.struc;

import java.util.ArrayList;

/**
 * A graph of atoms and bonds: a molecule or a selection of atoms.
 */
public abstract class MoleculeGraph {

	/**
	 * Kept in insertion order, so an atom's index is its position among the adds; this class does
	 * not check for duplicates.
	 */
	ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
	boolean absStereo;

	/**
	 * The number of atoms.
	 */
	public int getAtomCount()
	{
		return atoms.size();
	}

	/**
	 * The i-th atom.
	 */
	public MolAtom getAtom(int i)
	{
		return atoms.get(i);
	}

	/**
	 * All atoms.
	 */
	public MolAtom[] getAtomArray()
	{
		// A new array on each call, so changing the array leaves the graph as it is.
		return atoms.toArray(new MolAtom[0]);
	}

	/**
	 * Adds an atom.
	 */
	public void add(MolAtom a)
	{
		atoms.add(a);
	}

	/**
	 * The number of bonds.
	 */
	public abstract int getBondCount();

	/**
	 * The i-th bond.
	 */
	public abstract MolBond getBond(int i);

	/**
	 * True if the stereo marks are absolute.
	 */
	public boolean isAbsStereo()
	{
		return absStereo;
	}
}
