package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

import org.eclipse.epsilon.egl.EglTemplate;
import org.eclipse.epsilon.egl.EglTemplateFactory;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;

/**
 * A command to generate a file from an EGL template over the context model:
 * egl "template.egl" "out". The template sees the model as context, and every loaded model by its
 * name. Both paths are relative to the DIR environment variable unless absolute.
 */
public class LoadEGLFile extends ShellCommand {

	/**
	 * The EGL template
	 */
	private String templateName;

	/**
	 * The file to generate
	 */
	private String outName;

	/**
	 * The model to generate from
	 */
	private Model model;

	public LoadEGLFile() {
	}

	public LoadEGLFile(String templateName, String outName, Model model) {
		this.templateName = templateName;
		this.outName = outName;
		this.model = model;
	}

	public String getResponse() {
		return "generated " + outName + " from " + templateName;
	}

	public String name() {
		return "egl";
	}

	public String help() {
		return "generates a file from an EGL template over the current context";
	}

	public List<String> params() {
		List<String> al = new ArrayList<String>();
		al.add("\"template.egl\"");
		al.add("\"out-file\"");
		return al;
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.nextToken();
		String template = st.sval;
		st.nextToken();
		String out = st.sval;
		if (template == null || out == null)
			return null;
		return new LoadEGLFile(template, out, (context instanceof Model) ? (Model) context : null);
	}

	/**
	 * Returns null once the file is written; a missing template, a parse or runtime error, or a
	 * failed write becomes an At3Exception.
	 */
	public Object execute() throws At3Exception {
		if (model == null)
			throw new At3Exception("No context model to generate " + outName + " from");
		File template = new File(new Run().makeAbsolutePath(templateName));
		if (!template.isFile())
			throw new At3Exception("EGL template not found: " + template.getPath());
		EglTemplateFactory tf = new EglTemplateFactory();
		tf.getContext().setModelRepository(DeepEOLModule.newRepository(model));
		String text;
		try {
			EglTemplate t = tf.load(template);
			if (!t.getParseProblems().isEmpty())
				throw DeepEOLModule.parseError(template.getPath(), t.getParseProblems());
			t.populate("context", model);
			text = t.process();
		} catch (EolRuntimeException e) {
			throw DeepEOLModule.runError(template.getPath(), e);
		}
		File out = new File(new Run().makeAbsolutePath(outName));
		try (FileWriter w = new FileWriter(out)) {
			w.write(text);
		} catch (IOException e) {
			throw new At3Exception("Could not write " + out.getPath() + ": " + e.getMessage());
		}
		return null;
	}

	public boolean undo() throws At3Exception {
		return false;
	}
}
