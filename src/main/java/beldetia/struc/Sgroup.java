package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.Map;

/**
 * An S-group: a group of atoms of a molecule with a type (1 multiple, 2 SRU, 3 monomer, 4 mer,
 * 5 copolymer, 6 crosslink, 7 modification, 8 unordered mixture, 9 ordered mixture, 11 any
 * polymer, 12 generic, 13 component, 15 graft; the subclasses use 0 superatom, 10 data and 14
 * multicenter), a label and brackets. Groups may nest.
 */
public class Sgroup implements Cloneable {

	/** The molecule that holds the group's atoms. */
	protected Molecule parent;
	private int type, subType;
	private SelectionMolecule graph = new SelectionMolecule();
	private Sgroup parentSgroup;
	private String subscript = "";
	/**
	 * A new group is head-to-tail (2) until set.
	 */
	private int connectivity = 2;
	private ArrayList<MBracket> brackets;

	/**
	 * An empty group of this type, registered in parent.
	 */
	public Sgroup(Molecule parent, int type)
	{
		this.parent = parent;
		this.type = type;
		// The group is registered in parent as soon as it is built, before it holds any atoms.
		parent.sgroups.add(this);
	}

	/**
	 * The type code (see the class comment).
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * The copolymer subtype: 1 alternating, 2 random, 3 block, 0 none.
	 */
	public int getSubType()
	{
		return subType;
	}

	public void setSubType(int subType)
	{
		this.subType = subType;
	}

	/**
	 * The atoms of the group.
	 */
	public SelectionMolecule getSgroupGraph()
	{
		return graph;
	}

	/**
	 * The group this one is nested in, or null.
	 */
	public Sgroup getParentSgroup()
	{
		return parentSgroup;
	}

	/**
	 * Nests child in this group.
	 */
	public void addChildSgroup(Sgroup child)
	{
		// Nesting lives only in the child's link: a group keeps no list of children, and nesting
		// the child again replaces its earlier parent.
		child.parentSgroup = this;
	}

	/**
	 * Takes child out of this group.
	 */
	public void removeChildSgroup(Sgroup child)
	{
		// Clears the link even if child was nested in another group.
		child.parentSgroup = null;
	}

	/**
	 * The label (SRU label, "c" + component order, superatom name); empty if not set.
	 */
	public String getSubscript()
	{
		return subscript;
	}

	public void setSubscript(String s)
	{
		subscript = s;
	}

	/**
	 * The repeat pattern: 0 either/unknown, 1 head-to-head, 2 head-to-tail.
	 */
	public int getConnectivity()
	{
		return connectivity;
	}

	public void setConnectivity(int c)
	{
		connectivity = c;
	}

	/**
	 * Adds a bracket pair.
	 */
	public void addBracket(MBracket b)
	{
		// Created on the first bracket, so getBrackets returns null until then.
		if (brackets == null) {
			brackets = new ArrayList<MBracket>();
		}
		brackets.add(b);
	}

	/**
	 * The bracket pairs, or null when none were added.
	 */
	public ArrayList<MBracket> getBrackets()
	{
		return brackets;
	}

	/**
	 * True: groups are always shown.
	 */
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Sets the expansion state (2 = contracted); only superatom groups can be contracted, other
	 * groups stay as they are.
	 */
	public void setXState(int state)
	{
	}

	/**
	 * Adds a to the group; Molecule.setSgroupParent calls it.
	 */
	protected void add(MolAtom a)
	{
		graph.add(a);
	}

	/**
	 * The mean position of the group's atoms.
	 */
	protected DPoint3 center()
	{
		DPoint3 c = new DPoint3();
		for (MolAtom a : graph.atoms) {
			// Each term is divided before it is summed; an empty group skips the loop and gives
			// the origin, with no division by zero.
			c.x += a.getX() / graph.atoms.size();
			c.y += a.getY() / graph.atoms.size();
			c.z += a.getZ() / graph.atoms.size();
		}
		return c;
	}

	/**
	 * Shows sa in the molecule in place of the group's atoms: the bonds inside the group leave the
	 * molecule (the atoms keep them), the bonds that leave the group end at sa instead.
	 */
	protected void collapse(MolAtom sa)
	{
		for (MolAtom a : graph.atoms) {
			// Loop over a copy, because a.bonds changes inside the loop.
			for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
				if (graph.contains(b.getOtherAtom(a))) {
					// A bond inside the group leaves the molecule but stays in both of its atoms'
					// lists.
					parent.bonds.remove(b);
				} else {
					// A bond leaving the group moves from a to sa; the atom outside the group
					// keeps it.
					a.bonds.remove(b);
					b.replace(a, sa);
					sa.bonds.add(b);
				}
			}
		}
		// The group atoms leave the molecule, and sa is appended after the remaining atoms.
		parent.atoms.removeAll(graph.atoms);
		parent.add(sa);
	}

	/**
	 * Makes the atom a, added to the molecule, the missing end of b.
	 */
	protected void setMissingEnd(MolBond b, MolAtom a)
	{
		// The missing end is null, so replacing null with a fills it.
		b.replace(null, a);
		a.bonds.add(b);
		parent.add(a);
	}

	Sgroup copy(Molecule mol) throws CloneNotSupportedException
	{
		// The clone is shallow: graph, parentSgroup and brackets still point at the original's
		// until remap runs.
		Sgroup c = (Sgroup)clone();
		c.parent = mol;
		return c;
	}

	/**
	 * Points a copy made for a copied molecule at the copies (in map, keyed by the originals) of
	 * its atoms, bonds and groups.
	 */
	protected void remap(Map<Object, Object> map)
	{
		SelectionMolecule g = new SelectionMolecule();
		for (MolAtom a : graph.atoms) {
			// Atoms are looked up in map, so their copies must already be in it.
			g.add((MolAtom)map.get(a));
		}
		graph = g;
		// The parent group must be copied into map before this runs, or the link is lost.
		parentSgroup = (Sgroup)map.get(parentSgroup);
		if (brackets != null) {
			// A new list, so adding brackets to the copy leaves the original's list alone; the
			// MBracket objects themselves are shared.
			brackets = new ArrayList<MBracket>(brackets);
		}
	}
}
