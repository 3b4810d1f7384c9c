package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when the input is not in the expected file format or ends too early.
 */
public class MolFormatException extends IOException {

	/**
	 * Being an IOException, it passes through every reader method declared to throw IOException.
	 */
	public MolFormatException(String message)
	{
		super(message);
	}

	public MolFormatException(Throwable cause)
	{
		super(cause);
	}
}
