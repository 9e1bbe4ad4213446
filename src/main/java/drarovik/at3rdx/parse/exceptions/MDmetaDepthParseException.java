package drarovik.at3rdx.parse.exceptions;

import java.util.List;

import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A file that did not parse; the message lists the parser's problems, one a line.
 */
public class MDmetaDepthParseException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public MDmetaDepthParseException(List<String> problems) {
		super(text(problems));
	}

	private static String text(List<String> problems) {
		StringBuilder sb = new StringBuilder("Parse errors (").append(problems.size()).append("):");
		for (String p : problems)
			sb.append("\n  ").append(p);
		return sb.toString();
	}
}
