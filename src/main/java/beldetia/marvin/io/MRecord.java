package beldetia.marvin.io;

/**
 * One record of an input file: the text of a structure and where it stands in the input.
 */
public class MRecord {

	/**
	 * Both fields are final, so a record never changes after it is built.
	 */
	private final String molString;
	private final String format;

	/**
	 * The record covers the input bytes from startPos to endPos and starts at line lineNo; format
	 * names the record's format (null when the reader leaves it to the importer), lineMap holds the
	 * offsets of the record's lines.
	 */
	public MRecord(long startPos, long endPos, int lineNo, String molString, String format, int[] lineMap)
	{
		this.molString = molString;
		this.format = format;
	}

	/**
	 * The record's text.
	 */
	public String getMolString()
	{
		return molString;
	}

	/**
	 * The record's format, or null.
	 */
	public String getFormat()
	{
		return format;
	}

	/**
	 * The character encoding of the record's text; a record is read as bytes, so it has none
	 * (null) and the importer decides.
	 */
	public String getEncoding()
	{
		// Null for every record, whatever the constructor received.
		return null;
	}
}
