package beldetia.struc;

import java.util.Map;

/**
 * A bond between two atoms, with its type (1 single, 2 double, 3 triple, 4 aromatic, 5 single or
 * double, 6 single or aromatic, 7 double or aromatic, 9 coordinate, 0 any) and flags (0x30 wedge,
 * 0x1C0 double bond stereo, 0xC00 topology, 0xF000 reaction centre, bit 30 bold, bit 31 hashed).
 */
public class MolBond implements Cloneable {

	private MolAtom atom1, atom2;
	private int type = 1;
	private int flags;

	/**
	 * A single bond from a1 to a2, not yet in a molecule.
	 */
	public MolBond(MolAtom a1, MolAtom a2)
	{
		atom1 = a1;
		atom2 = a2;
	}

	/**
	 * The begin atom.
	 */
	public MolAtom getAtom1()
	{
		return atom1;
	}

	/**
	 * The end atom.
	 */
	public MolAtom getAtom2()
	{
		return atom2;
	}

	/**
	 * The end that is not a.
	 */
	public MolAtom getOtherAtom(MolAtom a)
	{
		// When a is neither end, the begin atom is returned.
		return a == atom1 ? atom2 : atom1;
	}

	/**
	 * The bond type (see the class comment).
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The flag word (see the class comment).
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Replaces the bits selected by mask with those of flags.
	 */
	public void setFlags(int flags, int mask)
	{
		// Example: flags 0x20 with mask 0x30 clears 0x10, sets 0x20 and leaves all other bits.
		this.flags = (this.flags & ~mask) | (flags & mask);
	}

	/**
	 * True for a bold bond.
	 */
	public boolean isBold()
	{
		return (flags & 0x40000000) != 0;
	}

	/**
	 * True for a hashed bond.
	 */
	public boolean isHashed()
	{
		// The mask is the sign bit, negative as an int, which the != 0 test still handles.
		return (flags & 0x80000000) != 0;
	}

	/**
	 * Exchanges the begin and end atoms.
	 */
	public void swap()
	{
		MolAtom a = atom1;
		atom1 = atom2;
		atom2 = a;
	}

	/**
	 * Makes the end that is a (or is missing, for a null a) the atom b.
	 */
	void replace(MolAtom a, MolAtom b)
	{
		// When a matches neither end, the end atom is overwritten.
		if (atom1 == a) {
			atom1 = b;
		} else {
			atom2 = b;
		}
	}

	MolBond copy() throws CloneNotSupportedException
	{
		// Shallow: the copy keeps the original atoms until remap.
		return (MolBond)clone();
	}

	void remap(Map<Object, Object> map)
	{
		// An end whose original is not in map becomes null.
		atom1 = (MolAtom)map.get(atom1);
		atom2 = (MolAtom)map.get(atom2);
	}
}
