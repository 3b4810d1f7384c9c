package beldetia.struc.graphics;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * The style of a run of text: font family, size, bold, italic, sub- or superscript level and
 * colour.
 */
public class MTextAttributes {

	/**
	 * The keys isOptions accepts; scale and dy are included, so text starting with them counts as
	 * options even though the constructor ignores them.
	 */
	private static final List<String> KEYS = List.of("subL", "scale", "dy", "bold", "nobold", "italic",
			"noitalic", "font", "size", "fg");

	private String family = "SansSerif";
	private double size = 10;
	private boolean bold;
	/**
	 * Starts at 0, the normal level.
	 */
	private boolean italic;
	private int subLevel;
	private Color foreground;

	/**
	 * The default style: plain SansSerif 10, normal level, default colour.
	 */
	MTextAttributes()
	{
	}

	/**
	 * The style base changed by the comma-separated options opts: subL=-1|0|1, bold, nobold,
	 * italic, noitalic, font=family, size=points, fg=#rrggbb. Other options, such as scale and dy
	 * (how a sub level is drawn), are ignored.
	 */
	MTextAttributes(MTextAttributes base, String opts)
	{
		// Start from base; the options then apply in order, so the later one wins, e.g.
		// "bold,nobold" gives plain.
		family = base.family;
		size = base.size;
		bold = base.bold;
		italic = base.italic;
		subLevel = base.subLevel;
		foreground = base.foreground;
		// An empty opts gives one empty option, which matches no key and changes nothing.
		for (String opt : opts.split(",")) {
			int eq = opt.indexOf('=');
			// Without '=', eq is -1 and value is the whole option, so subL, size or fg without a
			// value throws NumberFormatException.
			String value = opt.substring(eq + 1);
			switch (eq < 0 ? opt : opt.substring(0, eq)) {
				case "subL": subLevel = Integer.parseInt(value); break;
				case "bold": bold = true; break;
				case "nobold": bold = false; break;
				case "italic": italic = true; break;
				case "noitalic": italic = false; break;
				case "font": family = value; break;
				case "size": size = Double.parseDouble(value); break;
				case "fg": foreground = Color.decode(value); break;
				default: break;
			}
		}
	}

	/**
	 * Whether opts starts with one of the options above, so that "{opts}" is a style change and
	 * not text such as "{1,2}".
	 */
	static boolean isOptions(String opts)
	{
		// Only the first option is checked: "1,2" gives "1", which is no key, while "size=12,bold"
		// gives "size".
		return KEYS.contains(opts.split("[,=]", 2)[0]);
	}

	/**
	 * The font of this style.
	 */
	MFont getFont()
	{
		// A new MFont on each call; since MFont compares by value, equal styles give equal fonts.
		return new MFont(family, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
	}

	/**
	 * The text colour, or null for the default (black).
	 */
	public Color getForeground()
	{
		return foreground;
	}

	/**
	 * 1 superscript, -1 subscript, 0 normal.
	 */
	public int getSubLevel()
	{
		return subLevel;
	}
}
