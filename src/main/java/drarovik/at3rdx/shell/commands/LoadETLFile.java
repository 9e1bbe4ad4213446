package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.etl.EtlModule;

/**
 * A command to run an ETL transformation from the context model into a target model:
 * etl "file.etl" Target. A loaded model named Target is used as it is; otherwise Target is created
 * empty, as an instance of the context model's type model, through that type model's factory.
 * Rules name their types with the model, e.g. transform s : Dev!Task to t : Target!Task.
 */
public class LoadETLFile extends ShellCommand {

	/**
	 * The ETL file, relative to the DIR environment variable unless absolute
	 */
	private String fileName;

	/**
	 * The arguments; the first one is the name of the target model
	 */
	private List<String> args;

	/**
	 * The source model
	 */
	private Model model;

	/**
	 * The target model, once run
	 */
	private Model target;

	public LoadETLFile() {
	}

	public LoadETLFile(String fileName, List<String> args, Model model) {
		this.fileName = fileName;
		this.args = args;
		this.model = model;
	}

	public String getResponse() {
		return "transformed " + model.name() + " into " + target.name() + " with " + fileName;
	}

	public String name() {
		return "etl";
	}

	public String help() {
		return "runs an ETL transformation from the current context into the target model (created when missing)";
	}

	public List<String> params() {
		List<String> al = new ArrayList<String>();
		al.add("\"file.etl\"");
		al.add("target-model");
		return al;
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		String file = st.sval;
		List<String> rest = LoadEOLFile.readArgs(st);
		if (rest.isEmpty())
			return null;
		return new LoadETLFile(file, rest, (context instanceof Model) ? (Model) context : null);
	}

	public Object execute() throws At3Exception {
		if (model == null)
			throw new At3Exception("No context model to transform with " + fileName);
		if (args.isEmpty())
			throw new At3Exception("No target model given for " + fileName);
		File f = new File(new Run().makeAbsolutePath(fileName));
		if (!f.isFile())
			throw new At3Exception("ETL file not found: " + f.getPath());
		EtlModule module = new EtlModule();
		try {
			module.parse(f);
		} catch (Exception e) {
			throw new At3Exception("Could not read " + f.getPath() + ": " + e.getMessage());
		}
		if (!module.getParseProblems().isEmpty())
			throw DeepEOLModule.parseError(f.getPath(), module.getParseProblems());
		target = targetModel(args.get(0));
		module.getContext().setModelRepository(DeepEOLModule.newRepository(model, target));
		try {
			module.execute();
		} catch (EolRuntimeException e) {
			throw DeepEOLModule.runError(f.getPath(), e);
		}
		return target;
	}

	/**
	 * The loaded model with that name, or a new one typed by the context model's type model.
	 */
	private Model targetModel(String name) throws At3Exception {
		Model m = VirtualMachine.instance().getModel(name);
		if (m != null)
			return m;
		Model typeModel = (Model) model.getType();
		if (typeModel == null || typeModel.getFactory() == null)
			throw new At3Exception("Cannot create target model " + name + ": " + model.name()
					+ " has no type model with a factory; load or create " + name + " first");
		return typeModel.getFactory().createModel(name);
	}

	public boolean undo() throws At3Exception {
		return false;
	}
}
