package beldetia.marvin.io.formats.cdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.util.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the CDX jobs rest on: format and I/O errors, the binary integer join, reader faults
 * once seen, exports once wrong, and what must survive a trip through CDX (text runs, bond stereo,
 * depth, R atoms).
 */
public class CDXFormatTest {

	static void assertFormatError(byte[] data)
	{
		CDXImport imp = new CDXImport();
		assertThrows(MolFormatException.class, () -> {
			imp.initMolImport(CDXJobsTest.in(data, "cdx"));
			imp.readMol(imp.createMol());
		});
	}

	/** Good CDX data behind a header other than "VjCD0100" is a format error. */
	@Test
	public void wrongHeader() throws Exception
	{
		byte[] cdx = CDXJobsTest.toCdx(CDXJobsTest.ion());
		System.arraycopy("VjCX0100".getBytes(StandardCharsets.US_ASCII), 0, cdx, 0, 8);
		assertFormatError(cdx);
	}

	/** CDX cut off inside a property (the colour table after header, box and bond length) is a format error. */
	@Test
	public void truncatedCdx() throws Exception
	{
		byte[] cdx = CDXJobsTest.toCdx(CDXJobsTest.ion());
		assertFormatError(Arrays.copyOf(cdx, 28 + 20 + 8 + 4 + 2));
	}

	/** An I/O error of the stream while CDX is read is thrown, not taken as a whole file. */
	@Test
	public void ioErrorIsThrown() throws Exception
	{
		byte[] cdx = CDXJobsTest.toCdx(CDXJobsTest.ion());
		InputStream failing = new InputStream() {
			int n;

			public int read() throws IOException
			{
				if (n == cdx.length - 20) {
					throw new IOException("device lost");
				}
				return cdx[n++] & 0xff;
			}
		};
		CDXImport imp = new CDXImport();
		imp.initMolImport(new MolInputStream(failing, "cdx", null, "test"));
		assertThrows(IOException.class, () -> imp.readMol(imp.createMol()));
	}

	/** Writes v as a little-endian integer of the given number of bytes. */
	static void le(ByteArrayOutputStream out, int bytes, int v)
	{
		for (int i = 0; i < bytes; i++) {
			out.write(v >> 8 * i);
		}
	}

