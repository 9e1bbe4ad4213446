/*
 * Base for executors acting on a hook described by a model node; getters read that node's fields
 * and fall back to fixed values when there is no node. getHook picks the subclass from the node's
 * type name, and any other type gets an executor that does nothing. Subclasses implement exec on a
 * whole model, returning errors, and on one element.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.dataTypes.CollectionValue;
import drarovik.at3rdx.kernel.dataTypes.EnumerationValue;
import drarovik.at3rdx.kernel.dataTypes.StringValue;

public abstract class HookExecutor {
	/**
	 * Type names that getHook switches on.
	 */
	public final static String constraint = "ConstraintSpec";
	public final static String codeGen = "CodeGenerationAction";
	public final static String inPlace = "InPlaceTrafo";
	public final static String m2m = "Model2Model";
	protected Node modelledHook;
	

	public HookExecutor(Node n){
		 modelledHook=n;
	}
	public int getLevel(){
		// Returns 1 when there is no node; otherwise the stored level is cast to Integer.
		if(modelledHook==null)return 1;
		return (Integer) this.modelledHook.get("level").getValue();
	}
	public Node getAnnotation(){
		if(modelledHook==null)return null;
		CollectionValue annotations = (CollectionValue) this.modelledHook.getField("annotations").getValue();
		// Only the first entry of "annotations" is used; an empty collection gives null.
		if(annotations.getRawCollection().size()==0) return null;
		return (Node)annotations.getRawCollection().get(0).getValue();
	}
	public HookActions getTrigger(){
		if(modelledHook==null)return null;
		EnumerationValue ev = (EnumerationValue)this.modelledHook.getField("trigger").getValue();
		// The enumeration text must equal a HookActions constant name exactly, or valueOf throws
		// IllegalArgumentException.
		return HookActions.valueOf(ev.getValue());
		
	}
	public HookPoint getPoint(){
		if(modelledHook==null)return null;
		EnumerationValue ev = (EnumerationValue)this.modelledHook.getField("execPoint").getValue();
		return HookPoint.valueOf(ev.getValue());
		
	}
	public String getActionCodeFile(){
		return modelledHook==null? null:((StringValue)this.modelledHook.getField("actionCodeFile").getValue()).getValue();
		
	}
	public String getCustomHookFile(){
		if(modelledHook==null)return null;
		CollectionValue annotations = (CollectionValue) this.modelledHook.getField("annotations").getValue();
		if(annotations.getRawCollection().size()==0) return null;
		Node annotation = (Node)annotations.getRawCollection().get(0).getValue();
		return ((StringValue)annotation.getField("customHook").getValue()).getValue();
	}
	/**
	 * A customHook on the first annotation takes precedence; actionCodeFile is used only when that
	 * lookup gives null.
	 */
	public String getHookFile(){
		String file = getCustomHookFile();
		if(file==null)return getActionCodeFile();
		return file;
	}
	
	public abstract Collection<JmiException> exec(Model model);

	public abstract void exec( QualifiedElement model) ;
	
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void execWithParams(QualifiedElement model, String... params){
		
	}
	
	public static HookExecutor getHook(Node n) {
		switch(n.getTypeName()) {
		case constraint: return new ConstraintSpecHook(n);
		case codeGen: return new CodeGenerationHook(n);
		case inPlace: return new InPlaceTrafoHook(n);
		case m2m: return new Model2ModelHook(n);
		}
		
		// Fallback for unrecognised type names: exec on a model returns an empty list.
		return new HookExecutor(n) {

			@Override
			public Collection<JmiException> exec(Model model) {
				return Collections.emptyList();
			}

			@Override
			public void exec(QualifiedElement model) {
				
			}
		};
	}
	
}
