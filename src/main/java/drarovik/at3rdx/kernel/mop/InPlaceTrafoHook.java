/*
 * Runs an EOL transformation file, preferring the first annotation's customHook over
 * actionCodeFile, through LoadEOLFile after resetting the DeepEOL module. Each entry point returns
 * at once when the hook is deactivated; otherwise it pushes itself on MOPHelper's stack for the
 * run and pops afterwards.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModuleFactory;
import drarovik.at3rdx.shell.commands.LoadEOLFile;

public class InPlaceTrafoHook extends HookExecutor {

	public InPlaceTrafoHook(Node n) {
		super(n);

	}

	@Override
	public  Collection<JmiException>  exec(Model model) {
		List<JmiException> errors = new ArrayList<JmiException>();
		
		//is hook runnable?
		if(!MOPHelper.instance().isActive(this))return errors;
		
		//push on stack
		MOPHelper.instance().push(this);
		
		//get file
		String file = getHookFile();
		
		//TODO contextual information
		//execute eol
		DeepEOLModuleFactory.resetModule();

		// The whole model is the run target, with no arguments.
		LoadEOLFile command = new LoadEOLFile(file,Collections.<String>emptyList(),model);
		command.execute();
		
		//pop stack
		MOPHelper.instance().pop();
		
		return errors;
		
	}

	@Override
	public void exec( QualifiedElement elemt) {
		if(!MOPHelper.instance().isActive(this))return;
		MOPHelper.instance().push(this);
		String file = getHookFile();
		DeepEOLModuleFactory.resetModule();
		// The element is passed as its text, and the run targets the element's containing model.
		LoadEOLFile command = new LoadEOLFile(file,Arrays.asList(elemt.toString()),elemt.container());
		command.execute();
		MOPHelper.instance().pop();
	}
	public void execWithParams(QualifiedElement elemt, String... params){
		if(!MOPHelper.instance().isActive(this))return;
		MOPHelper.instance().push(this);
		String file = getHookFile();
		DeepEOLModuleFactory.resetModule();
		// Arguments are passed exactly as given; the element only supplies the containing model.
		LoadEOLFile command = new LoadEOLFile(file,Arrays.asList(params),elemt.container());
		command.execute();
		MOPHelper.instance().pop();

		
	}

}
