/*
 * Tests each CDX and CDXML job from end to end, driving the importers and the exporter as a caller
 * does. CDXML input is a page fragment that cdxml wraps in a fixed document, and the readers turn
 * it into an RgMolecule (readMol) or an MDocument (readDocument). CDX input is made by CDXExport
 * through toCdx, which also checks the header, and is read back the same way. The check helpers
 * are each run on the CDXML result and again after a CDX round trip, so one set of expectations
 * covers both directions. Coordinates are compared through S and EPS.
 */
package beldetia.marvin.io.formats.cdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * One test for each CDX/CDXML job, driven as a caller drives the modules. CDXML input is written
 * here; CDX input is what CDXExport makes.
 */
public class CDXJobsTest {

	/** Bond length 30 points, so a CDXML point is 1.54/30 model units. */
	static final double S = 1.54 / 30;
	/**
	 * Tolerance for coordinates in model units; with S near 0.0513 per point, 1e-3 is about 0.02
	 * of a CDXML point.
	 */
	static final double EPS = 1e-3;

	/** A CDXML document: colours white, black, red (indices 2, 3, 4), font 3 Arial, one page. */
	static byte[] cdxml(String page)
	{
		// The page strings rely on this wrapper: color="4" means red here, font="3" is Arial, and
		// BondLength 30 is what makes S hold.
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CDXML BondLength=\"30\"><colortable>"
				+ "<color r=\"1\" g=\"1\" b=\"1\"/><color r=\"0\" g=\"0\" b=\"0\"/><color r=\"1\" g=\"0\" b=\"0\"/>"
				+ "</colortable><fonttable><font id=\"3\" charset=\"iso-8859-1\" name=\"Arial\"/></fonttable>"
				+ "<page id=\"1\">" + page + "</page></CDXML>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Every reader in this class gets its bytes through this, with the format name given and the
	 * same remaining arguments.
	 */
	static MolInputStream in(byte[] data, String format)
	{
		return new MolInputStream(new ByteArrayInputStream(data), format, null, "test");
	}

	/**
	 * The test fails if readMol returns false, and the cast fails it if createMol made anything
	 * but an RgMolecule.
	 */
	static RgMolecule readCdxml(String page) throws IOException
	{
		CDXMLImport imp = new CDXMLImport();
		imp.initMolImport(in(cdxml(page), "cdxml"));
		Molecule mol = imp.createMol();
		assertTrue(imp.readMol(mol));
		return (RgMolecule) mol;
	}

	/**
	 * Reads text, graphics and molecule together into a document whose main graph starts as an
	 * empty RgMolecule.
	 */
	static MDocument readCdxmlDocument(String page) throws IOException
	{
		CDXMLImport imp = new CDXMLImport();
		imp.initMolImport(in(cdxml(page), "cdxml"));
		return imp.readDocument(new MDocument(new RgMolecule()));
	}

	/**
	 * CDX twin of readCdxml, with the same readMol and cast checks.
	 */
	static RgMolecule readCdx(byte[] cdx) throws IOException
	{
		CDXImport imp = new CDXImport();
		imp.initMolImport(in(cdx, "cdx"));
		Molecule mol = imp.createMol();
		assertTrue(imp.readMol(mol));
		return (RgMolecule) mol;
	}

	/**
	 * CDX twin of readCdxmlDocument.
	 */
	static MDocument readCdxDocument(byte[] cdx) throws IOException
	{
		CDXImport imp = new CDXImport();
		imp.initMolImport(in(cdx, "cdx"));
		return imp.readDocument(new MDocument(new RgMolecule()));
	}

	/** Exports mol and checks the CDX header: magic text and byte-order mark. */
	static byte[] toCdx(Molecule mol) throws Exception
	{
		byte[] cdx = (byte[]) new CDXExport().convert(mol);
		assertEquals("VjCD0100", new String(cdx, 0, 8, StandardCharsets.ISO_8859_1));
		// Bytes 8 to 11 must be 04 03 02 01, and 0x04 | 0x03<<8 | 0x02<<16 | 0x01<<24 =
		// 0x01020304. The join needs no 0xff mask only because each expected byte is below 0x80.
		assertEquals(0x01020304, cdx[8] | cdx[9] << 8 | cdx[10] << 16 | cdx[11] << 24);
		return cdx;
	}

	/**
	 * Adds a free atom with the given atomic number at model coordinates (x, y); callers join
	 * atoms with bond.
	 */
	static MolAtom atom(Molecule m, int atno, double x, double y)
	{
		MolAtom a = new MolAtom(atno);
		a.setXY(x, y);
		m.add(a);
		return a;
	}

	/**
	 * Type 1 is read back as a single bond and type 2 as a double bond in checkIon.
	 */
	static void bond(Molecule m, MolAtom a1, MolAtom a2, int type)
	{
		MolBond b = new MolBond(a1, a2);
		b.setType(type);
		m.add(b);
	}

	/** 13C(-) at (0,0), N(+) 1.54 to its right, O double-bonded above right. */
	static Molecule ion()
	{
		// Atoms are added as C, N, O and bonds as C-N then N-O, the order checkIon indexes by. O
		// lies (0.77, 1.334) from N, which is sqrt(0.593 + 1.780) = 1.54, one bond length.
		Molecule m = new Molecule();
		MolAtom c = atom(m, 6, 0, 0);
		c.setMassno(13);
		c.setCharge(-1);
		MolAtom n = atom(m, 7, 1.54, 0);
		n.setCharge(1);
		bond(m, c, n, 1);
		bond(m, n, atom(m, 8, 2.31, 1.334), 2);
		return m;
	}

	/**
	 * Positions are checked as differences from atom 0, so only the relative geometry has to
	 * survive; the absolute origin is not tested.
	 */
	static void checkIon(Molecule m)
	{
		assertEquals(3, m.getAtomCount());
		assertEquals(2, m.getBondCount());
		int[][] expect = {{6, -1, 13}, {7, 1, 0}, {8, 0, 0}};
		for (int i = 0; i < 3; i++) {
			MolAtom a = m.getAtom(i);
			assertEquals(expect[i][0], a.getAtno());
			assertEquals(expect[i][1], a.getCharge());
			assertEquals(expect[i][2], a.getMassno());
		}
		MolAtom a0 = m.getAtom(0);
		assertEquals(1.54, m.getAtom(1).getX() - a0.getX(), EPS);
		assertEquals(0, m.getAtom(1).getY() - a0.getY(), EPS);
		assertEquals(1.334, m.getAtom(2).getY() - a0.getY(), EPS);
		assertEquals(1, m.getBond(0).getType());
		assertEquals(2, m.getBond(1).getType());
		// Checks that bond 1 really joins N to O, not just that its type is double.
		assertSame(m.getAtom(2), m.getBond(1).getOtherAtom(m.getAtom(1)));
	}

	/**
	 * Simple class names in document order, so the kinds and the order of objects can be compared
	 * with one list.
	 */
	static List<String> classes(MDocument md)
	{
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < md.getObjectCount(); i++) {
			l.add(md.getObject(i).getClass().getSimpleName());
		}
		return l;
	}

