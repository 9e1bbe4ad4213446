package drarovik.at3rdx.parse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.parse.exceptions.MDmetaDepthParseException;

/**
 * The interpreter of model files (.mdl, grammar Model.g): load statements and models, untyped or
 * instances of a loaded model.
 */
public class ModelInterpreter extends Interpreter {

	@Override
	public Lexer createFileLexer(String file) throws IOException {
		return new ModelLexer(new ANTLRFileStream(file, "UTF-8"));
	}

	@Override
	public Lexer createStringLexer(String command) throws IOException {
		return new ModelLexer(new ANTLRInputStream(new ByteArrayInputStream(command.getBytes("UTF-8")), "UTF-8"));
	}

	@Override
	public MetaDepthParserBase createParser(CommonTokenStream tokens) {
		return new ModelParser(tokens);
	}

	@Override
	public ASTVisitor createASTVisitor() {
		return new ASTVisitorModelInterpreter(this);
	}

	public ASTVisitorModelInterpreter getASTVisitor() {
		return (ASTVisitorModelInterpreter) astv;
	}

	@Override
	public boolean parse(String file) throws Exception {
		return parse(createFileLexer(file));
	}

	/**
	 * Parses a text holding load statements and models; the context is not needed to read them.
	 */
	@Override
	public boolean parseString(String command, QualifiedElement context) throws Exception {
		return parse(createStringLexer(command));
	}

	/**
	 * The lexer's and the parser's problems, if any, are thrown together and no tree is kept.
	 */
	private boolean parse(Lexer lex) throws Exception {
		ct = null;
		ModelParser parser = (ModelParser) createParser(new CommonTokenStream(lex));
		ModelParser.document_return r = null;
		List<String> problems = new ArrayList<String>();
		try {
			r = parser.document();
		} catch (RecognitionException e) {
			parser.reportError(e);
		}
		problems.addAll(((ModelLexer) lex).getProblems());
		problems.addAll(parser.getParseProblems());
		if (problems.size() > 0 || r == null)
			throw new MDmetaDepthParseException(problems);
		ct = (CommonTree) r.getTree();
		return true;
	}

	/**
	 * Loads the files of the load statements and creates the models, in the order written. When
	 * one fails, the models created before it are taken out again, the last first.
	 *
	 * @return false when nothing was parsed
	 */
	@Override
	public boolean interpret() throws Exception {
		if (ct == null)
			return false;
		numObjects = 0;
		try {
			for (int i = 0; i < ct.getChildCount(); i++) {
				CommonTree c = (CommonTree) ct.getChild(i);
				if (c.getType() == ModelParser.LOAD)
					load(c);
				else if (c.getType() == ModelParser.MODEL) {
					Model m = getASTVisitor().visitModel(c);
					definedModels.add(m);
					numObjects++;
				}
			}
		} catch (Exception e) {
			for (int i = definedModels.size() - 1; i >= 0; i--)
				getASTVisitor().discard(definedModels.get(i));
			definedModels.clear();
			throw e;
		}
		return true;
	}

	/**
	 * Model files define top-level models only, so the context does not change what is created.
	 */
	@Override
	public boolean interpret(QualifiedElement context) throws Exception {
		return interpret();
	}
}
