package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A molecule: atoms, bonds and S-groups, possibly part of a larger structure (the root or an
 * R-group member of an RgMolecule, a reaction component) and of a document.
 */
public class Molecule extends MoleculeGraph implements Cloneable {

	/**
	 * atoms and absStereo come from MoleculeGraph.
	 */
	ArrayList<MolBond> bonds = new ArrayList<MolBond>();
	ArrayList<Sgroup> sgroups = new ArrayList<Sgroup>();
	Molecule parent;
	MDocument document;
	private int dim = 2;
	private String name, comment;
	private long startPosition, endPosition;

	/**
	 * Adds an atom to this molecule.
	 */
	@Override
	public void add(MolAtom a)
	{
		super.add(a);
		// Sets the back link that getDocument, setSgroupParent and addRgroupAttachmentPoint rely
		// on.
		a.parent = this;
	}

	/**
	 * Adds a bond and registers it at its atoms.
	 */
	public void add(MolBond b)
	{
		bonds.add(b);
		// A null end is skipped, so a bond with one end unset can still be added.
		for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
			if (a != null) {
				a.bonds.add(b);
			}
		}
	}

	/**
	 * The molecules whose atoms this one holds besides its own (R-group root and members,
	 * reaction components).
	 */
	List<Molecule> parts()
	{
		// Empty for a plain molecule, so the lists below are the own ones, returned without
		// copying.
		return Collections.emptyList();
	}

	private List<MolAtom> atomList()
	{
		if (parts().isEmpty()) {
			// The live list when there are no parts; with parts a new list is built on every call,
			// including each getAtom(i).
			return atoms;
		}
		ArrayList<MolAtom> l = new ArrayList<MolAtom>(atoms);
		for (Molecule p : parts()) {
			l.addAll(p.atomList());
		}
		return l;
	}

	private List<MolBond> bondList()
	{
		if (parts().isEmpty()) {
			return bonds;
		}
		ArrayList<MolBond> l = new ArrayList<MolBond>(bonds);
		for (Molecule p : parts()) {
			l.addAll(p.bondList());
		}
		return l;
	}

	/**
	 * The number of atoms shown, with those of the parts (R-group root and members, reaction
	 * components).
	 */
	@Override
	public int getAtomCount()
	{
		return atomList().size();
	}

	@Override
	public MolAtom getAtom(int i)
	{
		// Own atoms come first, then each part's atoms in part order.
		return atomList().get(i);
	}

	@Override
	public int getBondCount()
	{
		return bondList().size();
	}

	@Override
	public MolBond getBond(int i)
	{
		return bondList().get(i);
	}

	/**
	 * All atoms, with those of the parts and those kept by S-groups: a contracted superatom group
	 * shows only its superatom, but its atoms still belong to the molecule.
	 */
	@Override
	public MolAtom[] getAtomArray()
	{
		// Keeps insertion order and drops duplicates; the array can be longer than getAtomCount,
		// so its indices do not match getAtom's.
		LinkedHashSet<MolAtom> s = ownAtoms();
		for (Molecule p : parts()) {
			s.addAll(Arrays.asList(p.getAtomArray()));
		}
		return s.toArray(new MolAtom[0]);
	}

	private LinkedHashSet<MolAtom> ownAtoms()
	{
		LinkedHashSet<MolAtom> s = new LinkedHashSet<MolAtom>(atoms);
		for (Sgroup sg : sgroups) {
			s.addAll(sg.getSgroupGraph().atoms);
			if (sg instanceof SuperatomSgroup) {
				s.add(((SuperatomSgroup)sg).getSuperAtom());
			}
		}
		return s;
	}

	public void setAbsStereo(boolean abs)
	{
		absStereo = abs;
	}

	/**
	 * The dimension: 2, or 3 for 3D coordinates (here or in a part).
	 */
	public int getDim()
	{
		int d = dim;
		for (Molecule p : parts()) {
			d = Math.max(d, p.getDim());
		}
		return d;
	}

	public void setDim(int dim)
	{
		this.dim = dim;
	}

	/**
	 * The document of the outermost structure this molecule belongs to, or null.
	 */
	public MDocument getDocument()
	{
		// Climbs the parents; only the outermost structure's own document field is used.
		return parent != null ? parent.getDocument() : document;
	}

	/**
	 * The structure this molecule is part of (RgMolecule, RxnMolecule), or null.
	 */
	public MoleculeGraph getParent()
	{
		return parent;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * The input offset where the structure starts.
	 */
	public void setStartPosition(long pos)
	{
		startPosition = pos;
	}

	/**
	 * The input offset where the structure ends.
	 */
	public void setEndPosition(long pos)
	{
		endPosition = pos;
	}

	/**
	 * Empties the molecule and its document before a structure is read into it.
	 */
	public void clearForImport(String format)
	{
		atoms.clear();
		bonds.clear();
		sgroups.clear();
		absStereo = false;
		dim = 2;
		name = null;
		comment = null;
		// The document stays attached; only its graphic objects are removed.
		if (document != null) {
			document.objects.clear();
		}
	}

	/**
	 * A deep copy of the same class, with its parts, S-groups and a new document holding copies
	 * of this molecule's document objects; changing it leaves this molecule as it is.
	 */
	public Molecule cloneMoleculeWithDocument()
	{
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		Molecule c;
		try {
			// Two passes: copy maps each original to its copy, then every copy is remapped,
			// because references can be set only once all copies exist.
			c = copy(map);
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		for (Object o : map.values()) {
			if (o instanceof MolAtom) {
				((MolAtom)o).remap(map);
			} else if (o instanceof MolBond) {
				((MolBond)o).remap(map);
			} else if (o instanceof Sgroup) {
				((Sgroup)o).remap(map);
			} else {
				((Molecule)o).parent = (Molecule)map.get(((Molecule)o).parent);
			}
		}
		// The MDocument constructor also sets c.document.
		MDocument d = new MDocument(c);
		// Reads the outermost structure's document, so cloning a part copies the objects of the
		// whole document.
		if (getDocument() != null) {
			for (MObject o : getDocument().objects) {
				d.addObject(o.clone());
			}
		}
		return c;
	}

	/**
	 * A copy whose atoms, bonds, S-groups and parts are new objects, registered in map under
	 * their originals; their references are only set right by the remap pass.
	 */
	Molecule copy(Map<Object, Object> map) throws CloneNotSupportedException
	{
		Molecule c = (Molecule)clone();
		map.put(this, c);
		// Cleared so the copy never points at this document.
		c.document = null;
		// Also takes bonds reached only through atoms, such as those of S-group atoms, so every
		// atom's bond list can be remapped; ends outside the copy become null.
		LinkedHashSet<MolBond> bs = new LinkedHashSet<MolBond>(bonds);
		for (MolAtom a : ownAtoms()) {
			map.put(a, a.copy());
			bs.addAll(a.bonds);
		}
		for (MolBond b : bs) {
			map.put(b, b.copy());
		}
		c.atoms = new ArrayList<MolAtom>();
		for (MolAtom a : atoms) {
			c.atoms.add((MolAtom)map.get(a));
		}
		c.bonds = new ArrayList<MolBond>();
		for (MolBond b : bonds) {
			c.bonds.add((MolBond)map.get(b));
		}
		c.sgroups = new ArrayList<Sgroup>();
		for (Sgroup sg : sgroups) {
			Sgroup s = sg.copy(c);
			// Registered so the atoms' attachSgroup links resolve in the remap pass.
			map.put(sg, s);
			c.sgroups.add(s);
		}
		return c;
	}

	/**
	 * Copies (with copy) of the molecules in each list, in the same order.
	 */
	static ArrayList<ArrayList<Molecule>> copyAll(ArrayList<ArrayList<Molecule>> lists, Map<Object, Object> map)
			throws CloneNotSupportedException
	{
		ArrayList<ArrayList<Molecule>> c = new ArrayList<ArrayList<Molecule>>();
		for (ArrayList<Molecule> list : lists) {
			ArrayList<Molecule> l = new ArrayList<Molecule>();
			for (Molecule m : list) {
				l.add(m.copy(map));
			}
			c.add(l);
		}
		return c;
	}

	/**
	 * The number of S-groups, with those of the parts.
	 */
	public int getSgroupCount()
	{
		return getSgroupArray().length;
	}

	/**
	 * The i-th S-group of getSgroupArray().
	 */
	public Sgroup getSgroup(int i)
	{
		return getSgroupArray()[i];
	}

	/**
	 * The S-groups, with those of the parts.
	 */
	public Sgroup[] getSgroupArray()
	{
		ArrayList<Sgroup> l = new ArrayList<Sgroup>(sgroups);
		for (Molecule p : parts()) {
			l.addAll(Arrays.asList(p.getSgroupArray()));
		}
		return l.toArray(new Sgroup[0]);
	}

	/**
	 * Adds atom to sg (b: callers pass true). The group moves to the molecule that holds the atom
	 * (e.g. from an RgMolecule to its root).
	 */
	public void setSgroupParent(MolAtom atom, Sgroup sg, boolean b)
	{
		Molecule owner = atom.parent;
		// Nothing moves when the atom is in no molecule or already in the group's molecule.
		if (owner != null && owner != sg.parent) {
			sg.parent.sgroups.remove(sg);
			owner.sgroups.add(sg);
			sg.parent = owner;
		}
		sg.add(atom);
	}

	/**
	 * Turns the implicit hydrogens of the given atoms into H atoms bonded to them, one bond
	 * length away, spread over the widest angle free of other bonds (flags: callers pass 0).
	 */
	public void addExplicitHydrogens(int flags, MolAtom[] list)
	{
		for (MolAtom a : list) {
			// Read before any H is added, since the new bonds would lower a computed count.
			int h = a.getImplicitHcount();
			ArrayList<Double> t = new ArrayList<Double>();
			for (MolAtom l : a.getLigands()) {
				if (l != null) {
					t.add(Math.atan2(l.getY() - a.getY(), l.getX() - a.getX()));
				}
			}
			// Sorted angles from -pi to pi, so list neighbours are neighbours around the atom.
			Collections.sort(t);
			double start = 0, gap = 2 * Math.PI;
			for (int i = 0; i < t.size(); i++) {
				// The last gap wraps round to the first angle plus 2 pi.
				double g = (i + 1 < t.size() ? t.get(i + 1) : t.get(0) + 2 * Math.PI) - t.get(i);
				if (i == 0 || g > gap) {
					start = t.get(i);
					gap = g;
				}
			}
			// With ligands the H atoms split the gap into h + 1 parts, so none lands on a ligand;
			// with none they share the full circle in h parts.
			int d = t.isEmpty() ? h : h + 1;
			for (int k = 1; k <= h; k++) {
				// Example: one ligand at 0 and h = 3 put the H atoms at 90, 180 and 270 degrees.
				double angle = start + gap * k / d;
				MolAtom hy = new MolAtom(1);
				hy.setXYZ(a.getX() + 1.54 * Math.cos(angle), a.getY() + 1.54 * Math.sin(angle),
						a.getZ());
				add(hy);
				add(new MolBond(a, hy));
			}
			if (h > 0) {
				// Fixed at 0, so the count no longer depends on the bonds.
				a.setImplicitHcount(0);
			}
		}
	}

	/**
	 * The smallest set of smallest rings, each as the indices (for getAtom) of its atoms in ring
	 * order.
	 */
	public int[][] getSSSR()
	{
		int n = getAtomCount();
		HashMap<MolAtom, Integer> index = new HashMap<MolAtom, Integer>();
		for (int i = 0; i < n; i++) {
			index.put(getAtom(i), i);
		}
		ArrayList<int[]> edges = new ArrayList<int[]>();
		// n by n, so memory grows with the square of the atom count.
		int[][] edge = new int[n][n]; // edge number + 1, 0 when not bonded
		ArrayList<ArrayList<Integer>> adj = new ArrayList<ArrayList<Integer>>();
		for (int i = 0; i < n; i++) {
			adj.add(new ArrayList<Integer>());
		}
		for (int i = 0; i < getBondCount(); i++) {
			Integer u = index.get(getBond(i).getAtom1());
			Integer v = index.get(getBond(i).getAtom2());
			// Bonds with an end outside getAtom's list, bonds from an atom to itself and repeated
			// bonds between the same pair are left out.
			if (u != null && v != null && u.intValue() != v.intValue() && edge[u][v] == 0) {
				edges.add(new int[] {u, v});
				edge[u][v] = edge[v][u] = edges.size();
				adj.get(u).add(v);
				adj.get(v).add(u);
			}
		}
		// Horton's candidates: for each root and edge (x, y), the shortest paths root-x and
		// root-y joined by the edge, when they meet only at the root.
		ArrayList<int[]> cand = new ArrayList<int[]>();
		for (int r = 0; r < n; r++) {
			int[] par = new int[n];
			// -2 marks atoms not reached, -1 the root.
			Arrays.fill(par, -2);
			par[r] = -1;
			ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
			queue.add(r);
			while (!queue.isEmpty()) {
				int u = queue.poll();
				for (int v : adj.get(u)) {
					if (par[v] == -2) {
						par[v] = u;
						queue.add(v);
					}
				}
			}
			for (int[] e : edges) {
				int x = e[0], y = e[1];
				// Skips edges in another component and tree edges, which would close no cycle.
				if (par[x] == -2 || par[x] == y || par[y] == x) {
					continue;
				}
				boolean[] onPath = new boolean[n];
				ArrayList<Integer> ring = new ArrayList<Integer>();
				// The path runs from x up to and including the root.
				for (int v = x; v != -1; v = par[v]) {
					onPath[v] = true;
					ring.add(v);
				}
				ArrayList<Integer> back = new ArrayList<Integer>();
				for (int v = y; v != r; v = par[v]) {
					// Without the root and reversed, so the ring reads x ... root ... y and closes
					// with the edge y-x.
					back.add(0, v);
				}
				boolean simple = true;
				for (int v : back) {
					simple &= !onPath[v];
				}
				if (simple) {
					ring.addAll(back);
					int[] a = new int[ring.size()];
					for (int i = 0; i < a.length; i++) {
						a[i] = ring.get(i);
					}
					cand.add(a);
				}
			}
		}
		// Stable sort by size, so shorter rings enter the basis first.
		cand.sort((a, b) -> a.length - b.length);
		// keep the candidates whose edge sets are independent over GF(2)
		ArrayList<BitSet> basis = new ArrayList<BitSet>();
		ArrayList<int[]> rings = new ArrayList<int[]>();
		for (int[] c : cand) {
			BitSet v = new BitSet();
			for (int i = 0; i < c.length; i++) {
				v.set(edge[c[i]][c[(i + 1) % c.length]] - 1);
			}
			for (BitSet b : basis) {
				// Each basis vector's lowest bit is its pivot and is clear in all later vectors,
				// so one pass reduces v.
				if (v.get(b.nextSetBit(0))) {
					v.xor(b);
				}
			}
			// Example: naphthalene has 11 edges and 10 atoms, so two rings; its 10-ring is the xor
			// of the two 6-rings and drops out.
			if (!v.isEmpty()) {
				basis.add(v);
				rings.add(c);
			}
		}
		return rings.toArray(new int[0][]);
	}

	/**
	 * The parity recorded on atom i (bits 0x18: 8 R, 16 S, 24 unknown).
	 */
	public int getChirality(int i)
	{
		// Indexed like getAtom, so atoms of the parts are included.
		return getAtom(i).getFlags() & 0x18;
	}
}
