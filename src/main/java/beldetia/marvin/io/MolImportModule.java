package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base of the modules that read a file format into molecules and documents. A caller hands the
 * input over with initMolImport, creates the target with createMol and fills it with readMol.
 */
public abstract class MolImportModule {

	/**
	 * Takes the stream the structures are read from.
	 */
	public abstract void initMolImport(MolInputStream is) throws IOException;

	/**
	 * Reads the next structure into mol; returns true if something was read.
	 */
	public abstract boolean readMol(Molecule mol) throws IOException;

	/**
	 * Creates an empty molecule of the kind this module reads into.
	 */
	public abstract Molecule createMol();

	/**
	 * Reads the whole input, structures and graphics, into md and returns it.
	 */
	public abstract MDocument readDocument(MDocument md) throws IOException;
}
