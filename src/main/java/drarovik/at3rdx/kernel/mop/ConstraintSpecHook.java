/*
 * Evaluates a constraint hook: for each annotation carrying this hook, runs the EOL function in
 * actionCodeFile and turns each false result into an At3Exception built from messageIfFail. A
 * field-targeted annotation is checked once per indirect child of the field's owner, and a
 * model-targeted one once per instance of the model.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModuleFactory;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.LoadEOLFunction;

public class ConstraintSpecHook extends HookExecutor{

	public ConstraintSpecHook(Node n) {
		super(n);

	}

	@Override
	public Collection<JmiException> exec(Model model) {
		List<JmiException> errors = new ArrayList<JmiException>();
		if(!MOPHelper.instance().isActive(this))return errors;
	
		MOPHelper.instance().push(this);
		AnnotationsHandler anh = new AnnotationsHandler();
		String file=getActionCodeFile();
		List<Node> annotations = anh.getAllAnnotationsWithHook(model, modelledHook);
		for(Node qe : annotations){//TODO check annotations with targets of varying potency
			if(anh.pointsToField(qe)){
				Field ref = anh.getTargetField(qe);
				QualifiedElement owner = ref.getOwner();
				for(QualifiedElement inst :model.getIndirectChildren(owner)){
					// Arguments are the element's text and the field's text in single quotes, so a
					// field printing as price is passed as 'price'.
					LoadEOLFunction command = new LoadEOLFunction(file,Arrays.asList(inst.toString(),"'"+ref.toString()+"'"),model);
					command.execute();
					if(command.getExecResult()==false){
						errors.add(new At3Exception(anh.getErrorMessage(modelledHook, inst)));
					}
				}
			}else if(anh.pointsToModel(qe)){
				//TODO check small models
				
				for(Instance i: model.allInstances()){
					Model m = (Model) i;
					System.out.println("constraint on "+m);
					// The DeepEOL module is reset before each instance model, which is the run
					// target and gets no arguments.
					DeepEOLModuleFactory.resetModule();
					LoadEOLFunction command = new LoadEOLFunction(file,Collections.emptyList(),m);
					command.execute();
					if(command.getExecResult()==false){
						errors.add(new At3Exception(anh.getErrorMessage(modelledHook, m)));
					}
				}
			}
		}
		MOPHelper.instance().pop();
		return errors;
	}

	@Override
	public void exec(QualifiedElement model) {
		
	}
	

}
