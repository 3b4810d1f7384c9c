package beldetia.marvin.io.formats.cdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.util.ConversionUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the CDX jobs rest on: format errors, the binary integer join, and the two reader
 * faults of issue 7.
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

	/** Issue 7: a three-centre bond gets the type of a dative bond. */
	@Test
	public void threeCenterBondIsDative() throws Exception
	{
		Molecule m = CDXJobsTest.readCdxml("<fragment id=\"2\"><n id=\"3\" p=\"0 0\"/><n id=\"4\" p=\"30 0\"/>"
				+ "<n id=\"5\" p=\"60 0\"/><b id=\"6\" B=\"3\" E=\"4\" Order=\"dative\"/>"
				+ "<b id=\"7\" B=\"4\" E=\"5\" Order=\"threecenter\"/></fragment>").getRoot();
		assertEquals(9, m.getBond(0).getType());
		assertEquals(9, m.getBond(1).getType());
	}

	/** Issue 7: an arc graphic reaches the document; so does a plain line, once. */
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
}
