package app.gltf.loader;

/**
 * A simple model holding data referring to an error which occurred parsing the file
 */
@ClientOnly
class ConversionIssue {
	/**
	 * Positions are stored as given; no range check is made here.
	 */
	public ConversionIssue(final ConversionError error, final int line, final int column, final int offset, final int length) {
		this.error = error;
		this.line = line;
		this.column = column;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Fields are final, so an issue cannot change after it is built.
	 */
	final ConversionError error;
	final int line;
	final int column;
	final int offset;
	final int length;
}
