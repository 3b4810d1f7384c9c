package beldetia.struc.graphics;

import java.util.ArrayList;

/**
 * Styled text: the plain text and its style runs (sections). It is read from markup in which
 * each run is "{options}text" (options as in MTextAttributes); the options carry over from run to
 * run until changed, and text before the first "{" has the default style. A "{" that does not
 * start with a known option is text.
 */
public class MTextDocument {

	private final String plainText;
	private final ArrayList<Section> sections = new ArrayList<Section>();

	/**
	 * A run of text in one style.
	 */
	public static class Section {

		private final int position;
		private final MTextAttributes attributes;

		Section(int position, MTextAttributes attributes)
		{
			this.position = position;
			this.attributes = attributes;
		}

		/**
		 * The index of the run's first character in the plain text.
		 */
		public int getPosition()
		{
			return position;
		}

		/**
		 * The run's style.
		 */
		public MTextAttributes getAttributes()
		{
			return attributes;
		}
	}

	/**
	 * The document of the markup; empty runs give no section.
	 */
	MTextDocument(String markup)
	{
		StringBuilder text = new StringBuilder();
		MTextAttributes a = new MTextAttributes();
		int i = 0;
		while (i < markup.length()) {
			// Only a "{" with a "}" somewhere after it can open options. Otherwise close is -1 and
			// the "{" is text.
			int close = markup.charAt(i) == '{' ? markup.indexOf('}', i) : -1;
			// The next search starts past this character. A "{" taken as text is then not found
			// again as its own run start, which would loop forever.
			int from = i + 1;
			if (close >= 0 && MTextAttributes.isOptions(markup.substring(i + 1, close))) {
				// Built from the previous attributes, so options not named here carry over to this
				// run.
				a = new MTextAttributes(a, markup.substring(i + 1, close));
				// The run's text starts just after the "}".
				from = i = close + 1;
			}
			int next = markup.indexOf('{', from);
			if (next < 0) {
				next = markup.length();
			}
			// Options followed at once by another "{" or by the end give next == i: no text, so no
			// section.
			if (next > i) {
				// A section's position is the length of the plain text so far. If O is a known
				// option, "x{O}yz" gives "xyz" with sections at 0 (default style) and 1. A "{"
				// taken as text also starts a new section, in the same style.
				sections.add(new Section(text.length(), a));
				text.append(markup, i, next);
			}
			i = next;
		}
		plainText = text.toString();
	}

	/**
	 * The style of the character at pos, or null if pos is before the text.
	 */
	MTextAttributes getAttributesAt(int pos)
	{
		MTextAttributes a = null;
		for (Section s : sections) {
			// Sections are in ascending order, so the last one at or before pos wins. Any pos past
			// the end gets the last run.
			if (s.position <= pos) {
				a = s.attributes;
			}
		}
		return a;
	}

	/**
	 * The font of the style a, or null if a is null.
	 */
	public MFont getAttrFont(MTextAttributes a)
	{
		return a == null ? null : a.getFont();
	}

	/**
	 * The number of style runs.
	 */
	public int getSectionCount()
	{
		return sections.size();
	}

	/**
	 * The i-th style run, in text order.
	 */
	public Section getSection(int i)
	{
		return sections.get(i);
	}

	/**
	 * The text without markup; lines end with "\n".
	 */
	public String getPlainText()
	{
		return plainText;
	}
}
