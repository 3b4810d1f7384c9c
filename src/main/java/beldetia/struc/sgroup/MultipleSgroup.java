package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multiple group (type 1): its repeating unit taken multiplier times.
 */
public class MultipleSgroup extends Sgroup {

	private SelectionMolecule unit = new SelectionMolecule();
	/**
	 * 0 until setMultiplier is called.
	 */
	private int multiplier;

	/**
	 * An empty multiple group in parent (b: callers pass false).
	 */
	public MultipleSgroup(Molecule parent, boolean b)
	{
		super(parent, 1);
	}

	/**
	 * Adds a to the repeating unit (b: callers pass true).
	 */
	public void setRepeatingUnitAtom(MolAtom a, boolean b)
	{
		// The atom goes into the repeating unit only. This method does not make it a member of the
		// group.
		unit.add(a);
	}

	/**
	 * The repeat count.
	 */
	public int getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(int m)
	{
		multiplier = m;
	}

	@Override
	protected void remap(Map<Object, Object> map)
	{
		super.remap(map);
		// Each unit atom is replaced by its image in map, in the old order. The old unit is left
		// as it was.
		SelectionMolecule u = new SelectionMolecule();
		for (MolAtom a : unit.getAtomArray()) {
			u.add((MolAtom)map.get(a));
		}
		unit = u;
	}
}
