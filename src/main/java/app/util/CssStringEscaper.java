/*
 * Turns arbitrary style sheet text into characters that can sit inside a single-quoted JavaScript
 * string, mapping each input character on its own.
 */
package app.util;

/**
 * Escapes style sheet text for use inside a single-quoted JavaScript string literal.
 */
public final class CssStringEscaper {

	private CssStringEscaper() {
	}

	/**
	 * Returns the text escaped so that it can stand between single quotes in JavaScript:
	 * backslashes, quotes, line breaks and other control characters become escape sequences.
	 * The callers load the script as a javascript: URL, which is percent-decoded first, so
	 * '%' is escaped as well.
	 */
	public static String escape(String text) {
		// Sixteen spare characters leave room for a few escapes before the builder has to grow.
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\':
					out.append("\\\\");
					break;
				case '\'':
					out.append("\\'");
					break;
				case '"':
					out.append("\\\"");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				case '\b':
					out.append("\\b");
					break;
				case '\f':
					out.append("\\f");
					break;
				case '%':
					// The hex escape still reads as a percent sign after the javascript: URL is
					// percent-decoded; for example, width:50% becomes width:50\x25.
					out.append("\\x25");
					break;
				case '\u2028':
				case '\u2029':
					out.append(String.format("\\u%04x", (int) c));
					break;
				default:
					if (c < 0x20 || c == 0x7f) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}
}
