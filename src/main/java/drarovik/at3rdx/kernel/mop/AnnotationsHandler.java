/*
 * Finds annotation nodes and the hook nodes attached to them by reading named fields such as
 * "target", "annotations", "semanticHooks", "level", "trigger" and "execPoint". Annotation models
 * are the VirtualMachine's models that are instances of "AnnotationSyntax" at a given potency, and
 * annotations are their children. getApplicableHooks climbs a model's type chain and keeps hooks
 * whose trigger, exec point and level match each step. getAllAnnotationsWithHook uses the hook's
 * own level to pick where on that chain to look. The class has no fields.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.dataTypes.EnumerationValue;
import drarovik.at3rdx.kernel.dataTypes.FieldReferenceValue;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.dataTypes.IntValue;
import drarovik.at3rdx.kernel.dataTypes.ObjectValue;
import drarovik.at3rdx.kernel.dataTypes.StringValue;
import drarovik.at3rdx.kernel.dataTypes.UnorderedCollection;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;

public class AnnotationsHandler {
	
	public List<Node> getAnnotationsWithTarget(QualifiedElement qe){
		return getAnnotationsWithTarget(qe,2);
	}
	/**
	 * Scans the children of every annotation model and keeps those whose target, as resolved by
	 * getTarget, equals qe; children with no resolvable target are skipped, and each match is cast
	 * to Node.
	 */
	public List<Node> getAnnotationsWithTarget(QualifiedElement qe, int level){
		Model owner = qe.container();
		List<Model> annModels = getAnnotationModelsFor(owner, level);
		List<Node> annots = new ArrayList<>();
		for(Model m : annModels){
			for(QualifiedElement q : m.getChildren()){
				QualifiedElement trg =getTarget(q);
				if(trg!=null && getTarget(q).equals(qe)){
					annots.add((Node)q);
				}
			}
		}
		return annots;
	}
	
	@SuppressWarnings("unchecked")
	public List<Node> getAnnotationsOf(QualifiedElement hook){
		// Each entry of the "annotations" collection is unwrapped and cast to Node, so an entry
		// holding another kind of element throws ClassCastException.
		UnorderedCollection annotations = (UnorderedCollection)hook.getField("annotations").getValue();
		return annotations.getRawCollection().stream().map((FieldValue fv)-> (Node)fv.getValue()).collect(Collectors.toList());
	}
	
	public int getHookLevel(Node hook) {
		return ((IntValue)hook.getField("level").getValue()).getValue();
		
	}
	/**
	 * The "messageIfFail" text is a java.util.Formatter pattern given fail.toString() as its only
	 * argument, so "%s violates the rule" with an element printing as Shop yields "Shop violates
	 * the rule".
	 */
	public String getErrorMessage(Node hook,QualifiedElement fail) {
		String message = ((StringValue)hook.getField("messageIfFail").getValue()).getValue();
		StringBuffer buf = new StringBuffer();
		Formatter formatter = new Formatter(buf);
		formatter.format(message, fail.toString());
		String result = formatter.toString();
		formatter.close();
		return result;
		
	}
	public Field getTargetField(QualifiedElement annotation) {
		return ((FieldReferenceValue)annotation.getField("target").getValue()).getValue();
		
	}
	public boolean pointsToField(QualifiedElement annotation) {
		return annotation.getField("target").getValue() instanceof FieldReferenceValue;
		
	}
	
	public boolean pointsToModel(Node annotation) {
		if(
				(annotation.getField("target").getValue() instanceof ObjectValue
				&& ((ObjectValue)annotation.getField("target").getValue()).getValue() instanceof Model )) {
			return true;
		}
		return false;
		
	}
	/**
	 * Returns null instead of throwing when the target field has potency above zero, holds
	 * something other than an ObjectValue, or cannot be accessed.
	 */
	@SuppressWarnings("unchecked")
	public QualifiedElement getTarget(QualifiedElement annotation) {
		try{
			Field f = annotation.getField("target");
			if(f.getPotency()>0)return null;
			if(!(f.getValue() instanceof ObjectValue))return null;
			return ((ObjectValue)f.getValue()).getValue();
		}catch(At3IllegalAccessException e){
			return null;
		}
		
	}
	@SuppressWarnings("unchecked")
	public List<Node> getHooksOf(QualifiedElement annotation){
		UnorderedCollection hooks = (UnorderedCollection)annotation.getField("semanticHooks").getValue();
		return hooks.getRawCollection().stream().map((FieldValue fv)-> (Node)fv.getValue()).collect(Collectors.toList());
	}

	public List<Model> getAnnotationModelsFor(Model model, int pot) {
		return VirtualMachine.instance().getModels().stream().filter(m->m.isInstanceOf("AnnotationSyntax", pot)).collect(Collectors.toList());
	}
	
	/**
	 * Only annotation models that import the given model count, and from them only children that
	 * are instances of "Annotation" at potency 2.
	 */
	public List<Node> getAllAnnotations(Model model) {
		List<Model> models = getAnnotationModelsFor(model, 2);
		List<Node> result = new ArrayList<>();
		for(Model annM: models) {
			if(annM.imports().contains(model)) {
				List<Node> annotations = annM.getChildren().stream().filter(qe->qe.isInstanceOf("Annotation", 2)).map(qe->(Node)qe).collect(Collectors.toList());
				result.addAll(annotations);
			}
		}
		return result;
	}
	public List<Node> getAllAnnotationsWithInstance(Model model) {
		List<Model> models = getAnnotationModelsFor(model, 2);
		List<Node> result = new ArrayList<>();
		for(Model annM: models) {
			// Besides direct importers, accepts an annotation model when the given model is an
			// instance of that model's first import, looked up by name.
			if(annM.imports().contains(model) || model.isInstanceOf(annM.imports().get(0).name())) {
				List<Node> annotations = annM.getChildren().stream().filter(qe->qe.isInstanceOf("Annotation", 2)).map(qe->(Node)qe).collect(Collectors.toList());
				result.addAll(annotations);
			}
		}
		return result;
	}
	public List<Node> getAllAnnotationsWithHook(Model model, Node hook){
		int pot =getHookLevel(hook);
		
		// A non-negative level says how many steps up the type chain to go: level 2 on model m
		// typed by T, itself typed by TT, ends at TT, and the climb stops early at a null type.
		if(pot>=0) {
			for( ; (pot!=0 && model!=null) ;model= (Model)model.getType(),pot--){}
			return getAllAnnotations(model).stream().filter(annot->hasHook(annot,hook)).collect(Collectors.toList());
		}else {
			List<Model> models = getAnnotationModelsFor(model, 2);
			// For a negative level, walks up the types until getAnnotationModelsFor returns a
			// non-empty list, leaving model null if the chain ends first.
			for( ; (model!=null) ;model= (Model)model.getType(),models=getAnnotationModelsFor(model, 2)){
				if(models.size()!=0)break;
			}
			return getAllAnnotationsWithInstance(model).stream().filter(annot->hasHook(annot,hook)).collect(Collectors.toList());
		}
		
		
	}
	/**
	 * An annotation at potency 0 is replaced by its type, so the hooks checked are those declared
	 * on the type.
	 */
	public boolean hasHook(Node annotation, Node hook) {
		if(annotation.getPotency()==0){
			annotation=(Node)annotation.getType();
		}
		return getHooksOf(annotation).contains(hook);
	}
	/**
	 * Potency counts the steps taken: 0 for the model itself, 1 for its type, and so on; hooks
	 * keep that order, and one found at several steps is added each time.
	 */
	public List<Node> getApplicableHooks(Model model, HookActions action,HookPoint when) {
		List<Node> applicableHooks = new ArrayList<>();
		Model parent = model;
		int potency=0;
		while(parent!=null) {
			applicableHooks.addAll(getHooksFor(parent,action.toString(),when.toString(),potency));
			parent=(Model) parent.getType();
			potency++;
		}
		return applicableHooks;
	}
	/**
	 * Reads semanticHooks from each annotation's type, not from the annotation, and compares the
	 * enumeration values' text with the given action and point names.
	 */
	@SuppressWarnings("unchecked")
	private List<Node> getHooksFor(Model model, String action,String when, int pot){
		List<Node> directAnnotations = getAllAnnotations(model);
		List<Node> applicableHooks  = new ArrayList<>();
		for(QualifiedElement qe : directAnnotations) { 
			Node parent = (Node)qe.getType();
			UnorderedCollection semanticHooks = (UnorderedCollection )parent.getField("semanticHooks").getValue();
			System.out.println("     + hooks : "+semanticHooks) ;
			for(FieldValue hook :  semanticHooks.getRawCollection()){
				QualifiedElement hookNode =((ObjectValue)hook).getValue();
				EnumerationValue value = (EnumerationValue)hookNode.getField("trigger").getValue();
				if(!value.toString().equals(action)) continue;
				
				EnumerationValue point = (EnumerationValue)hookNode.getField("execPoint").getValue();
				if(!point.toString().equals(when)) continue;
				
				IntValue level = (IntValue)hookNode.getField("level").getValue();
				// Level -1 matches every step; otherwise a level-1 hook is kept only one step up
				// the type chain.
				if(!(level.getValue()==pot || level.getValue()== -1)) continue;
				
				applicableHooks.add((Node)hookNode);
				
			}
		}
		return applicableHooks;
	}
	
	
}
