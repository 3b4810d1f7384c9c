package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Base of the modules that write a molecule, with its document, in a file format.
 */
public abstract class MolExportModule {

	/**
	 * Converts mol to the module's format; the result is the file's content.
	 */
	public abstract Object convert(Molecule mol) throws MolExportException;
}
