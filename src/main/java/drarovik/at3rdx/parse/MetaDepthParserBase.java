package drarovik.at3rdx.parse;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

/**
 * Super class of the generated parsers. Instead of printing them, it collects the parse
 * problems, each as "line L:C message", so the interpreter can report them all at once.
 */
public abstract class MetaDepthParserBase extends Parser {

	/**
	 * The problems found so far, in the order they were found
	 */
	protected List<String> parseProblems = new ArrayList<String>();

	public MetaDepthParserBase(TokenStream input) {
		super(input);
	}

	public MetaDepthParserBase(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}

	/**
	 * Records the error, unless the parser is still recovering from the previous one.
	 */
	@Override
	public void reportError(RecognitionException e) {
		if (state.errorRecovery)
			return;
		state.syntaxErrors++;
		state.errorRecovery = true;
		emitErrorMessage(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()));
	}

	/**
	 * "line L:C", without the source name
	 */
	@Override
	public String getErrorHeader(RecognitionException e) {
		return "line " + e.line + ":" + e.charPositionInLine;
	}

	/**
	 * Keeps the message instead of printing it.
	 */
	@Override
	public void emitErrorMessage(String msg) {
		parseProblems.add(msg);
	}

	/**
	 * @return the problems found while parsing, empty if there were none
	 */
	public List<String> getParseProblems() {
		return parseProblems;
	}
}
