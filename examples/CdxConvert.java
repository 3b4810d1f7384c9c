import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXExport;
import beldetia.marvin.io.formats.cdx.CDXImport;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads IN (.cdx or .cdxml), prints its atoms and bond count, and writes it as CDX to OUT.
 * Run from the project root after building: java -cp target/classes examples/CdxConvert.java IN OUT
 */
public class CdxConvert {

	public static void main(String[] args) throws Exception
	{
		// Picks the reader by the input's extension, ignoring case; any name not ending in .cdxml
		// is read as binary CDX.
		MolImportModule imp = args[0].toLowerCase().endsWith(".cdxml") ? new CDXMLImport() : new CDXImport();
		try (FileInputStream in = new FileInputStream(args[0])) {
			imp.initMolImport(new MolInputStream(in, null, null, args[0]));
			Molecule mol = imp.createMol();
			// Reads only the first structure of the input into mol.
			imp.readMol(mol);
			for (int i = 0; i < mol.getAtomCount(); i++) {
				MolAtom a = mol.getAtom(i);
				// special atoms (R, superatom, lists, ...) have codes above the element table
				String symbol = a.getAtno() <= 109 ? MolAtom.symbolOf(a.getAtno()) : "#" + a.getAtno();
				System.out.println(symbol + " " + a.getX() + " " + a.getY());
			}
			System.out.println(mol.getBondCount() + " bonds");
			// The cast needs convert to return the CDX bytes; the output file is created or
			// overwritten.
			Files.write(Path.of(args[1]), (byte[])new CDXExport().convert(mol));
		}
	}
}
