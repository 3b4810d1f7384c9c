package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An atom: a chemical element (atomic number 1-108) or a special atom (128 atom list, 129 NOT
 * list, 130 lone pair, 131 A, 132 Q, 133 "*", 134 R atom, 135 superatom, 136 alias, 137
 * multicenter, 138 R-group attachment point), with its position in model units (1.54 = one bond,
 * y up), charge, isotope, flags, query properties and the bonds it takes part in.
 */
public class MolAtom implements Cloneable {

	/**
	 * The index is the atomic number, from 1 (H) to 109 (Mt); entry 0 is no element.
	 */
	private static final String[] SYMBOLS = ("? H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K"
			+ " Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag"
			+ " Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re"
			+ " Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr"
			+ " Rf Db Sg Bh Hs Mt").split(" ");

	private int atno;
	private double x, y, z;
	private int flags, charge, massno, radical;
	/**
	 * -1 means the count is computed from the structure.
	 */
	private int implicitH = -1;
	private boolean specIsotopeSymbol;
	private String alias;
	private int[] list;
	private int rgroup;
	private int attach;
	private Sgroup attachSgroup;
	private int minRepetitions = 1, maxRepetitions = 1;
	private HashMap<String, Integer> qprops = new HashMap<String, Integer>();
	private int valenceProp = -1;
	private int reactionStereo, stereoGroupType, stereoGroupNumber, atomMap, electronProp;
	private int attachmentPointOrder;
	private HashMap<MolAtom, Integer> ligandOrder = new HashMap<MolAtom, Integer>();
	/**
	 * Filled by Molecule.add(MolBond), not by the MolBond constructor.
	 */
	ArrayList<MolBond> bonds = new ArrayList<MolBond>();
	/** The molecule the atom was added to, or null. */
	Molecule parent;

	/**
	 * Creates an atom with this atomic number or special code.
	 */
	public MolAtom(int atno)
	{
		this.atno = atno;
	}

