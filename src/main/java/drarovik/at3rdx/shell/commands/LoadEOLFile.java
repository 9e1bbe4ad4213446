package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.AnnotableElement;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModuleFactory;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.mop.MOPHelper;

import org.eclipse.epsilon.eol.types.EolSequence;

/**
 * A command to run an EOL file against the context model: eol "file.eol" args...
 * The script sees the arguments as the sequence of strings args, the hook helper as MOPHelper,
 * and, when run on an element rather than a model, that element as self.
 */
public class LoadEOLFile extends ShellCommand {

	/**
	 * The EOL file, relative to the DIR environment variable unless absolute
	 */
	protected String fileName;

	/**
	 * The arguments handed to the script
	 */
	protected List<String> args;

	/**
	 * The model the script runs against
	 */
	protected Model model;

	/**
	 * The element the script runs on (bound to self), or null when run on the model
	 */
	protected AnnotableElement self;

	/**
	 * The file's path once resolved against DIR
	 */
	protected String path;

	public LoadEOLFile() {
	}

	public LoadEOLFile(String fileName, List<String> args, Model model) {
		this.fileName = fileName;
		this.args = args;
		this.model = model;
	}

	/**
	 * Runs against the model holding element; an element other than a model is bound to self.
	 */
	public LoadEOLFile(String fileName, List<String> args, AnnotableElement element) {
		this(fileName, args, modelOf(element));
		if (!(element instanceof Model))
			this.self = element;
	}

	private static Model modelOf(AnnotableElement element) {
		while (element != null && !(element instanceof Model))
			element = element.container();
		return (Model) element;
	}

	public String getResponse() {
		return "executed " + fileName;
	}

	public String name() {
		return "eol";
	}

	public String help() {
		return "runs an EOL file against the current context, with the given arguments as args";
	}

	public List<String> params() {
		List<String> al = new ArrayList<String>();
		al.add("\"file.eol\"");
		al.add("args...");
		return al;
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		String file = st.sval;
		return new LoadEOLFile(file, readArgs(st), context);
	}

	public Object execute() throws At3Exception {
		DeepEOLModule module = parse();
		EolSequence<String> seq = new EolSequence<String>();
		seq.addAll(args);
		module.setVariable("args", seq);
		if (self != null)
			module.setVariable("self", self);
		module.run(path);
		return null;
	}

	/**
	 * A fresh module of DeepEOLModuleFactory holding the parsed file, with the models in its
	 * repository (the context model first) and the hook helper bound to MOPHelper.
	 */
	protected DeepEOLModule parse() throws At3Exception {
		if (model == null)
			throw new At3Exception("No context model to run " + fileName + " on");
		path = new Run().makeAbsolutePath(fileName);
		DeepEOLModuleFactory.resetModule();
		DeepEOLModule module = DeepEOLModuleFactory.getModule();
		module.setModels(model);
		module.parseFile(new File(path));
		module.setVariable("MOPHelper", MOPHelper.instance());
		return module;
	}

	public boolean undo() throws At3Exception {
		return false;
	}

	/**
	 * The words, strings and numbers left on the command line, in order.
	 */
	static List<String> readArgs(StreamTokenizer st) throws IOException {
		List<String> res = new ArrayList<String>();
		for (int t = st.nextToken(); t != StreamTokenizer.TT_EOF && t != StreamTokenizer.TT_EOL; t = st.nextToken()) {
			if (t == StreamTokenizer.TT_NUMBER)
				res.add(st.nval == Math.rint(st.nval) ? String.valueOf((long) st.nval) : String.valueOf(st.nval));
			else if (st.sval != null)
				res.add(st.sval);
		}
		return res;
	}
}
