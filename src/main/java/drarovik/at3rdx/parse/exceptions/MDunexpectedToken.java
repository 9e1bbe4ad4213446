package drarovik.at3rdx.parse.exceptions;

import java.io.StreamTokenizer;

import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A token that the grammar (or a shell command's argument syntax) does not accept there.
 */
public class MDunexpectedToken extends At3Exception {

	private static final long serialVersionUID = 1L;

	public MDunexpectedToken(String message) {
		super(message);
	}

	/**
	 * The token a shell tokenizer has just read, e.g. "Unexpected token 3.0, expected $ or object
	 * name".
	 * 
	 * @param ttype the token type read
	 * @param st the tokenizer that read it (for its value)
	 * @param expected what was expected instead
	 */
	public MDunexpectedToken(int ttype, StreamTokenizer st, String expected) {
		this("Unexpected " + describe(ttype, st) + ", expected " + expected);
	}

	private static String describe(int ttype, StreamTokenizer st) {
		switch (ttype) {
		case StreamTokenizer.TT_EOF:
			return "end of input";
		case StreamTokenizer.TT_EOL:
			return "end of line";
		case StreamTokenizer.TT_WORD:
			return "token " + st.sval;
		case StreamTokenizer.TT_NUMBER:
			return "token " + st.nval;
		case '"':
		case '\'':
			return "token " + (char) ttype + st.sval + (char) ttype;
		default:
			return "token " + (char) ttype;
		}
	}
}