	/**
	 * The atomic number of an element symbol; 133 for "*", 0 if unknown.
	 */
	public static int numOf(String symbol)
	{
		if (symbol.equals("*")) {
			return 133;
		}
		// Starts at 1, so entry 0 is never matched.
		for (int i = 1; i < SYMBOLS.length; i++) {
			if (SYMBOLS[i].equals(symbol)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The element symbol of an atomic number (1-109).
	 */
	public static String symbolOf(int atno)
	{
		// Throws ArrayIndexOutOfBoundsException outside 0-109, which covers all special codes.
		return SYMBOLS[atno];
	}

	/**
	 * The atomic number or special code.
	 */
	public int getAtno()
	{
		return atno;
	}

	/**
	 * The x coordinate in model units.
	 */
	public double getX()
	{
		return x;
	}

	/**
	 * The y coordinate in model units (y up).
	 */
	public double getY()
	{
		return y;
	}

	/**
	 * The z coordinate in model units.
	 */
	public double getZ()
	{
		return z;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public void setXY(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public void setXYZ(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * The flag word; bits 0x18 hold the parity (8 R, 16 S, 24 unknown).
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
		// Example: flags 8 with mask 0x18 sets the parity to R and keeps the other bits.
		this.flags = (this.flags & ~mask) | (flags & mask);
	}

	/**
	 * The formal charge.
	 */
	public int getCharge()
	{
		return charge;
	}

	public void setCharge(int charge)
	{
		this.charge = charge;
	}

	/**
	 * The isotope mass number, 0 for the natural mixture.
	 */
	public int getMassno()
	{
		return massno;
	}

	public void setMassno(int massno)
	{
		this.massno = massno;
	}

	/**
	 * The radical: 0 none, 1 doublet, 2 singlet, 3 triplet.
	 */
	public int getRadical()
	{
		return radical;
	}

	public void setRadical(int radical)
	{
		this.radical = radical;
	}

	/**
	 * The number of implicit hydrogens: the value fixed by setImplicitHcount, otherwise computed
	 * from the element's usual valence, the charge, the radical and the bond orders (aromatic
	 * bonds count 1.5, bonds to lone pairs 0, an attachment point of a superatom group with no
	 * bond leaving the group counts 1). Special atoms have none.
	 */
	public int getImplicitHcount()
	{
		if (implicitH >= 0) {
			return implicitH;
		}
		int e = valenceElectrons();
		if (e == 0) {
			return 0;
		}
		e -= charge;
		// The lower of its electrons and the ones it still needs: C 4, N 3, O 2, N+ 4, O- 1, H 1.
		int v = Math.min(e, (atno == 1 ? 2 : 8) - e);
		// A doublet takes one bonding position, a singlet or triplet two.
		double order = radical == 0 ? 0 : radical == 1 ? 1 : 2;
		boolean open = attach != 0;
		for (MolBond b : bonds) {
			MolAtom l = b.getOtherAtom(this);
			if (l != null && l.atno == 130) {
				continue; // a lone pair is no bond
			}
			int t = b.getType();
			// Types 1-3 count their order, aromatic 1.5 (summed, then rounded up, so a benzene
			// carbon uses 3 and keeps one H), all others 1.
			order += t >= 1 && t <= 3 ? t : t == 4 ? 1.5 : 1;
			// Any bond to an atom outside the group means the attachment point is already taken.
			if (open && !attachSgroup.getSgroupGraph().contains(l)) {
				open = false;
			}
		}
		int used = (int)Math.ceil(order) + (open ? 1 : 0);
		// hypervalent states of the third period and below
		while (atno > 10 && v < used && v + 2 <= e) {
			v += 2;
		}
		// An overbonded atom gets 0, never a negative count.
		return Math.max(0, v - used);
	}

	/**
	 * The valence electrons of H and of the p-block elements B-F, Al-Cl, Ga-Br and In-I; 0 for
	 * the others, which get no implicit H.
	 */
	private int valenceElectrons()
	{
		if (atno == 1) {
			return 1;
		}
		// Example: O (8) gives 8 - 2 = 6, Cl (17) gives 17 - 10 = 7.
		for (int base : new int[] {2, 10, 28, 46}) {
			if (atno - base >= 3 && atno - base <= 7) {
				return atno - base;
			}
		}
		return 0;
	}

	/**
	 * Fixes the number of implicit hydrogens.
	 */
	public void setImplicitHcount(int count)
	{
		implicitH = count;
	}

	/**
	 * Drops a fixed implicit H count, so it is computed again from the structure.
	 */
	public void valenceCheck()
	{
		// After this, changes to bonds, charge or radical change the count again.
		implicitH = -1;
	}

	/**
	 * True if a hydrogen isotope is shown as D or T.
	 */
	public boolean isSpecIsotopeSymbolPreferred()
	{
		return specIsotopeSymbol;
	}

	public void setSpecIsotopeSymbolPreferred(boolean b)
	{
		specIsotopeSymbol = b;
	}

	/**
	 * The label of an alias atom (136).
	 */
	public String getAliasstr()
	{
		return alias;
	}

	public void setAliasstr(String alias)
	{
		this.alias = alias;
	}

	/**
	 * The atomic numbers of an atom list (128, 129).
	 */
	public int[] getList()
	{
		return list;
	}

	public void setList(int[] list)
	{
		this.list = list;
	}

	/**
	 * The R-group number of an R atom (134), 0 for a plain R.
	 */
	public int getRgroup()
	{
		return rgroup;
	}

	public void setRgroup(int rgroup)
	{
		this.rgroup = rgroup;
	}

	/**
	 * The attachment point value of a superatom group atom (1 first, 2 later ones), 0 if none.
	 */
	public int getAttach()
	{
		return attach;
	}

	/**
	 * Marks this atom as attachment point attach of the superatom group sg.
	 */
	public void setAttach(int attach, Sgroup sg)
	{
		this.attach = attach;
		attachSgroup = sg;
	}

	/**
	 * The number of bonds at this atom.
	 */
	public int getBondCount()
	{
		return bonds.size();
	}

	/**
	 * The i-th bond at this atom.
	 */
	public MolBond getBond(int i)
	{
		return bonds.get(i);
	}

	/**
	 * The atom at the other end of the i-th bond.
	 */
	public MolAtom getLigand(int i)
	{
		// Null when that bond's other end is unset.
		return bonds.get(i).getOtherAtom(this);
	}

	/**
	 * The atoms at the other ends of the bonds.
	 */
	public MolAtom[] getLigands()
	{
		MolAtom[] l = new MolAtom[bonds.size()];
		for (int i = 0; i < l.length; i++) {
			l[i] = getLigand(i);
		}
		return l;
	}

	/**
	 * The 1-based order of ligand at an R atom; if not set, the place of its bond among this
	 * atom's bonds (0 if it is no ligand).
	 */
	public int getLigandOrder(MolAtom ligand)
	{
		Integer o = ligandOrder.get(ligand);
		// With no bond to ligand, indexOf gives -1 and the result is 0.
		return o != null ? o : bonds.indexOf(getBondTo(ligand)) + 1;
	}

	public void setLigandOrder(int order, MolAtom ligand)
	{
		ligandOrder.put(ligand, order);
	}

	/**
	 * The bond between this atom and other, or null.
	 */
	public MolBond getBondTo(MolAtom other)
	{
		for (MolBond b : bonds) {
			// The first matching bond; a second bond to the same atom is never returned.
			if (b.getOtherAtom(this) == other) {
				return b;
			}
		}
		return null;
	}

	/**
	 * The least repetition count of a link node (1 for other atoms).
	 */
	public int getMinRepetitions()
	{
		return minRepetitions;
	}

	/**
	 * The greatest repetition count of a link node (1 for other atoms).
	 */
	public int getMaxRepetitions()
	{
		return maxRepetitions;
	}

	public void setMinRepetitions(int n)
	{
		minRepetitions = n;
	}

	public void setMaxRepetitions(int n)
	{
		maxRepetitions = n;
	}

	/**
	 * Makes the first two bonds the outer bonds of the link node: that is the default, so nothing
	 * needs to be recorded.
	 */
	public void setLinkNodeDefaultOuters()
	{
	}

	/**
	 * An integer query property ("u", "s", "D", "rb", "h", "H", "X", "R", "r"), -1 if unset.
	 */
	public int getQPropAsInt(String name)
	{
		Integer v = qprops.get(name);
		// An explicit -1 reads the same as an unset property.
		return v == null ? -1 : v;
	}

	public void setQProp(String name, int value)
	{
		qprops.put(name, value);
	}

	/**
	 * The query valence, -1 if unset.
	 */
	public int getValenceProp()
	{
		return valenceProp;
	}

	public void setValenceProp(int v)
	{
		valenceProp = v;
	}

	/**
	 * The reaction stereo: 0 none, 1 inversion, 2 retention.
	 */
	public int getReactionStereo()
	{
		return reactionStereo;
	}

	public void setReactionStereo(int rs)
	{
		reactionStereo = rs;
	}

	/**
	 * The enhanced stereo group: 0 none, 1 ABS, 2 OR, 3 AND.
	 */
	public int getStereoGroupType()
	{
		return stereoGroupType;
	}

	public void setStereoGroupType(int type)
	{
		stereoGroupType = type;
	}

	/**
	 * The number of the OR or AND stereo group.
	 */
	public int getStereoGroupNumber()
	{
		return stereoGroupNumber;
	}

	public void setStereoGroupNumber(int n)
	{
		stereoGroupNumber = n;
	}

	/**
	 * The atom-to-atom map number, 0 if unmapped.
	 */
	public int getAtomMap()
	{
		return atomMap;
	}

	public void setAtomMap(int map)
	{
		atomMap = map;
	}

	/**
	 * The number of lone pairs.
	 */
	public int getElectronProp()
	{
		return electronProp;
	}

	public void setElectronProp(int n)
	{
		electronProp = n;
	}

	/**
	 * Adds to this atom's molecule an R-group attachment point (138) numbered order, bonded to
	 * this atom by a bond of type bondOrder, and returns it.
	 */
	public MolAtom addRgroupAttachmentPoint(int order, int bondOrder)
	{
		MolAtom ap = new MolAtom(138);
		ap.attachmentPointOrder = order;
		// The atom must already be in a molecule; the new atom and bond join that molecule.
		parent.add(ap);
		MolBond b = new MolBond(this, ap);
		b.setType(bondOrder);
		parent.add(b);
		return ap;
	}

	/**
	 * The 1-based order of an R-group attachment point (138).
	 */
	public int getRgroupAttachmentPointOrder()
	{
		return attachmentPointOrder;
	}

	MolAtom copy() throws CloneNotSupportedException
	{
		// Shallow: the bond list, ligand orders and query properties stay shared with the original
		// until remap.
		return (MolAtom)clone();
	}

	/**
	 * Points a copy made by copy() at the copies (in map, keyed by the originals) of its molecule,
	 * bonds, ligands and group.
	 */
	protected void remap(Map<Object, Object> map)
	{
		// Objects missing from map give null, so an atom whose molecule or group was not copied
		// loses that link.
		parent = (Molecule)map.get(parent);
		attachSgroup = (Sgroup)map.get(attachSgroup);
		ArrayList<MolBond> b = new ArrayList<MolBond>();
		for (MolBond mb : bonds) {
			b.add((MolBond)map.get(mb));
		}
		// New lists and maps, so the copy no longer shares them with the original.
		bonds = b;
		HashMap<MolAtom, Integer> lo = new HashMap<MolAtom, Integer>();
		for (Map.Entry<MolAtom, Integer> e : ligandOrder.entrySet()) {
			lo.put((MolAtom)map.get(e.getKey()), e.getValue());
		}
		ligandOrder = lo;
		qprops = new HashMap<String, Integer>(qprops);
	}
}
