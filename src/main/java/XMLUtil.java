public class XMLUtil {
	/**
	 * Writes &amp;, &lt;, &gt;, " and ' as XML entities.
	 */
	static String toXML(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&')
				sb.append("&amp;");
			else if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");
			else if (ch == '"')
				sb.append("&quot;");
			else if (ch == '\'')
				sb.append("&apos;");
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Each line of the text, split at "\n" and escaped, as &lt;line&gt;...&lt;/line&gt;.
	 */
	static String linesToXML(String s) {
		// split drops trailing empty parts, so "a\n\n" gives only <line>a</line>, while an empty
		// text still gives one empty <line></line>.
		String[] lines = s.split("\n");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			sb.append("<line>" + toXML(lines[i]) + "</line>\n");
		}
		return sb.toString();
	}
}
