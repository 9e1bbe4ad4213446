package drarovik.at3rdx.kernel.typing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Clabject;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.exceptions.At3ConstraintViolationException;

/**
 * Implements the mappings of partial typings for a model. A partial typing
 * maps model instances to elements of the partial typing model.
 * 
 *
 */
public abstract class PartialTyping {

	/**
	 * The model providing the abstraction for the elements of the mapping.
	 */
	protected Model modelType;

	/**
	 * Creates a new partial typing using a given model.
	 * 
	 * @param type
	 */
	public PartialTyping(Model type) {
		// modelType is assumed non-null: hasType, isSubType and evalConstraints dereference it
		// without a check.
		modelType = type;
	}

	/**
	 * Retrieves the model acting as the type in the mapping function.
	 * 
	 * @return the model acting as the type in the mapping function.
	 */
	public Model getModelType() {
		return modelType;
	}

	public void clearCache() {

	}

	/**
	 * Retrieves the derived fields of a given instance.
	 * 
	 * @param qe
	 * @return
	 */
	public List<? extends Field> getDerivedFields(QualifiedElement qe) {
		return Collections.emptyList();
	}

	/**
	 * Retrieves the derived fields of a given instance.
	 * 
	 * @param qe
	 * @return
	 */
	public List<? extends Field> getDerivedFields(QualifiedElement qe, QualifiedElement t) {
		return Collections.emptyList();
	}

	protected boolean isSubType(Node n, String t) {
		// An unknown name gives false instead of an exception.
		QualifiedElement nt = modelType.getQualifiedElement(t);
		if (nt == null) {
			return false;
		}
		return n.isSubtype(nt);
	}

	/**
	 * Verifies if a partial typing has a not lifted source with a given name.
	 * That means that we check if t is the name of a class or a named qe whose
	 * not lifted.
	 * 
	 * @param t
	 *            the name of the type.
	 * @return true if the partial typing has such type, false if not.
	 */
	public boolean hasType(String t) {
		// Matches either the name of the model type itself or a type it declares.
		if (modelType.name().equals(t) || modelType.hasType(t)) {
			return true;
		}
		return false;
	}

	/**
	 * A lifting is a partial typing where the potency of the instances in
	 * lifting model is higher than the potencies of all the elements belonging
	 * to the source model.
	 * 
	 * @return true if this partial typing is a lifting, false otherwise.
	 */
	public boolean isLifting() {
		return false;
	}

