package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;

/**
 * A box of styled text, given by its four corners (as in MRectangle). The attribute "text" holds
 * the markup of the text (see MTextDocument), "halign" the justification and "autoSize" whether
 * the box is sized to fit its text.
 */
public class MTextBox extends MRectangle {

	/**
	 * Starts as the document of empty markup, so getText gives "" and getCurrentTextAttributes
	 * gives null until "text" is set.
	 */
	private MTextDocument document = new MTextDocument("");
	private int cursor;

	/**
	 * An empty text box whose corners all lie at the origin.
	 */
	public MTextBox()
	{
	}

	/**
	 * The styled text.
	 */
	public MTextDocument getTextDocument()
	{
		return document;
	}

	/**
	 * The plain text.
	 */
	public String getText()
	{
		return document.getPlainText();
	}

	/**
	 * Moves the text cursor to the character at pos; select is not used.
	 */
	public void setCursorPos(int pos, boolean select)
	{
		// The position is not bounded here. Past the end of the text it gives the last run's
		// style; before the first run it gives null.
		cursor = pos;
	}

	/**
	 * The style of the character at the cursor, or null when there is no text; the mask is not
	 * used: all attributes are given.
	 */
	public MTextAttributes getCurrentTextAttributes(int mask)
	{
		return document.getAttributesAt(cursor);
	}

	/**
	 * Sets whether the box is sized to fit its text (attribute autoSize).
	 */
	public void setAutoSize(boolean b)
	{
		setAttribute("autoSize", Boolean.toString(b));
	}

	/**
	 * Stores a string attribute; setting "text" also replaces the styled text with the one the
	 * markup describes.
	 */
	public void setAttribute(String key, String value)
	{
		// The superclass keeps the markup string. Every "text" set then rebuilds the document from
		// scratch, dropping the old runs.
		super.setAttribute(key, value);
		if (key.equals("text")) {
			document = new MTextDocument(value);
		}
	}

	/**
	 * Applies t to the corners in place; options and o are not used.
	 */
	public void transform(CTransform3D t, int options, Object o)
	{
		// Only the corners move. The styled text and the attributes stay as they are.
		for (MPoint p : getPoints()) {
			t.transform(p.getLocation());
		}
	}
}
