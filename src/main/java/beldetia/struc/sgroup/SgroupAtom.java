package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

import java.util.Map;

/**
 * The superatom (135) that stands for a contracted superatom group.
 */
public class SgroupAtom extends MolAtom {

	private SuperatomSgroup sgroup;

	SgroupAtom(SuperatomSgroup sgroup)
	{
		super(135);
		this.sgroup = sgroup;
	}

	/**
	 * The label: the group's name.
	 */
	public String getSymbol()
	{
		// The subscript is read on each call, so renaming the group renames the atom.
		return sgroup.getSubscript();
	}

	/**
	 * The group this atom stands for.
	 */
	public SuperatomSgroup getSgroup()
	{
		return sgroup;
	}

	@Override
	protected void remap(Map<Object, Object> map)
	{
		super.remap(map);
		// After the remap this points to the group's image. If the group is not a key of map, the
		// field becomes null.
		sgroup = (SuperatomSgroup)map.get(sgroup);
	}
}
