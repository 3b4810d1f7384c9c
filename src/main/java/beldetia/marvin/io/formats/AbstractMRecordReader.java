package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the readers that split an input into records, one structure each, without importing
 * them.
 */
public abstract class AbstractMRecordReader {

	private final MolInputStream mis;

	/**
	 * Reads the records from in; opts are the reader's options (may be null).
	 */
	public AbstractMRecordReader(InputStream in, String opts) throws IOException
	{
		// Subclasses have to read through getMolInputStream, not the raw stream, or getFilePointer
		// does not advance.
		mis = new MolInputStream(in, null, null, null);
	}

	/**
	 * The next record, or null when there is none.
	 */
	public abstract MRecord nextRecord() throws MRecordParseException, IOException;

	/**
	 * Passes over the next record; null when there is none.
	 */
	public abstract MRecord skipRecord() throws MRecordParseException, IOException;

	/**
	 * The stream the records are read from.
	 */
	protected MolInputStream getMolInputStream()
	{
		return mis;
	}

	/**
	 * The number of input bytes read so far.
	 */
	protected long getFilePointer()
	{
		// Only bytes read through the wrapper count, so taking this before and after a record
		// gives its start and end.
		return mis.getFilePointer();
	}
}