	/** Width and height of the box around the object's points. */
	static double[] extent(MObject o)
	{
		// The box starts inverted, so an object with no points gives negative infinity for both
		// width and height.
		double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < o.getPointCount(); i++) {
			DPoint3 p = o.getPoint(i).getLocation();
			r[0] = Math.min(r[0], p.x);
			r[1] = Math.max(r[1], p.x);
			r[2] = Math.min(r[2], p.y);
			r[3] = Math.max(r[3], p.y);
		}
		return new double[] {r[1] - r[0], r[3] - r[2]};
	}

	/** Job 1: CDX bytes give the atoms, bonds, charges, isotope and coordinates. */
	@Test
	public void cdxToMolecule() throws Exception
	{
		checkIon(readCdx(toCdx(ion())).getRoot());
	}

	/** Job 2: CDX bytes give a document with a text box, rectangle, oval and arrow. */
	@Test
	public void cdxToDocumentWithGraphics() throws Exception
	{
		Molecule mol = new Molecule();
		MDocument md = new MDocument(mol);
		MTextBox tb = new MTextBox();
		// A box 3 wide and 1 tall whose red "Hello" run is checked after reading.
		tb.setCorners(new MPoint(0, 2), new MPoint(3, 1));
		tb.setAttribute("text", "{font=Arial,size=10.0,fg=#ff0000}Hello");
		md.addObject(tb);
		// From x 5 to 8 and y 0 to 2, the 3 by 2 extent asserted below.
		md.addObject(new MRectangle(new MPoint(5, 2), new MPoint(8, 0)));
		MEllipse e = new MEllipse();
		// From x 10 to 14, giving the 4 by 2 extent asserted below.
		e.setCorners(new MPoint(10, 2), new MPoint(14, 0));
		md.addObject(e);
		// Its length of 4 is checked as the x distance from the first point to the second.
		MPolyline arrow = new MPolyline(new MPoint(0, -2), new MPoint(4, -2));
		arrow.setArrow(true);
		md.addObject(arrow);

		MDocument read = readCdxDocument(toCdx(mol));
		// The objects must come back in the order they were added.
		assertEquals(List.of("MTextBox", "MRectangle", "MEllipse", "MPolyline"), classes(read));
		MTextBox rtb = (MTextBox) read.getObject(0);
		assertEquals("Hello", rtb.getText());
		assertEquals(Color.RED, rtb.getTextDocument().getSection(0).getAttributes().getForeground());
		assertEquals(3, extent(read.getObject(1))[0], EPS);
		assertEquals(2, extent(read.getObject(1))[1], EPS);
		assertEquals(4, extent(read.getObject(2))[0], EPS);
		assertEquals(2, extent(read.getObject(2))[1], EPS);
		MPolyline ra = (MPolyline) read.getObject(3);
		assertTrue(ra.isArrow());
		assertEquals(4, ra.getPoint(1).getLocation().x - ra.getPoint(0).getLocation().x, EPS);
	}

	/** A fragment 13C(-)-C=O, a bold red text "Hi" and a rectangle. */
	static final String MOL_PAGE = "<fragment id=\"2\"><n id=\"3\" p=\"0 0\" Isotope=\"13\" Charge=\"-1\"/>"
			+ "<n id=\"4\" p=\"30 0\"/><n id=\"5\" p=\"45 -26\" Element=\"8\"/><b id=\"6\" B=\"3\" E=\"4\"/>"
			+ "<b id=\"7\" B=\"4\" E=\"5\" Order=\"2\"/></fragment>"
			+ "<t id=\"8\" p=\"100 50\" BoundingBox=\"100 40 130 52\">"
			+ "<s font=\"3\" size=\"10\" color=\"4\" face=\"1\">Hi</s></t>"
			+ "<graphic id=\"9\" BoundingBox=\"0 100 60 130\" GraphicType=\"Rectangle\"/>";

	static void checkMolPage(Molecule m, MDocument md)
	{
		assertEquals(3, m.getAtomCount());
		MolAtom a0 = m.getAtom(0);
		assertEquals(6, a0.getAtno());
		assertEquals(-1, a0.getCharge());
		assertEquals(13, a0.getMassno());
		assertEquals(8, m.getAtom(2).getAtno());
		assertEquals(0, m.getAtom(2).getCharge());
		// The bond is 30 points long, and 30 * S = 1.54, one model bond length.
		assertEquals(30 * S, m.getAtom(1).getX() - a0.getX(), EPS);
		// In MOL_PAGE the oxygen's y is -26 against 0, and it is expected 26 * S above, so CDXML
		// y, which grows downward, is read flipped.
		assertEquals(26 * S, m.getAtom(2).getY() - a0.getY(), EPS);
		assertEquals(2, m.getBondCount());
		assertEquals(1, m.getBond(0).getType());
		assertEquals(2, m.getBond(1).getType());

		assertEquals(List.of("MTextBox", "MRectangle"), classes(md));
		MTextBox tb = (MTextBox) md.getObject(0);
		assertEquals("Hi", tb.getText());
		MTextDocument td = tb.getTextDocument();
		assertTrue(td.getAttrFont(td.getSection(0).getAttributes()).isBold());
		assertEquals(Color.RED, td.getSection(0).getAttributes().getForeground());
		// The rectangle's BoundingBox 0 100 60 130 is 60 by 30 points, so about 3.08 by 1.54 model
		// units.
		assertEquals(60 * S, extent(md.getObject(1))[0], EPS);
		assertEquals(30 * S, extent(md.getObject(1))[1], EPS);
	}

	/** Job 3: CDXML gives the molecule (readMol) and the document (readDocument). */
	@Test
	public void cdxmlToMoleculeAndDocument() throws Exception
	{
		RgMolecule mol = readCdxml(MOL_PAGE);
		MDocument md = readCdxmlDocument(MOL_PAGE);
		checkMolPage(mol.getRoot(), md);
		// readDocument puts the same three-atom structure into its main graph.
		assertEquals(3, ((RgMolecule) md.getMainMoleculeGraph()).getRoot().getAtomCount());
		// readMol also hangs the text box and the rectangle on the molecule's own document, which
		// is what lets Job 4 export them through mol alone.
		assertEquals(2, mol.getDocument().getObjectCount());
	}

	/** Job 4: a molecule with its document exports to CDX that reads back the same. */
	@Test
	public void moleculeAndDocumentToCdx() throws Exception
	{
		RgMolecule mol = readCdxml(MOL_PAGE);
		// mol carries its document, so exporting it and reading the CDX back as a document must
		// give the same structure and objects.
		MDocument md = readCdxDocument(toCdx(mol));
		checkMolPage(((RgMolecule) md.getMainMoleculeGraph()).getRoot(), md);
	}

	/** Reactant C-O, product C=O, arrow 60 to 120, atom maps C-C and O-O. */
	static final String RXN_PAGE = "<fragment id=\"10\"><n id=\"11\" p=\"0 0\"/><n id=\"12\" p=\"30 0\" Element=\"8\"/>"
			+ "<b id=\"13\" B=\"11\" E=\"12\"/></fragment>"
			+ "<fragment id=\"20\"><n id=\"21\" p=\"150 0\"/><n id=\"22\" p=\"180 0\" Element=\"8\"/>"
			+ "<b id=\"23\" B=\"21\" E=\"22\" Order=\"2\"/></fragment>"
			+ "<graphic id=\"30\" BoundingBox=\"120 0 60 0\" GraphicType=\"Line\" ArrowType=\"FullHead\"/>"
			+ "<scheme id=\"40\"><step id=\"41\" ReactionStepReactants=\"10\" ReactionStepProducts=\"20\""
			+ " ReactionStepArrows=\"30\" ReactionStepAtomMap=\"11 21 12 22\"/></scheme>";

	/**
	 * Requires one reactant and one product with matching atom maps and the reaction arrow in
	 * place.
	 */
	static void checkReaction(RgMolecule mol)
	{
		RxnMolecule rxn = (RxnMolecule) mol.getRoot();
		assertEquals(1, rxn.getReactantCount());
		assertEquals(1, rxn.getProductCount());
		Molecule r = rxn.getReactant(0);
		Molecule p = rxn.getProduct(0);
		assertEquals(1, r.getBond(0).getType());
		assertEquals(2, p.getBond(0).getType());
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? 6 : 8, r.getAtom(i).getAtno());
			assertEquals(i == 0 ? 6 : 8, p.getAtom(i).getAtno());
			// Each mapped pair shares a non-zero map number, and the next check keeps the C pair's
			// number apart from the O pair's.
			assertTrue(r.getAtom(i).getAtomMap() != 0);
			assertEquals(r.getAtom(i).getAtomMap(), p.getAtom(i).getAtomMap());
		}
		assertTrue(r.getAtom(0).getAtomMap() != r.getAtom(1).getAtomMap());
		DPoint3[] arrow = rxn.getReactionArrow();
		assertNotNull(arrow);
		// The box in RXN_PAGE lists x as 120 then 60, yet the arrow's second point must lie 60
		// points to the right of its first.
		assertEquals(60 * S, arrow[1].x - arrow[0].x, EPS);
		// The product carbon sits at x 150 against 0, so 150 * S, about 7.70 model units, to the
		// right.
		assertEquals(150 * S, p.getAtom(0).getX() - r.getAtom(0).getX(), EPS);
	}

	/** Job 5: a reaction reads from CDXML and goes through CDX unchanged. */
	@Test
	public void reactionBothWays() throws Exception
	{
		RgMolecule mol = readCdxml(RXN_PAGE);
		checkReaction(mol);
		checkReaction(readCdx(toCdx(mol)));
	}

	/** Records the R-logic calls the reader makes. */
	public static class RlogicSpy extends RgMolecule {
		/**
		 * Each call adds "index:value " with a trailing space, so a run of calls can be matched as
		 * one substring.
		 */
		String seen = "";

		/** Records index and flags, then stores them. */
		public void setRlogic(int index, int flags)
		{
			seen += index + ":" + flags + " ";
			super.setRlogic(index, flags);
		}

		/** Records index and range, then stores them. */
		public void setRlogicRange(int index, String range)
		{
			seen += index + ":" + range + " ";
			super.setRlogicRange(index, range);
		}
	}

	/** Root C-R1; alternative group R1 with members O and N; R-logic for R1. */
	static final String RGROUP_PAGE = "<fragment id=\"2\"><n id=\"3\" p=\"0 0\"/>"
			+ "<n id=\"4\" p=\"30 0\" NodeType=\"NamedAlternativeGroup\"><t><s font=\"3\" size=\"10\">R1</s></t></n>"
			+ "<b id=\"5\" B=\"3\" E=\"4\"/></fragment>"
			+ "<altgroup id=\"10\" BoundingBox=\"200 -50 300 50\">"
			+ "<t id=\"11\" p=\"200 -50\" BoundingBox=\"200 -60 215 -50\"><s font=\"3\" size=\"10\">R1</s></t>"
			+ "<fragment id=\"12\"><n id=\"13\" p=\"230 0\" Element=\"8\"/></fragment>"
			+ "<fragment id=\"14\"><n id=\"15\" p=\"260 0\" Element=\"7\"/></fragment></altgroup>"
			+ "<rlogic id=\"20\"><rlogicitem id=\"21\" RLogicGroup=\"R1\" RLogicOccurrence=\"1-2\" RLogicRestH=\"yes\"/>"
			+ "</rlogic>";

	/**
	 * Member atoms are summed as 7 + 8 so the test passes whatever order the two members are
	 * stored in.
	 */
	static void checkRgroup(RgMolecule mol)
	{
		Molecule root = mol.getRoot();
		assertEquals(2, root.getAtomCount());
		assertEquals(134, root.getAtom(1).getAtno());
		assertEquals(1, root.getAtom(1).getRgroup());
		assertEquals(1, mol.getRgroupCount());
		assertEquals(1, mol.getRgroupId(0));
		assertEquals(2, mol.getRgroupMemberCount(0));
		int atnos = 0;
		for (int j = 0; j < 2; j++) {
			assertEquals(1, mol.getRgroupMember(0, j).getAtomCount());
			atnos += mol.getRgroupMember(0, j).getAtom(0).getAtno();
		}
		assertEquals(7 + 8, atnos);
	}

	/** Job 6: an R-group query with R-logic reads from CDXML and its R-group goes through CDX. */
	@Test
	public void rgroupQueryBothWays() throws Exception
	{
		CDXMLImport imp = new CDXMLImport();
		imp.initMolImport(in(cdxml(RGROUP_PAGE), "cdxml"));
		RlogicSpy mol = new RlogicSpy();
		assertTrue(imp.readMol(mol));
		checkRgroup(mol);
		// Expects setRlogic(0, 1 | 1 << 31) followed by setRlogicRange(0, "1-2"). The flags value
		// is the int -2147483647, so the text sought is "0:-2147483647 0:1-2 ". The log is the
		// failure message, and it is checked only on the CDXML read.
		assertTrue(mol.seen, mol.seen.contains("0:" + (1 | 1 << 31) + " 0:1-2 "));
		checkRgroup(readCdx(toCdx(mol)));
	}

	/**
	 * SRU bracket (label n, head-to-head) over a chain, multiple group x2 over C-O, superatom OMe
	 * on a carbon, multi-attachment node over two carbons bonded to Cl.
	 */
	static final String SGROUP_PAGE = "<fragment id=\"10\"><n id=\"11\" p=\"0 0\"/><n id=\"12\" p=\"30 0\"/>"
			+ "<n id=\"13\" p=\"60 0\"/><n id=\"14\" p=\"90 0\"/><b id=\"15\" B=\"11\" E=\"12\"/>"
			+ "<b id=\"16\" B=\"12\" E=\"13\"/><b id=\"17\" B=\"13\" E=\"14\"/></fragment>"
			+ bracket(18, 15, 0, "RoundPair") + bracket(19, 75, 0, "RoundPair")
			+ "<bracketedgroup id=\"20\" BracketUsage=\"SRU\" PolymerRepeatPattern=\"HeadToHead\" SRULabel=\"n\""
			+ " BracketedObjectIDs=\"12 13\">" + attach(21, 18) + attach(22, 19) + "</bracketedgroup>"
			+ "<fragment id=\"30\"><n id=\"31\" p=\"0 100\"/><n id=\"32\" p=\"30 100\" Element=\"8\"/>"
			+ "<b id=\"33\" B=\"31\" E=\"32\"/></fragment>"
			+ bracket(34, -10, 100, "SquarePair") + bracket(35, 40, 100, "SquarePair")
			+ "<bracketedgroup id=\"36\" BracketUsage=\"MultipleGroup\" RepeatCount=\"2\" BracketedObjectIDs=\"31 32\">"
			+ attach(37, 34) + attach(38, 35) + "</bracketedgroup>"
			+ "<fragment id=\"40\"><n id=\"41\" p=\"0 200\"/><n id=\"42\" p=\"30 200\" NodeType=\"Fragment\">"
			+ "<fragment id=\"43\"><n id=\"44\" p=\"30 200\" Element=\"8\"/><n id=\"45\" p=\"60 200\"/>"
			+ "<n id=\"46\" p=\"0 200\" NodeType=\"ExternalConnectionPoint\"/><b id=\"47\" B=\"44\" E=\"45\"/>"
			+ "<b id=\"48\" B=\"46\" E=\"44\"/></fragment><t p=\"30 200\"><s font=\"3\" size=\"10\">OMe</s></t></n>"
			+ "<b id=\"49\" B=\"41\" E=\"42\"/></fragment>"
			+ "<fragment id=\"50\"><n id=\"51\" p=\"0 300\"/><n id=\"52\" p=\"30 300\"/>"
			+ "<n id=\"53\" p=\"15 320\" NodeType=\"MultiAttachment\" Attachments=\"51 52\"/>"
			+ "<n id=\"54\" p=\"15 350\" Element=\"17\"/><b id=\"55\" B=\"51\" E=\"52\"/><b id=\"56\" B=\"53\" E=\"54\"/>"
			+ "</fragment>";

	/**
	 * A bracket of zero width and 20 points high centred on (x, y); bracket(18, 15, 0, ...) gives
	 * BoundingBox "15 -10 15 10".
	 */
	static String bracket(int id, int x, int y, String type)
	{
		return "<graphic id=\"" + id + "\" BoundingBox=\"" + x + " " + (y - 10) + " " + x + " " + (y + 10)
				+ "\" GraphicType=\"Bracket\" BracketType=\"" + type + "\"/>";
	}

	/**
	 * Ties a bracketed group to one bracket graphic by its id.
	 */
	static String attach(int id, int graphic)
	{
		return "<bracketattachment id=\"" + id + "\" GraphicID=\"" + graphic + "\"/>";
	}

	/**
	 * Returns the one Sgroup of class c: a second match fails assertNull, and no match fails with
	 * the class name as message.
	 */
	static <T> T only(Sgroup[] sgs, Class<T> c)
	{
		T found = null;
		for (Sgroup sg : sgs) {
			if (c.isInstance(sg)) {
				assertNull(found);
				found = c.cast(sg);
			}
		}
		assertNotNull(c.getSimpleName(), found);
		return found;
	}

	static void checkSgroups(RgMolecule mol)
	{
		Sgroup[] sgs = mol.getSgroupArray();
		RepeatingUnitSgroup sru = only(sgs, RepeatingUnitSgroup.class);
		assertEquals(2, sru.getType());
		assertEquals("n", sru.getSubscript());
		assertEquals(1, sru.getConnectivity());
		assertEquals(1, sru.getBrackets().size());
		MultipleSgroup mul = only(sgs, MultipleSgroup.class);
		assertEquals(2, mul.getMultiplier());
		assertEquals(2, mul.getSgroupGraph().getAtomCount());

		SuperatomSgroup sup = only(sgs, SuperatomSgroup.class);
		assertEquals("OMe", sup.getSubscript());
		assertEquals(2, sup.getSgroupGraph().getAtomCount());
		SgroupAtom sa = sup.getSuperAtom();
		// The group is shown as one atom of number 135 whose symbol is the node's label text.
		assertEquals(135, sa.getAtno());
		assertEquals("OMe", sa.getSymbol());
		assertSame(sup, sa.getSgroup());
		assertEquals(1, sa.getBondCount());
		assertEquals(6, sa.getBond(0).getOtherAtom(sa).getAtno());
		// The root must hold the superatom and not the group's inner atoms, so the group comes
		// back contracted.
		List<MolAtom> shown = new ArrayList<MolAtom>();
		for (int i = 0; i < mol.getRoot().getAtomCount(); i++) {
			shown.add(mol.getRoot().getAtom(i));
		}
		assertTrue(shown.contains(sa));
		assertFalse(shown.contains(sup.getSgroupGraph().getAtom(0)));

		MulticenterSgroup mc = only(sgs, MulticenterSgroup.class);
		assertEquals(2, mc.getAtomCount());
		MolAtom c = mc.getCentralAtom();
		// The multi-attachment node becomes a central atom of number 137 whose one bond goes to
		// the chlorine.
		assertEquals(137, c.getAtno());
		assertEquals(1, c.getBondCount());
		assertEquals(17, c.getBond(0).getOtherAtom(c).getAtno());
	}

	/** Job 7: SRU, multiple group, superatom and multi-attachment read from CDXML and go through CDX. */
	@Test
	public void sgroupsBothWays() throws Exception
	{
		RgMolecule mol = readCdxml(SGROUP_PAGE);
		checkSgroups(mol);
		checkSgroups(readCdx(toCdx(mol)));
	}

	/** Job 8: a CDX stream is one record that CDXImport reads; there is no second record. */
	@Test
	public void cdxRecord() throws Exception
	{
		// The whole exported stream is given to the record reader.
		CDXRecordReader rr = new CDXRecordReader(new ByteArrayInputStream(toCdx(ion())), null);
		MRecord r = rr.nextRecord();
		assertNotNull(r);
		CDXImport imp = new CDXImport();
		imp.initMolImport(r, "name");
		Molecule mol = imp.createMol();
		assertTrue(imp.readMol(mol));
		checkIon(((RgMolecule) mol).getRoot());
		// After the first record nothing is left, so a CDX stream holds exactly one record.
		assertNull(rr.nextRecord());
	}
}
