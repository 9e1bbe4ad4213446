package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.parse.Interpreter;

/**
 * A command to load a model file (.mdl) or a feature model file (.features). The last model the
 * file defines becomes the current context.
 *
 */
public class Load extends ShellCommand {

	/**
	 * The name of the file to load
	 */
	private String fileName;

	/**
	 * The model that became the context, if any
	 */
	private Model loaded;

	public Load() {
	}

	public Load(String fileName) {
		this.fileName = fileName;
	}

	public String getResponse() {
		if (loaded == null)
			return "loaded " + fileName;
		return "loaded " + fileName + ", context is " + loaded.name();
	}

	public String name() {
		return "load";
	}

	public String help() {
		return "loads a model (.mdl) or feature model (.features) file";
	}

	public List<String> params() {
		return Collections.singletonList("\"file-name\"");
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		if (st.sval == null)
			return null;
		return new Load(st.sval);
	}

	public Object execute() throws At3Exception {
		String path = new Run().makeAbsolutePath(fileName); // the response keeps the name as given
		if (!new File(path).exists())
			throw new At3Exception("could not find file " + path);
		if (VirtualMachine.instance().hasFile(path))
			throw new At3Exception("file " + path + " is already loaded");
		Interpreter in;
		try {
			in = Interpreter.loadFile(path);
		} catch (At3Exception e) {
			throw e;
		} catch (Exception e) {
			throw new At3Exception("loading " + path + ": " + e.getMessage());
		}
		List<Model> models = in.getDefinedModels();
		if (!models.isEmpty()) {
			loaded = models.get(models.size() - 1);
			Context.changeContext(loaded);
		}
		return loaded;
	}

	public boolean undo() throws At3Exception {
		return false;
	}
}
