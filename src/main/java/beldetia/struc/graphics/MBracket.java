package beldetia.struc.graphics;

import beldetia.struc.MObject;

/**
 * A pair of brackets around a group, given by the 4 end points of the two brackets.
 */
public class MBracket extends MObject {

	/**
	 * Starts at 0, round.
	 */
	private int type;

	/**
	 * A bracket pair without points, of round type.
	 */
	public MBracket()
	{
	}

	/**
	 * The bracket shape: 0 round, 1 square, 2 curly.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the bracket shape (values as in getType).
	 */
	public void setType(int type)
	{
		this.type = type;
	}
}
