package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data group (type 10): data attached to atoms; it has no brackets to export.
 */
public class DataSgroup extends Sgroup {

	/**
	 * An empty data group in parent.
	 */
	public DataSgroup(Molecule parent)
	{
		// The constructor passes type 10. The class adds nothing else.
		super(parent, 10);
	}
}
