package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * An abbreviation (nickname, fragment): a group that can be contracted to a superatom labelled
 * with the group's name (its subscript). Attachment atoms are marked with MolAtom.setAttach.
 */
public class SuperatomSgroup extends Sgroup {

	/**
	 * Field initialisers run after super(parent, 0) returns. While the Sgroup constructor runs,
	 * superAtom is still null.
	 */
	private SgroupAtom superAtom = new SgroupAtom(this);
	private boolean contracted;

	/**
	 * An empty abbreviation group in parent.
	 */
	public SuperatomSgroup(Molecule parent)
	{
		super(parent, 0);
	}

	/**
	 * The superatom; it sits at the centre of the group's atoms until it is moved.
	 */
	public SgroupAtom getSuperAtom()
	{
		return superAtom;
	}

	/**
	 * Contracts the group (options: callers pass 2).
	 */
	public void contract(int options)
	{
		// options is not used.
		setXState(2);
	}

	/**
	 * State 2 contracts the group (once): the molecule shows the superatom in place of the
	 * group's atoms, and the bonds that left the group end at the superatom.
	 */
	@Override
	public void setXState(int state)
	{
		// States other than 2 are ignored. Once contracted, further calls do nothing.
		if (state == 2 && !contracted) {
			// The flag is set only after collapse returns. If collapse throws, a later call tries
			// again.
			collapse(superAtom);
			contracted = true;
		}
	}

	@Override
	protected void add(MolAtom a)
	{
		super.add(a);
		// Recomputed after every add, so the superatom follows the centre of all atoms so far. A
		// superatom moved by hand goes back on the next add.
		DPoint3 c = center();
		superAtom.setXYZ(c.x, c.y, c.z);
	}

	@Override
	protected void remap(Map<Object, Object> map)
	{
		super.remap(map);
		superAtom = (SgroupAtom)map.get(superAtom);
	}
}