	/**
	 * Evaluate if a given element is bound to the target model in this partial
	 * typing.
	 * 
	 * @param c
	 *            the element we want to verify.
	 * @return true if the given element is bound, false otherwise.
	 */
	public boolean isBound(Clabject c) {
		if (getBound(c) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Evaluates if a host node has a field at a given context. Since a host
	 * graph can have many isomorphic models, a syntactic typing may have many
	 * partial typings to the same syntactic typing.
	 * 
	 * @param n
	 *            the host node.
	 * @param f
	 *            the field.
	 * @param t
	 *            the value of the context.
	 * 
	 * @return true if the field is bound to the host node at a certain context,
	 *         or false otherwise.
	 */
	public abstract boolean isBound(QualifiedElement n, Field f, QualifiedElement t);

	/**
	 * Retrieves the bound of a field at a given model.
	 * 
	 * @param f
	 *            a field bound in this partial typing.
	 * @param m
	 * @return a field bound in a sub-model of m
	 */
	public Clabject getBound(Field f, Model m) {
		Field elem = getFieldFor(f);
		// A field without a mapping in this typing has no bound.
		if (elem != null) {
			if (m.equals(modelType))
				return elem;
			// Climbs the type chain of the mapped field until it reaches one whose owner lies in
			// model m.
			Field idx = (Field) elem.getType();
			while (idx != null) {
				if (idx.getOwner().container().equals(m)) {
					return idx;
				}
				idx = (Field) idx.getType();
			}
			// When the chain never reaches m, the search moves to the model type's own typings and
			// takes the first bound found there.
			return modelType.getPartialTypes().getBoundAt(modelType, m, elem, 1);
		}
		return null;
	}

	/**
	 * Evaluates all constraints on a certain host and a certain trigger point.
	 * 
	 * @param host
	 *            the concerning host.
	 * @param event
	 *            the trigger point to evaluate.
	 * @return a collection of constraint violations.
	 */
	public Collection<? extends JmiException> evalConstraints(Model host, Constraint.Trigger event) {
		List<JmiException> res = new ArrayList<JmiException>();
		for (Constraint c : modelType.getConstraints()) {
			// Only constraints whose potency equals the level gap are run, e.g. model type potency
			// 2 and host potency 0 select potency-2 constraints.
			if (c.getTriggers().contains(event) && c.getPotency() == modelType.getPotency() - host.getPotency()) {
				try {
					// The host is passed as both context and self.
					if (!c.evaluate(host, host))
						res.add(new At3ConstraintViolationException(host, c.getName(), c.getMessage(), c.getSeverity()));
				} catch (At3ConstraintViolationException e) {
					// A violation thrown during evaluation is collected like a false result
					// instead of being propagated.
					res.add(e);
				}
			}
		}
		return res;
	}

	private boolean isInstanceBound(QualifiedElement qinst, QualifiedElement qtype) {
		// A direct ontological ancestor is enough; only otherwise is the bound of qinst checked
		// against qtype.
		if (qinst.allAncestorTypes().contains(qtype))
			return true;
		if (!isBound(qinst))
			return false;
		return getBound(qinst).isSubtype(qtype);
	}

	/**
	 * Retrieves the bound field whose bound has the given name and that
	 * applies to the given element.
	 * 
	 * @param qe
	 *            the element owning or inheriting the feature.
	 * @param property
	 *            the name of the feature.
	 * @return the matching field, or null if there is none.
	 */
	public Field getInstanceFeature(QualifiedElement qe, String property) {
		Collection<Field> fields = getBoundFields();
		for (Field f : fields) {
			// Fields are matched by the name of their bound, not by their own name.
			String name = getFieldFor(f).name();
			if (name.equals(property)) {
				if (f.getOwner().equals(qe) || qe.isSubtype(f.getOwner())
						|| qe.allAncestorTypes().contains(f.getOwner())) {
					return f;
				} else {
					if (isInstanceBound(qe, f.getOwner())) {
						// When qe is only related through its bound, the field from the model type
						// is returned instead.
						return getFieldFor(f);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the non-lifted entity bound to a certain qualified element n in
	 * the partial typed model.
	 * 
	 * @param n
	 *            a qualified element.
	 * @return the entity bound to n, or null if there is no such partial typing
	 *         of n in the concerning model.
	 */
	public QualifiedElement getType(QualifiedElement n) {
		Clabject res = getBound(n);
		// Bounds that are not QualifiedElements, such as a null bound, give null.
		if (res != null && res instanceof QualifiedElement) {
			return (QualifiedElement) res;
		}
		return null;
	}

	public List<QualifiedElement> getAllTypesOf(QualifiedElement n) {
		List<Clabject> res = getAllBounds(n);
		// Keeps only QualifiedElements, which also drops a null bound from getAllBounds.
		return res.stream().filter(c -> c instanceof QualifiedElement).map(c -> (QualifiedElement) c)
				.collect(Collectors.toList());
	}

	/**
	 * Retrieves the fields bound to elements within the syntactic and semantic
	 * domain.
	 * 
	 * @return field bound to elements within the syntactic and semantic domain.
	 */
	public abstract Collection<Field> getBoundFields();

	/**
	 * Retrieves all instances of a certain type in this partial typing.
	 * 
	 * @param t
	 *            a string denoting a type in the source of a partial typing.
	 * @param includingSubtypes
	 *            if true, the method will return both instances of this type
	 *            and of all its subtypes.
	 * @return instances of a certain type in this partial typing
	 */
	public abstract Collection<QualifiedElement> getAllInstancesOf(Model context, String t, boolean includingSubtypes);

	/**
	 * Retrieves the bound of a given element.
	 * 
	 * @param c
	 *            an element of the typed model.
	 * @return the bound of the given element.
	 */
	public abstract Clabject getBound(Clabject c);

	/**
	 * Retrieves the bound for a given field in the type hierarchy of this
	 * partial typing.
	 * 
	 * @param f
	 *            a field in the type hierarchy of this partial typing.
	 * @return the bound of a given field in this partial typing.
	 */
	protected abstract Field getFieldFor(Field f);

	public List<Clabject> getAllBounds(Clabject c) {
		// The list may contain a single null when c has no bound.
		return Collections.singletonList(getBound(c));
	}
}
