package beldetia.struc.graphics;

import java.awt.Font;
import java.util.Objects;

/**
 * A font: family, style and size. Fonts with equal values are equal.
 */
public class MFont {

	private final String family;
	private final int style;
	private final double size;

	/**
	 * A font of the family, with a style made of the java.awt.Font bits PLAIN, BOLD and ITALIC,
	 * and a size in points.
	 */
	public MFont(String family, int style, double size)
	{
		// The style is stored as given, so bits other than BOLD and ITALIC still count in equals
		// and hashCode.
		this.family = family;
		this.style = style;
		this.size = size;
	}

	/**
	 * The family name.
	 */
	public String getFamily()
	{
		return family;
	}

	/**
	 * Whether the style has the BOLD bit.
	 */
	public boolean isBold()
	{
		return (style & Font.BOLD) != 0;
	}

	/**
	 * Whether the style has the ITALIC bit.
	 */
	public boolean isItalic()
	{
		return (style & Font.ITALIC) != 0;
	}

	/**
	 * The size in points.
	 */
	public double getSizeDouble()
	{
		return size;
	}

	/**
	 * Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, as Double does in the hash;
	 * family may be null.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof MFont)) {
			return false;
		}
		MFont f = (MFont)o;
		return Objects.equals(family, f.family) && style == f.style
				&& Double.compare(size, f.size) == 0;
	}

	public int hashCode()
	{
		return Objects.hash(family, style, size);
	}
}
