/*
 * Wraps a whole binary stream as one record: the first call reads every byte, Base64-encodes them
 * and returns the encoded text as the record, and later calls return null.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CDXRecordReader extends AbstractMRecordReader {

	public CDXRecordReader(InputStream istr, String opts) throws IOException
	{
		super(istr, opts);
	}

	public MRecord nextRecord() throws MRecordParseException, IOException
	{
		long startpos = getFilePointer();
		// Only a reader still at offset 0 produces a record, so a stream yields at most one
		// record.
		if (startpos != 0) {
			return null;
		}
		int lineno = 0;

		ArrayList<Byte> al = new ArrayList<Byte>();
		byte buf[] = new byte[1];
		int end = 0;
		// read returns -1 at end of stream; a zero-byte read adds nothing and the loop tries
		// again.
		while (end > -1) {
			end = getMolInputStream().read(buf, 0, 1);
			if (end > 0) {
				al.add(buf[0]);
			}
		}

		byte rawData[] = new byte[al.size()];
		for (int i = 0; i < rawData.length; i++) {
			rawData[i] = al.get(i);
		}

		long endpos = getFilePointer();
		int map[] = new int[1];
		map[0] = 0;

		char base64Data[] = Base64.encode(rawData);
		return new MRecord(startpos, endpos, lineno, new String(base64Data), null, map);
	}

	public MRecord skipRecord() throws MRecordParseException, IOException
	{
		return nextRecord();
	}
}
