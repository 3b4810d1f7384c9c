package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An R-group query: a root structure (a molecule or a reaction) and R-groups, each with an
 * R-group number, alternative member molecules and R-logic. Its atoms are those of the root
 * followed by those of the members.
 */
public class RgMolecule extends Molecule {

	private Molecule root;
	/**
	 * Parallel with members: members.get(i) holds the alternatives of R-group number ids.get(i),
	 * in the order the numbers were first added.
	 */
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private ArrayList<ArrayList<Molecule>> members = new ArrayList<ArrayList<Molecule>>();
	/**
	 * Keyed by the index passed to setRlogic (R-number - 1), not by a position in ids.
	 */
	private HashMap<Integer, Integer> rlogic = new HashMap<Integer, Integer>();
	private HashMap<Integer, String> rlogicRange = new HashMap<Integer, String>();

	/**
	 * The root structure, or null.
	 */
	public Molecule getRoot()
	{
		return root;
	}

	/**
	 * Makes root the root structure and this molecule its parent; if root had a document and this
	 * molecule has none, the document becomes this molecule's.
	 */
	public void setRoot(Molecule root)
	{
		// Detach the old root first so that it no longer names this molecule as its parent.
		if (this.root != null) {
			this.root.parent = null;
		}
		this.root = root;
		// root must not be null.
		root.parent = this;
		if (root.document != null && document == null) {
			document = root.document;
			// The document now names this molecule as its main structure, and root lets go of it,
			// so only one molecule holds it.
			document.main = this;
			root.document = null;
		}
	}

	/**
	 * Adds member as an alternative of R-group number rgroupId, creating the group if needed.
	 */
	public void addRgroup(int rgroupId, Molecule member)
	{
		// The first member of a new number creates its group after the existing ones; later
		// members with the same number join that group.
		if (!ids.contains(rgroupId)) {
			ids.add(rgroupId);
			members.add(new ArrayList<Molecule>());
		}
		// The number was ensured just above, so the index here is never -1.
		members.get(getRgroupIndex(rgroupId)).add(member);
		member.parent = this;
	}

	/**
	 * The number of R-groups.
	 */
	public int getRgroupCount()
	{
		return ids.size();
	}

	/**
	 * The R-group number of the group at index.
	 */
	public int getRgroupId(int index)
	{
		return ids.get(index);
	}

	/**
	 * The index of the group with R-group number rgroupId, -1 if there is none.
	 */
	public int getRgroupIndex(int rgroupId)
	{
		return ids.indexOf(rgroupId);
	}

	/**
	 * The number of members of the group at index.
	 */
	public int getRgroupMemberCount(int index)
	{
		return members.get(index).size();
	}

	/**
	 * The j-th member of the group at index.
	 */
	public Molecule getRgroupMember(int index, int j)
	{
		return members.get(index).get(j);
	}

	/**
	 * The R-group number of the member that holds atom, 0 if no member does.
	 */
	public int getRgroupMemberID(MolAtom atom)
	{
		// Searches every member's atoms in group order and returns the first match; atoms of the
		// root give 0.
		for (int i = 0; i < ids.size(); i++) {
			for (Molecule m : members.get(i)) {
				if (Arrays.asList(m.getAtomArray()).contains(atom)) {
					return ids.get(i);
				}
			}
		}
		return 0;
	}

	/**
	 * Sets the R-logic of the group at index (R-number - 1): R-number | 1 << 15 and then-group
	 * << 16 for an if-then condition | 1 << 31 for rest H.
	 */
	public void setRlogic(int index, int flags)
	{
		rlogic.put(index, flags);
	}

	/**
	 * Sets the occurrence of the group at index (R-number - 1), e.g. "1-2" or ">0".
	 */
	public void setRlogicRange(int index, String range)
	{
		rlogicRange.put(index, range);
	}

	@Override
	List<Molecule> parts()
	{
		ArrayList<Molecule> l = new ArrayList<Molecule>();
		if (root != null) {
			l.add(root);
		}
		for (ArrayList<Molecule> m : members) {
			l.addAll(m);
		}
		return l;
	}

	@Override
	public void clearForImport(String format)
	{
		// The base state is cleared first, then the root link and all groups and R-logic.
		super.clearForImport(format);
		if (root != null) {
			root.parent = null;
			root = null;
		}
		ids.clear();
		members.clear();
		rlogic.clear();
		rlogicRange.clear();
	}

	@Override
	Molecule copy(Map<Object, Object> map) throws CloneNotSupportedException
	{
		RgMolecule c = (RgMolecule)super.copy(map);
		// The same map goes to the root and member copies, so all the copies are recorded in one
		// map.
		c.root = root == null ? null : root.copy(map);
		// Integer and String values are immutable, so copying the lists and maps is enough.
		c.ids = new ArrayList<Integer>(ids);
		c.members = copyAll(members, map);
		c.rlogic = new HashMap<Integer, Integer>(rlogic);
		c.rlogicRange = new HashMap<Integer, String>(rlogicRange);
		return c;
	}
}
