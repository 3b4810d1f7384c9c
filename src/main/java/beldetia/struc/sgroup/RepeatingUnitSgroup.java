package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A polymer group (SRU, monomer, mer, copolymer, crosslink, modification, graft, any polymer).
 */
public class RepeatingUnitSgroup extends Sgroup {

	private boolean flipped;
	private MolBond[] bondCorrespondence;

	/**
	 * An empty polymer group of this type in parent.
	 */
	public RepeatingUnitSgroup(Molecule parent, int type)
	{
		super(parent, type);
	}

	/**
	 * Sets the crossing bonds: [0] and [2] at the first bracket, [1] and [3] at the second.
	 */
	public void setBondCorrespondence(MolBond[] bonds)
	{
		// The array is kept as given, so later changes to it by the caller show here.
		bondCorrespondence = bonds;
	}

	/**
	 * True if head and tail are exchanged.
	 */
	public boolean isFlipped()
	{
		return flipped;
	}

	public void setFlipped(boolean f)
	{
		flipped = f;
	}

	/**
	 * Ends each bond that leaves the group at no atom in a new star atom (133), one bond length
	 * from the group atom, away from the group's centre.
	 */
	public void addStarAtoms()
	{
		DPoint3 c = center();
		for (MolAtom a : getSgroupGraph().getAtomArray()) {
			for (int i = 0; i < a.getBondCount(); i++) {
				// Only bonds with no ligand at this index get a star.
				if (a.getLigand(i) == null) {
					// The direction is from the centre to the atom in the xy plane; z plays no
					// part.
					double dx = a.getX() - c.x, dy = a.getY() - c.y, d = Math.hypot(dx, dy);
					// d is 0 only when dx and dy are both 0. The star then goes along +x.
					if (d == 0) {
						dx = d = 1;
					}
					MolAtom star = new MolAtom(133);
					// It is placed 1.54 along the unit direction. An atom at (1,0) with the centre
					// at (0,0) gets a star at (2.54,0); the atom's z is kept.
					star.setXYZ(a.getX() + 1.54 * dx / d, a.getY() + 1.54 * dy / d, a.getZ());
					// The star is only passed to setMissingEnd. This method does not add it to the
					// molecule.
					setMissingEnd(a.getBond(i), star);
				}
			}
		}
	}

	@Override
	protected void remap(Map<Object, Object> map)
	{
		super.remap(map);
		if (bondCorrespondence != null) {
			MolBond[] b = new MolBond[bondCorrespondence.length];
			for (int i = 0; i < b.length; i++) {
				// Entries not in map become null. The length and order are kept.
				b[i] = (MolBond)map.get(bondCorrespondence[i]);
			}
			bondCorrespondence = b;
		}
	}
}
