package beldetia.util;

/**
 * Conversions of little-endian binary data.
 */
public class ConversionUtil {

	private ConversionUtil()
	{
	}

	/**
	 * Joins buf[0..length-1] as a little-endian integer; see joinToInt(byte[], int, int).
	 */
	public static int joinToInt(byte[] buf, int length)
	{
		return joinToInt(buf, 0, length);
	}

	/**
	 * Joins buf[from..to-1] as a little-endian integer: up to 3 bytes give an unsigned value, 4
	 * bytes a signed one (two's complement); 0 when to <= from.
	 */
	public static int joinToInt(byte[] buf, int from, int to)
	{
		int v = 0;
		// Runs from the last byte down, so buf[from] ends in the low byte: {0xfe, 0xff} gives
		// 0xfffe.
		for (int i = to - 1; i >= from; i--) {
			// The mask stops negative bytes from sign-extending. Only a fourth byte, shifted to
			// bits 24–31, can make the result negative. Past 4 bytes, the bytes from buf[from+4]
			// up are shifted out.
			v = (v << 8) | (buf[i] & 0xff);
		}
		return v;
	}
}
