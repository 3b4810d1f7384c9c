package beldetia.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream that import modules read a structure file from. It counts the bytes read, so
 * a module can tell where in the file a structure starts and ends.
 */
public class MolInputStream extends InputStream {

	private final InputStream in;
	private long filePointer;

	/**
	 * Reads from in. The format, encoding and file name (any may be null) describe the data; the
	 * bytes pass through unchanged.
	 */
	public MolInputStream(InputStream in, String format, String encoding, String fileName)
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		int b = in.read();
		// The end-of-data result -1 is not counted.
		if (b >= 0) {
			filePointer++;
		}
		return b;
	}

	/**
	 * Reads up to len bytes, fewer only at the end of the data; -1 when no byte is left.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		// readNBytes blocks until len bytes have come or the data ends, so a short count means the
		// data is exhausted.
		int n = in.readNBytes(b, off, len);
		// A zero len returns 0, not -1, as InputStream requires.
		if (n == 0 && len > 0) {
			return -1;
		}
		filePointer += n;
		return n;
	}

	/**
	 * The number of bytes read so far.
	 */
	public long getFilePointer()
	{
		return filePointer;
	}

	public void close() throws IOException
	{
		in.close();
	}
}
