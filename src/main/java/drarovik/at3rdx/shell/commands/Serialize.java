/*
 * Writes the current context to a file through an EGL template. The template is chosen by the
 * context's type name and looked up in the directory held by the SRL environment variable. execute
 * loads it, passes the context and that directory in, and writes the processed text to the file
 * name inherited from Save. Failures are not thrown: their message is kept in res and shown by
 * getResponse, which also reports a missing context.
 */
package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

import org.eclipse.epsilon.egl.EglFileGeneratingTemplateFactory;
import org.eclipse.epsilon.egl.EglTemplate;
import org.eclipse.epsilon.egl.execute.context.IEglContext;

/**
 * A command to serialize the current context into a file by means of an EGL
 * template.
 *
 */
public class Serialize extends Save {
	/**
	 * Failure message from the last execute; it is reset to null at the start of each run, so it
	 * stays null after a success or when there is no context.
	 */
	private String res;
	public Serialize(String name, QualifiedElement context) {
		super(name, context);
	}

	public Serialize make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException{
		st.nextToken();
		return new Serialize(st.sval, context);
	}

	public String getResponse(){
		return ((this.context == null) ? "Context not found, serialization cannot be completed" : (super.getResponse() +(((res == null) ? "" : "... failed:\n" + res))));
		
	}
	
	public String name(){
		return "srl";
	}

	public Object execute() throws At3Exception{
		EglFileGeneratingTemplateFactory tf = new EglFileGeneratingTemplateFactory();
		// SRL plus a separator when it has no trailing slash, or empty when unset; with SRL "tpl"
		// and type name "Graph", the template is tpl/Graph.egl.
		String srlDir = (Environment.getEnv().hasVar("SRL") ? Environment.getEnv().getValue("SRL") + ((!Environment.getEnv().getValue("SRL").endsWith("\\") && !Environment.getEnv().getValue("SRL").endsWith("/")) ? File.separator : "") : "");
		res = null;
		try{
			if (this.context != null){
				File generator = new File(srlDir + this.context.getTypeName() + ".egl");
				if (generator.exists()){
					EglTemplate template = tf.load(generator);
					IEglContext EGLcontext = tf.getContext();
					// The context is cast to Model here, so any other element type throws and its
					// message lands in res, like a template or write error.
					EGLcontext.getModelRepository().addModel((Model)context);
					template.populate("context", this.context);
					template.populate("dtdDir", srlDir);
					// The file is written only once the template has been processed, once
					String text = template.process();
					FileWriter out = new FileWriter(fileName);
					out.write(text);
					out.close();
				}
				else res = generator.getPath() + " not found";
			}
		}
		catch (Exception e){
			res = e.getMessage();
		}
		return null;
	}
}