	/** A CDX arc of -90.0 degrees (stored unsigned) turns clockwise from its rim point. */
	@Test
	public void cdxArcNegativeAngle() throws Exception
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		c.write("VjCD0100".getBytes(StandardCharsets.US_ASCII));
		le(c, 4, 0x01020304);
		c.write(new byte[16]);
		le(c, 2, 0x8001); // page
		le(c, 4, 1);
		le(c, 2, 0x8007); // graphic
		le(c, 4, 2);
		le(c, 2, 0x0204); // box top, left, bottom, right: rim (100, 100), centre (120, 100)
		le(c, 2, 16);
		for (int v : new int[] {100, 100, 100, 120}) {
			le(c, 4, v << 16);
		}
		le(c, 2, 0x0A00); // graphic type: arc
		le(c, 2, 2);
		le(c, 2, 2);
		le(c, 2, 0x0A21); // angular size in tenths of degrees
		le(c, 2, 2);
		le(c, 2, 65536 - 900);
		le(c, 6, 0); // ends of graphic, page and document
		DPoint3 begin = CDXJobsTest.readCdxDocument(c.toByteArray()).getObject(0).getPoint(0).getLocation();
		assertEquals(120 * CDXJobsTest.S, begin.x, CDXJobsTest.EPS);
		assertEquals(-80 * CDXJobsTest.S, begin.y, CDXJobsTest.EPS);
	}

	/** A rotated rectangle on a table's page lies on that page. */
	@Test
	public void rotatedRectangleInTablePage() throws Exception
	{
		MDocument md = CDXJobsTest.readCdxmlDocument("<table id=\"3\"><page id=\"4\" BoundsInParent=\"0 100 200 300\">"
				+ "<graphic id=\"5\" BoundingBox=\"0 0 40 20\" GraphicType=\"Rectangle\" MajorAxisEnd3D=\"40 10 0\""
				+ " MinorAxisEnd3D=\"20 20 0\"/></page></table>");
		MRectangle r = (MRectangle) md.getObject(1);
		assertEquals(-120 * CDXJobsTest.S, r.getPoint(0).getLocation().y, CDXJobsTest.EPS);
		assertEquals(-100 * CDXJobsTest.S, r.getPoint(2).getLocation().y, CDXJobsTest.EPS);
	}

	/** Little-endian join: 4 bytes signed, 1 and 2 bytes unsigned, no bytes 0. */
	@Test
	public void joinToInt()
	{
		byte[] b = {(byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		assertEquals(-2, ConversionUtil.joinToInt(b, 4));
		assertEquals(0xfe, ConversionUtil.joinToInt(b, 1));
		assertEquals(0xfffe, ConversionUtil.joinToInt(b, 2));
		assertEquals(0xffff, ConversionUtil.joinToInt(b, 2, 4));
		assertEquals(0x1e0000, ConversionUtil.joinToInt(new byte[] {0, 0, 0x1e, 0}, 4));
		assertEquals(0, ConversionUtil.joinToInt(b, 0));
		assertEquals(0, ConversionUtil.joinToInt(b, -1));
	}

	/** A three-centre bond gets the type of a dative bond. */
	@Test
	public void threeCenterBondIsDative() throws Exception
	{
		Molecule m = CDXJobsTest.readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"0 0\"/><n id=\"4\" p=\"30 0\"/>"
				+ "<n id=\"5\" p=\"60 0\"/><b id=\"6\" B=\"3\" E=\"4\" Order=\"dative\"/>"
				+ "<b id=\"7\" B=\"4\" E=\"5\" Order=\"threecenter\"/></fragment>").getRoot();
		assertEquals(9, m.getBond(0).getType());
		assertEquals(9, m.getBond(1).getType());
	}

	/** An arc graphic reaches the document; so does a plain line, once. */
	@Test
	public void arcAndLineReachDocument() throws Exception
	{
		MDocument md = CDXJobsTest.readCdxmlDocument(
				"<graphic id=\"2\" BoundingBox=\"100 100 120 100\" GraphicType=\"Arc\" AngularSize=\"90\"/>"
				+ "<graphic id=\"3\" BoundingBox=\"0 0 50 0\" GraphicType=\"Line\"/>");
		assertEquals(2, md.getObjectCount());
		assertTrue(md.getObject(0) instanceof MPolyline);
		assertTrue(md.getObject(1) instanceof MPolyline);
	}

	/** A superscript run followed by a subscript one, and a bold run after a line break, survive CDX. */
	@Test
	public void captionRunsSurviveCdx() throws Exception
	{
		String page = "<t id=\"2\" p=\"0 0\" BoundingBox=\"0 -10 40 2\"><s font=\"3\" size=\"10\" face=\"64\">2</s>"
				+ "<s font=\"3\" size=\"10\" face=\"32\">3</s><s font=\"3\" size=\"10\">a\nb</s>"
				+ "<s font=\"3\" size=\"10\" face=\"1\">c</s></t>";
		MDocument md = CDXJobsTest.readCdxmlDocument(page);
		for (MDocument d : new MDocument[] {md, CDXJobsTest.readCdxDocument(CDXJobsTest.toCdx((Molecule) md.getMainMoleculeGraph()))}) {
			MTextBox tb = (MTextBox) d.getObject(0);
			MTextDocument td = tb.getTextDocument();
			assertEquals(4, td.getSectionCount());
			assertEquals(1, td.getSection(0).getAttributes().getSubLevel());
			assertEquals(-1, td.getSection(1).getAttributes().getSubLevel());
			assertEquals('c', tb.getText().charAt(td.getSection(3).getPosition()));
			assertTrue(td.getAttrFont(td.getSection(3).getAttributes()).isBold());
		}
	}

	/** E and Z double bonds and 3D coordinates survive CDX. */
	@Test
	public void bondStereoAndDepthSurviveCdx() throws Exception
	{
		RgMolecule mol = CDXJobsTest.readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"0 0\"/>"
				+ "<n id=\"4\" p=\"30 0\" xyz=\"30 0 15\"/><n id=\"5\" p=\"60 0\"/><n id=\"6\" p=\"90 0\"/>"
				+ "<b id=\"7\" B=\"3\" E=\"4\" Order=\"2\" BS=\"E\"/><b id=\"8\" B=\"4\" E=\"5\"/>"
				+ "<b id=\"9\" B=\"5\" E=\"6\" Order=\"2\" BS=\"Z\"/></fragment>");
		for (RgMolecule m : new RgMolecule[] {mol, CDXJobsTest.readCdx(CDXJobsTest.toCdx(mol))}) {
			Molecule root = m.getRoot();
			assertEquals(128, root.getBond(0).getFlags() & 0x1c0);
			assertEquals(64, root.getBond(2).getFlags() & 0x1c0);
			assertEquals(15 * CDXJobsTest.S, root.getAtom(1).getZ(), CDXJobsTest.EPS);
		}
	}

	/** An R atom between two atoms, drawn without a bond ordering, exports and reads back. */
	@Test
	public void rAtomWithTwoLigandsSurvivesCdx() throws Exception
	{
		RgMolecule mol = CDXJobsTest.readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"0 0\"/>"
				+ "<n id=\"4\" p=\"30 0\" NodeType=\"GenericNickname\" GenericNickname=\"R\"/><n id=\"5\" p=\"60 0\"/>"
				+ "<b id=\"6\" B=\"3\" E=\"4\"/><b id=\"7\" B=\"4\" E=\"5\"/></fragment>");
		MolAtom r = CDXJobsTest.readCdx(CDXJobsTest.toCdx(mol)).getRoot().getAtom(1);
		assertEquals(134, r.getAtno());
		assertEquals(2, r.getLigands().length);
	}

	/** CDXML with no colour table reads with the two fixed colours. */
	@Test
	public void cdxmlWithoutColorTable() throws Exception
	{
		CDXMLImport imp = new CDXMLImport();
		imp.initMolImport(CDXJobsTest.in(("<CDXML BondLength=\"30\"><page><fragment><n id=\"1\" p=\"0 0\" Element=\"7\"/>"
				+ "<n id=\"2\" p=\"30 0\"/><b B=\"1\" E=\"2\"/></fragment></page></CDXML>").getBytes(StandardCharsets.UTF_8), "cdxml"));
		Molecule mol = imp.createMol();
		assertTrue(imp.readMol(mol));
		assertEquals(2, mol.getAtomCount());
		assertEquals(1, mol.getBondCount());
	}

	/** A CDXML TLC plate keeps its corners, solvent front and hidden lane. */
	@Test
	public void cdxmlTlcPlate() throws Exception
	{
		String spot = "<tlcspot Rf=\"0.5\" Width=\"10\" Height=\"6\" Tail=\"0\" CurveType=\"0\"/>";
		MDocument md = CDXJobsTest.readCdxmlDocument("<tlcplate id=\"10\" TopLeft=\"0 0\" TopRight=\"120 0\""
				+ " BottomRight=\"120 300\" BottomLeft=\"0 300\" SolventFrontFraction=\"0.2\" ShowOrigin=\"no\">"
				+ "<tlclane>" + spot + "</tlclane><tlclane Visible=\"no\">" + spot + "</tlclane></tlcplate>");
		double[][] corners = {{0, 0}, {120, 0}, {120, -300}, {0, -300}};
		MRectangle border = (MRectangle) md.getObject(0);
		for (int i = 0; i < 4; i++) {
			assertEquals(corners[i][0] * CDXJobsTest.S, border.getPoint(i).getLocation().x, CDXJobsTest.EPS);
			assertEquals(corners[i][1] * CDXJobsTest.S, border.getPoint(i).getLocation().y, CDXJobsTest.EPS);
		}
		DPoint3 front = md.getObject(11).getPoint(1).getLocation();
		assertEquals(120 * CDXJobsTest.S, front.x, CDXJobsTest.EPS);
		assertEquals(-60 * CDXJobsTest.S, front.y, CDXJobsTest.EPS);
		// border, 11 dashes of the solvent front, then the first lane's mark and spot only
		assertEquals(14, md.getObjectCount());
		assertEquals(40 * CDXJobsTest.S, md.getObject(12).getPoint(0).getLocation().x, CDXJobsTest.EPS);
	}

	/** A fragment beside a line with no arrow type reads as a plain structure and the line. */
	@Test
	public void plainLineMakesNoReaction() throws Exception
	{
		RgMolecule mol = CDXJobsTest.readCdxml("<fragment id=\"10\"><n id=\"11\" p=\"0 0\"/></fragment>"
				+ "<graphic id=\"20\" BoundingBox=\"150 0 80 0\" GraphicType=\"Line\"/>");
		assertFalse(mol.getRoot() instanceof RxnMolecule);
		assertEquals(1, mol.getDocument().getObjectCount());
	}

	/** The Abs label of an absolute-stereo molecule is a CDX text with its style-run count. */
	@Test
	public void absStereoLabelHasStyleRunCount() throws Exception
	{
		Molecule m = CDXJobsTest.ion();
		m.setAbsStereo(true);
		String cdx = new String(CDXJobsTest.toCdx(m), StandardCharsets.ISO_8859_1);
		assertTrue(cdx.contains("\u0000\u0007\u0005\u0000\u0000\u0000Abs"));
	}

	/** One arrow and no reaction scheme writes as the plain structure with its arrow line. */
	@Test
	public void reactionWithoutArrowExportsPlain() throws Exception
	{
		RgMolecule mol = CDXJobsTest.readCdxml("<fragment id=\"10\"><n id=\"11\" p=\"0 0\"/><n id=\"12\" p=\"30 0\"/>"
				+ "<b id=\"13\" B=\"11\" E=\"12\"/></fragment>"
				+ "<graphic id=\"20\" BoundingBox=\"150 0 80 0\" GraphicType=\"Line\" ArrowType=\"FullHead\"/>"
				+ "<fragment id=\"30\"><n id=\"31\" p=\"200 0\" Element=\"7\"/></fragment>");
		RgMolecule back = CDXJobsTest.readCdx(CDXJobsTest.toCdx(mol));
		assertEquals(3, back.getAtomCount());
		assertEquals(1, back.getBondCount());
		assertEquals(1, back.getDocument().getObjectCount());
		assertTrue(((MPolyline) back.getDocument().getObject(0)).isArrow());
	}
}
