package drarovik.at3rdx.parse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.tree.CommonTree;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.commands.Environment;
import serializers.featuresInterpreter;

/**
 * Reads a file of some language: parse builds its tree (ct) and interpret creates the elements it
 * describes through the AST visitor (astv). Subclasses give the lexer, parser and visitor of their
 * language.
 */
public abstract class Interpreter {

	/**
	 * The visitor that creates the elements
	 */
	protected ASTVisitor astv;

	/**
	 * The tree of the last parsed text, null before parsing
	 */
	protected CommonTree ct;

	/**
	 * Number of top-level objects (models) interpreted by the last interpret call
	 */
	protected int numObjects = 0;

	/**
	 * The elements defined while interpreting, by name (a later one replaces an earlier one)
	 */
	protected Map<String, QualifiedElement> symbolTable = new LinkedHashMap<String, QualifiedElement>();

	/**
	 * The top-level models the interpreted text defined, in order
	 */
	protected List<Model> definedModels = new ArrayList<Model>();

	/**
	 * The files being read, so that a file loading itself (directly or not) is read once
	 */
	private static Set<String> loading = new LinkedHashSet<String>();

	/**
	 * The file (canonical path) each loaded model was defined in
	 */
	private static Map<Model, String> modelFiles = new WeakHashMap<Model, String>();

	public Interpreter() {
		astv = createASTVisitor();
	}

	public abstract Lexer createFileLexer(String file) throws IOException;

	public abstract Lexer createStringLexer(String command) throws IOException;

	public abstract MetaDepthParserBase createParser(CommonTokenStream tokens);

	public abstract ASTVisitor createASTVisitor();

	/**
	 * Parses a file, keeping its tree for interpret.
	 *
	 * @throws drarovik.at3rdx.parse.exceptions.MDmetaDepthParseException
	 *             with the parse problems when the file does not parse
	 */
	public abstract boolean parse(String file) throws Exception;

	/**
	 * Parses a text in the context of an element, keeping its tree for interpret.
	 */
	public abstract boolean parseString(String command, QualifiedElement context) throws Exception;

	/**
	 * Creates the elements of the parsed tree.
	 */
	public abstract boolean interpret() throws Exception;

	/**
	 * Creates the elements of the parsed tree in the context of an element.
	 */
	public abstract boolean interpret(QualifiedElement context) throws Exception;

	/**
	 * @return the elements defined so far, by name
	 */
	public Map<String, QualifiedElement> getSymbolTable() {
		return symbolTable;
	}

	/**
	 * @return the top-level models the interpreted text defined, in order
	 */
	public List<Model> getDefinedModels() {
		return definedModels;
	}

	/**
	 * Handles a load node, whose child is the file name (quoted or not): the file is loaded unless
	 * it already was. A relative name is looked up beside the file being read, then in DIR, then
	 * from the working directory.
	 */
	protected void load(CommonTree loadNode) throws Exception {
		String file = ASTVisitor.unquote(loadNode.getChild(0).getText());
		file = resolve(file);
		if (VirtualMachine.instance().hasFile(file) || loading.contains(canonical(file)))
			return;
		loadFile(file);
	}

	private static String resolve(String file) {
		if (new File(file).isAbsolute())
			return file;
		File current = new File(VirtualMachine.instance().getCurrentFile());
		File parent = current.getParentFile();
		if (parent != null && new File(parent, file).exists())
			return new File(parent, file).getPath();
		String dir = Environment.getEnv().getValue("DIR");
		if (dir != null && new File(dir, file).exists())
			return new File(dir, file).getPath();
		return file;
	}

	private static String canonical(String file) {
		try {
			return new File(file).getCanonicalPath();
		} catch (IOException e) {
			return file;
		}
	}

	/**
	 * The interpreter for a file, by its extension: .features files are feature models, any other
	 * file is read as a model file (.mdl).
	 */
	public static Interpreter forFile(String file) {
		if (file.endsWith(".features"))
			return new featuresInterpreter();
		return new ModelInterpreter();
	}

	/**
	 * Parses and interprets a file with the interpreter its extension asks for. A file that does
	 * not parse defines nothing. While it is read, the file is the virtual machine's current
	 * file (and is not loaded again by the files it loads); once read, it counts as loaded.
	 *
	 * @return the interpreter used, whose getDefinedModels gives the models the file defined
	 */
	public static Interpreter loadFile(String file) throws Exception {
		VirtualMachine vm = VirtualMachine.instance();
		Interpreter in = forFile(file);
		Set<Model> before = new LinkedHashSet<Model>(vm.getModels());
		String previous = vm.getCurrentFile();
		vm.setCurrentFile(file);
		loading.add(canonical(file));
		try {
			in.parse(file);
			in.interpret();
			vm.addFile(file);
		} finally {
			loading.remove(canonical(file));
			vm.setCurrentFile(previous);
		}
		// Interpreters that do not record their models: the models that appeared, by potency
		if (in.definedModels.isEmpty())
			for (Model m : vm.getOrderedModels())
				if (!before.contains(m))
					in.definedModels.add(m);
		for (Model m : in.definedModels)
			modelFiles.putIfAbsent(m, canonical(file));
		return in;
	}

	/**
	 * @return the canonical path of the file that defined the model, or null for a model not
	 *         loaded from a file
	 */
	public static String getFileOf(Model m) {
		return modelFiles.get(m);
	}
}
