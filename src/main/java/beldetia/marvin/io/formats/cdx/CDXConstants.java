package beldetia.marvin.io.formats.cdx;

/**
 * Constants shared by the CDX and CDXML modules.
 */
public interface CDXConstants {

	/**
	 * The character-set codes of a CDX font table: Windows code-page numbers, with the Mac
	 * scripts as 10000 and up.
	 */
	int[] charsetCodes = {
		437, 850, 874, 932, 936, 949, 950,
		1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258,
		10000, 10004, 10005, 10006, 10007, 10010, 10017, 10021, 10029, 10079, 10081, 10082
	};

	/**
	 * The Java charset name of each entry of charsetCodes, at the same index.
	 */
	String[] charsetNames = {
		"IBM437", "IBM850", "x-windows-874", "Shift_JIS", "GBK", "x-windows-949", "Big5",
		"windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254",
		"windows-1255", "windows-1256", "windows-1257", "windows-1258",
		"x-MacRoman", "x-MacArabic", "x-MacHebrew", "x-MacGreek", "x-MacCyrillic",
		"x-MacRomania", "x-MacUkraine", "x-MacThai", "x-MacCentralEurope", "x-MacIceland",
		"x-MacTurkish", "x-MacCroatian"
	};
}
