package drarovik.at3rdx.kernel.mop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.dataTypes.StringValue;
import drarovik.at3rdx.kernel.dataTypes.UnorderedCollection;
import drarovik.at3rdx.shell.commands.Environment;
import drarovik.at3rdx.shell.commands.LoadEGLFile;

/**
 * Runs an EGL template over the model, then runs shell commands on the generated file.
 */
public class CodeGenerationHook extends HookExecutor {

	public CodeGenerationHook(Node n) {
		super(n);
	}
	
	public String getGenFileExtension(){
		return ((StringValue)modelledHook.getField("genFileExtension").getValue()).getValue();
		
		
	}
	@SuppressWarnings("unchecked")
	public List<String> getPostSystemCommands(){
		
		Collection<Object> col = ((UnorderedCollection)modelledHook.getField("postSystemCommands").getValue()).getValue();
		// Every element must be a String, or the cast throws.
		return col.stream().map(ob -> (String)ob).collect(Collectors.toList());
		
		
	}

	@Override
	public Collection<JmiException> exec(Model model) {
		List<JmiException> errors = new ArrayList<JmiException>();
		
		// A deactivated hook returns no errors and is never pushed.
		if(!MOPHelper.instance().isActive(this))return errors;
	
		MOPHelper.instance().push(this);
		try {
			String file = getActionCodeFile();
			String extension = getGenFileExtension();
			List<String> systemCommands = getPostSystemCommands();
			// Only ".egl" action files generate anything; other files just push and pop.
			if(file.endsWith(".egl")){
				// For example, model "Shop" with extension "java" gives "Shop.java".
				String fileName = model.name()+"."+extension;
				LoadEGLFile egl = new LoadEGLFile(file, fileName, model);
			
				Object res =egl.execute();
				// Commands run only when generation returned no result.
				if(res==null) { //ie ,no errors
					if(systemCommands!=null) {
						for(String command : systemCommands) {
							// The file name is copied literally. For example, "javac %genfile" becomes
							// "javac Shop.java".
							command=command.replace("%genfile",fileName);
							try {
								String dir= Environment.getEnv().getValue("DIR");
								File filedir = new File(dir);
								// Runs in the DIR directory; the command is split on whitespace with no
								// shell. Its output is discarded, so that it never blocks on a full pipe,
								// and its input is closed.
								Process p= new ProcessBuilder(command.trim().split("\\s+")).directory(filedir)
										.redirectOutput(ProcessBuilder.Redirect.DISCARD)
										.redirectError(ProcessBuilder.Redirect.DISCARD).start();
								p.getOutputStream().close();
							
								//wait for termination of the program
								try {
									//TODO non blocking control
									//TODO timeout
								
									p.waitFor();
								} catch (InterruptedException e) {
									System.out.println("Problem executing command "+command);
									e.printStackTrace();
									// The rest of the commands are not run, and the interrupt is kept
									Thread.currentThread().interrupt();
									break;
								}
								// A non-zero exit is only printed and never added to the errors.
								if(p.exitValue()!=0)System.out.println("Command "+command+" exited abnormally with code " +p.exitValue());
						
							} catch (IOException e) {
								System.out.println("Error executing : "+command);
								e.printStackTrace();
							}
						
						}
					}
				}
			}
		} finally {
			// Popped also when generation throws
			MOPHelper.instance().pop();
		}
		return errors;
	}

	@Override
	public void exec(QualifiedElement model) {
		
	}

}
