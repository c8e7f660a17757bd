// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

/** Writes the little JSON the stand-in answers with. */
final class Json {
	private Json() {
	}

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static String list(String[] items) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < items.length; i++)
			b.append(i > 0 ? "," : "").append(q(items[i]));
		return b.append(']').toString();
	}
}
