package beldetia.marvin.io;

/**
 * Thrown when a record reader cannot make out the next record of its input.
 */
public class MRecordParseException extends Exception {
}
