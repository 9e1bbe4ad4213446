package drarovik.at3rdx.kernel.typing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import drarovik.at3rdx.kernel.Clabject;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.DerivedField;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * Type implementing a partial typing relation between an arbitrary model and a
 * model built from entities defining abstract data types.
 */
public class TypePartialTyping extends PartialTyping {

	/**
	 * The mapping between all the entities in the model and all model type
	 * entities.
	 */
	private HashMap<Clabject, Clabject> typing = new HashMap<Clabject, Clabject>();

	/**
	 * The mapping between all the types and their derived fields.
	 */
	private HashMap<QualifiedElement, List<DerivedField>> derivedFields = new HashMap<>();

	/**
	 * True if this partial typing is lifting oir not
	 */
	private boolean isLifting;

	/**
	 * Creates a partial typing between a given model and a given model type.
	 * 
	 * @param typing
	 *            elements mappings.
	 * @param modelType
	 *            model where types are defined.
	 * @param isLifting
	 *            the lifting atribute of the new partial typing.
	 */
	public TypePartialTyping(HashMap<Clabject, Clabject> typing, HashMap<QualifiedElement, List<DerivedField>> dfields,
			Model modelType, boolean isLifting) {
		super(modelType);
		// The maps passed in are stored as given, so later changes by the caller show up in this
		// typing.
		this.typing = typing;
		this.derivedFields = dfields;
		this.isLifting = isLifting;
	}

	@Override
	public List<DerivedField> getDerivedFields(QualifiedElement qe) {
		if (derivedFields.containsKey(qe)) {
			// Callers receive the stored list itself.
			return derivedFields.get(qe);
		}
		return Collections.emptyList();
	}

	@Override
	public boolean isLifting() {
		return isLifting;
	}

	@Override
	public Clabject getBound(Clabject n) {
		// A direct mapping takes precedence over any mapping inherited from an ancestor.
		Clabject bound = typing.get(n);
		if (bound != null) {
			return bound;
		}
		// Otherwise the first mapped ancestor in the order of allAncestors supplies the bound.
		for (Classifier cl : n.allAncestors()) {
			if (typing.get(cl) != null) {
				return typing.get(cl);
			}
		}
		return null;
	}

	@Override
	public Collection<QualifiedElement> getAllInstancesOf(Model context, String t, boolean includingSubtypes) {
		List<QualifiedElement> instances = new ArrayList<QualifiedElement>();
		for (Clabject inst : typing.keySet()) {
			// Instances are matched by the name of their bound.
			if (typing.get(inst).name().equals(t)) {
				instances.add((QualifiedElement) inst);
			}
			if (inst instanceof Node) {
				// Subtype matching is only tried for Node instances and only when
				// includingSubtypes is true.
				if (includingSubtypes && isSubType((Node) typing.get(inst), t)) {
					instances.add((QualifiedElement) inst);
				}
			}
		}
		// When nothing matches and t names the model type itself, the context model stands as the
		// single instance.
		if (instances.size() == 0 && modelType.name().equals(t)) {
			instances.add(context);
		}
		return instances;
	}

	public boolean hasInstanceFeature(QualifiedElement qe, String property) {
		if (getInstanceFeature(qe, property) != null) {
			return true;
		}
		return false;
	}

	@Override
	public Collection<Field> getBoundFields() {
		List<Field> lf = new ArrayList<Field>();
		for (Clabject c : typing.keySet()) {
			if (c instanceof Field) {
				lf.add((Field) c);
			}
		}
		return lf;
	}

	@Override
	public boolean isBound(QualifiedElement n, Field f, QualifiedElement t) {
		Clabject ty = getBound(n);
		// n's bound must equal t exactly; a subtype of t does not count.
		if (ty != null && ty.equals(t)) {
			if (getBound(f) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected Field getFieldFor(Field f) {
		// Only direct mappings are consulted, without the ancestor fallback used by getBound.
		return (Field) typing.get(f);
	}
}
