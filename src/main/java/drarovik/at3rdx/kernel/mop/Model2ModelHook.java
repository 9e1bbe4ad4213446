/*
 * Runs an ETL transformation file from the given model, passing one argument: the output model's
 * name, derived from the hook's modelName field. It uses the same deactivation check and stack
 * push and pop as the other executors.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.shell.commands.LoadETLFile;

public class Model2ModelHook extends HookExecutor {

	public Model2ModelHook(Node n) {
		super(n);
	}
	public String getModelName(){
		// Without a node the name is fixed as "AModelName".
		if(modelledHook==null)return "AModelName";
		return (String) modelledHook.get("modelName").getValue();
	}
	@Override
	public Collection<JmiException> exec(Model model) {
		List<JmiException> errors = new ArrayList<JmiException>();
		
		//is hook runnable?
		if(!MOPHelper.instance().isActive(this))return errors;
		
		//push on stack
		MOPHelper.instance().push(this);
		
		//get file
		String file = getHookFile();
		
		
		String modelName = getModelName();
		// Each "%s" becomes the source model's name, so "%s_out" on model Shop gives "Shop_out".
		modelName=modelName.replaceAll("%s", model.name());
		//TODO contextual information
		//execute etl
		LoadETLFile command = new LoadETLFile(file,Collections.singletonList(modelName),model);
		command.execute();
		
		//pop stack
		MOPHelper.instance().pop();
		
		return errors;
		
	}

	@Override
	public void exec( QualifiedElement model) {
		System.out.println("Hi!!");
	}

}
