package beldetia.license;

/**
 * Standard Base64 (RFC 4648) for carrying binary data as text.
 */
public class Base64 {

	private Base64()
	{
	}

	public static char[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Decodes data written by encode.
	 */
	public static byte[] decode(String data)
	{
		// Throws IllegalArgumentException on characters outside the alphabet, line breaks
		// included.
		return java.util.Base64.getDecoder().decode(data);
	}
}
