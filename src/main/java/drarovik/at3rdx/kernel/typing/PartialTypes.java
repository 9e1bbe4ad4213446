package drarovik.at3rdx.kernel.typing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Clabject;
import drarovik.at3rdx.kernel.DerivedField;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.constraints.Constraint;

/**
 * Maintains a collection of typings for a multi-level model.
 *
 */
public class PartialTypes {

	/**
	 * Order matters: lookups that return the first match (derived fields, features, bounds,
	 * getBoundAt) follow the order in which typings were added.
	 */
	private List<PartialTyping> pTypings = new ArrayList<PartialTyping>();

	/**
	 * Adds a partial typing to this collection.
	 * 
	 * @param pt
	 *            the partial typing to add
	 */
	public void addPartialTyping(PartialTyping pt) {
		pTypings.add(pt);
	}

	/**
	 * Forwards to every typing; the base PartialTyping implementation does nothing, so only
	 * subclasses that override it keep any cache.
	 */
	public void clearCache() {
		for (PartialTyping pt : pTypings) {
			pt.clearCache();
		}
	}

	/**
	 * Returns the number of partial typings towards a given model.
	 * 
	 * @param m
	 * @return number of partial typings towards m.
	 */
	public int numPartialTypesTo(Model m) {
		// Compares with equals, so several typings towards the same model are each counted.
		int acum = 0;
		for (PartialTyping pt : pTypings) {
			if (pt.getModelType().equals(m)) {
				acum++;
			}
		}
		return acum;
	}

	/**
	 * Retrieves a list with the partial typings of this multi-level model
	 * that are liftings.
	 * 
	 * @return lifting partial typings of this multi-level model.
	 */
	public List<PartialTyping> getLiftings() {
		List<PartialTyping> liftings = new ArrayList<PartialTyping>();
		for (PartialTyping pt : pTypings) {
			if (pt.isLifting()) {
				liftings.add(pt);
			}
		}
		return liftings;
	}

	/**
	 * Retrieves a list with the types of a given qualified element.
	 * 
	 * @param q
	 *            a qualified element.
	 * @return list of types of the given input element.
	 */
	public List<QualifiedElement> getAllTypesOf(QualifiedElement q) {
		// The result may hold duplicates: two typings, or two types sharing an ancestor, each add
		// their own entries.
		List<QualifiedElement> types = new ArrayList<QualifiedElement>();
		for (PartialTyping p : pTypings) {
			// A null list from a typing is skipped rather than treated as an error.
			List<QualifiedElement> allTypes = p.getAllTypesOf(q);
			if (allTypes != null) {
				types.addAll(allTypes);
				for (QualifiedElement ty : allTypes) {
					QualifiedElement qt = ty;
					// Adds the whole type chain of each direct type, nearest first, e.g. direct
					// type B typed by A gives B, A.
					while (qt.getType() != null) {
						types.add((QualifiedElement) qt.getType());
						qt = (QualifiedElement) qt.getType();
					}
					// The partial types of the direct type are looked up in the model type of the
					// typing that produced it, not in this model.
					types.addAll(p.getModelType().getPartialQETypes(ty));
				}
			}
		}
		return types;
	}

	/**
	 * Retrieves the partial typing types of a given qualified element, together
	 * with their types and partial types.
	 * 
	 * @param q
	 *            the qualified element
	 * @return the types of the given qualified element; an empty list if no
	 *         typing was found.
	 */
	public List<QualifiedElement> getTypesOf(QualifiedElement q) {
		List<QualifiedElement> types = new ArrayList<QualifiedElement>();
		// Unlike getAllTypesOf, this takes only the single bound of q per typing, so a typing with
		// no bound for q adds nothing.
		for (PartialTyping p : pTypings) {
			QualifiedElement ty = p.getType(q);
			if (ty != null) {
				types.add(ty);
				QualifiedElement qt = ty;
				while (qt.getType() != null) {
					types.add((QualifiedElement) qt.getType());
					qt = (QualifiedElement) qt.getType();
				}
				types.addAll(p.getModelType().getPartialQETypes(ty));
			}
		}
		return types;
	}

	/**
	 * Retrieves all qualified elements of a given kind. This method expected
	 * that the given name is the name of a kind. The implementation may
	 * reconsider this precondition. TODO: check if Its the best solution for
	 * this problem.
	 * 
	 * @param context
	 *            the model where the search must begin.
	 * @param t
	 *            the name of the type
	 * @return qualified elements of a given kind.
	 */
	public List<QualifiedElement> getAllOfKind(Model context, String t) {
		List<QualifiedElement> inst = new ArrayList<QualifiedElement>();
		for (PartialTyping p : pTypings) {
			// Passing true asks each typing for instances of t's subtypes as well; getAllOfType
			// passes false.
			inst.addAll(p.getAllInstancesOf(context, t, true));
		}
		return inst;
	}

	/**
	 * Retrieves all qualified elements of a given type. This method expects the
	 * name of a class.
	 * 
	 * @param context
	 *            the model where the search must begin.
	 * @param t
	 *            the name of the type
	 * @return qualifies elements of a given type.
	 */
	public List<QualifiedElement> getAllOfType(Model context, String t) {
		List<QualifiedElement> inst = new ArrayList<QualifiedElement>();
		for (PartialTyping p : pTypings) {
			inst.addAll(p.getAllInstancesOf(context, t, false));
		}
		return inst;
	}

	/**
	 * Verifies if a partial typing has a not-lifted source with a given name.
	 * That means that we check if t is the name of a class or a named qe whose
	 * not lifted.
	 * 
	 * @param t
	 *            the name of the type.
	 * @return true if the partial typing has such type, false if not.
	 */
	public boolean hasType(String t) {
		for (PartialTyping p : pTypings) {
			if (p.hasType(t))
				return true;
		}
		return false;
	}

	/**
	 * Retrieves a list of derived fields of a given type and for a context
	 * type.
	 * 
	 * @param qe
	 * @param ctx
	 *            context type.
	 * @return
	 */
	public List<? extends Field> getDerivedFields(QualifiedElement qe, String ctx) {
		// The first typing that knows ctx decides the result, even if it holds no derived fields
		// for qe; later typings are not consulted.
		for (PartialTyping p : pTypings) {
			if (p.hasType(ctx))
				return p.getDerivedFields(qe);
		}
		return Collections.emptyList();
	}

	/**
	 * Retrieves a list of derived fields of a given type and for a context
	 * type.
	 * 
	 * @param qe
	 * @param ctx
	 *            context type.
	 * @param t
	 *            a specific instance of the context.
	 * @return
	 */
	public List<? extends Field> getDerivedFields(QualifiedElement qe, String ctx, Node t) {
		// Same first-match rule as the two-argument version, with the instance t passed on to the
		// chosen typing.
		for (PartialTyping p : pTypings) {
			if (p.hasType(ctx))
				return p.getDerivedFields(qe, t);
		}
		return Collections.emptyList();
	}

	/**
	 * Retrieves the instance of the given feature for a qualified element with
	 * a given name in a given model. Returns the first in the list of partial
	 * typings. If the qualified element has a type on the complementary
	 * hierarchy, which has a feature with the same name, the result will be the
	 * hybrid version. If there is more than one feature with the given name in
	 * the model of the given qualified element or if the qualified element has
	 * more than one type on a certain model, there is no guarantee that the
	 * feature will be of a certain type.
	 * 
	 * @param m
	 *            the model of the qualified element.
	 * @param qe
	 *            the qualified element.
	 * @param property
	 *            the name of the feature we want to retrieve.
	 * @return the first feature with the given name that is suitable for the
	 *         given element.
	 */
	public Field getFeatureForClabject(Model m, QualifiedElement qe, String property) {
		// The first typing that yields a feature wins; the model type hierarchy is only searched
		// when no typing in this collection matches.
		for (PartialTyping p : pTypings) {
			Field f = p.getInstanceFeature(qe, property);
			if (f != null) {
				// An element at potency 0 with a feature at potency 1 gets its own field of that
				// name when it has one; with none, the typing's field is returned.
				if (qe.getPotency() == 0 && f.getPotency() == 1) {
					Collection<Field> fds = qe.fields(f.name());
					for (Field ff : fds) {
						return ff;
					}
				}
				return f;
			}
		}
		// Recursion climbs one model level at a time with qe's type, stopping once either the
		// model or the element has no type.
		if (m.getType() != null && qe.getType() != null) {
			PartialTypes superPTypes = ((Model) m.getType()).getPartialTypes();
			Field f = superPTypes.getFeatureForClabject((Model) m.getType(), (QualifiedElement) qe.getType(), property);
			if (f != null) {
				// A derived field from the upper level is returned as found; any other is resolved
				// to qe's own field with the same name, which may be null.
				if (f instanceof DerivedField)
					return f;
				else
					return qe.getField(f.name());
			}
		}
		return null;
	}

	/**
	 * Verify if there is a feature with the given name that is suitable for an
	 * element in the given model. If there is more than one feature with the
	 * given name in the model of the given qualified element or if the
	 * qualified element has more than one type on a certain model, there is no
	 * guarantee that the feature will be of a certain type.
	 * 
	 * @param m
	 *            the model of the qualified element.
	 * @param qe
	 *            the qualified element.
	 * @param property
	 *            the name of the feature we are searching.
	 * @return true if there is a hybrid feature with the given name that is
	 *         suitable for the given element or false if not.
	 */
	public boolean hasFeatureForClabject(Model m, QualifiedElement qe, String property) {
		if (getFeatureForClabject(m, qe, property) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Verify if a field is bound to a named partial typing type in this
	 * collection of partial typings.
	 * 
	 * @param f
	 *            a field.
	 * @return true if the given field, if not lifted, is bound to a type, or
	 *         false if not.
	 */
	public boolean isBound(Model m, Field f) {
		for (PartialTyping p : pTypings) {
			if (p.isBound(f))
				return true;
		}
		// Moves up to the model's type with the field's type; the answer is false once either
		// chain ends.
		if (m.getType() != null && f.getType() != null) {
			PartialTypes superPTypes = ((Model) m.getType()).getPartialTypes();
			return superPTypes.isBound((Model) m.getType(), (Field) f.getType());
		}
		return false;
	}

	/**
	 * Verify if a field, checked against its owner, is bound to a named
	 * partial typing type in this collection of partial typings.
	 * 
	 * @param m
	 *            the model of the field.
	 * @param f
	 *            a field.
	 * @param t
	 * 			  a qualified element 
	 * @return true if the given field, if not lifted, is bound to a type n
	 *         time, or false if not.
	 */
	public boolean isBound(Model m, Field f, QualifiedElement t) {
		for (PartialTyping p : pTypings) {
			// Each typing checks the field against its owner and the context element t.
			if (p.isBound(f.getOwner(), f, t))
				return true;
		}
		// The same t is passed unchanged at every level of the climb.
		if (m.getType() != null && f.getType() != null) {
			PartialTypes superPTypes = ((Model) m.getType()).getPartialTypes();
			return superPTypes.isBound((Model) m.getType(), (Field) f.getType(), t);
		}
		return false;
	}

	/**
	 * Retrieves the bound of a field in this collection of partial typings. The
	 * implementation returns the first bound in the collection of partial
	 * typings, then looks in the model type's.
	 * 
	 * @param f
	 *            a field
	 * @return the bound of the given field in this collection of partial
	 *         typings, or null if there is no bound for this field on this
	 *         collection of partial typings.
	 */
	public Clabject getBound(Model m, Field f) {
		for (PartialTyping p : pTypings) {
			Clabject c = p.getBound(f);
			if (c != null)
				return c;
		}
		if (m.getType() != null && f.getType() != null) {
			PartialTypes superPTypes = ((Model) m.getType()).getPartialTypes();
			return superPTypes.getBound((Model) m.getType(), (Field) f.getType());
		}
		return null;
	}

	/**
	 * Retrieves the bound of a field in this collection of partial typings. The
	 * implementation returns the first bound in the collection of partial
	 * typings.
	 * 
	 * @param f
	 *            a field
	 * @param number
	 *            number of the partial typing we want to retrieve
	 * @return the bound of the given field in this collection of partial
	 *         typings, or null if there is no bound for this field on this
	 *         collection of partial typings.
	 */
	public Clabject getBound(Model m, Field f, int number) {
		try {
			// number is 1-based: 1 selects the first typing added.
			PartialTyping p = pTypings.get(number - 1);
			// An out-of-range number is caught and falls through to the lookup in the model's
			// type, which ignores number.
			if (p != null)
				return p.getBound(f);
		} catch (IndexOutOfBoundsException e) {
		}
		if (m.getType() != null && f.getType() != null) {
			PartialTypes superPTypes = ((Model) m.getType()).getPartialTypes();
			return superPTypes.getBound((Model) m.getType(), (Field) f.getType());
		}
		return null;
	}

	/**
	 * Retrieves the bound of a field in this collection of partial typings in a
	 * given model. The implementation returns the kth bound in the collection
	 * of partial typings.
	 * 
	 * @param f
	 *            a field
	 * @param number
	 *            number of the partial typing we want to retrieve
	 * @return the bound of the given field in this collection of partial
	 *         typings, or null if there is no bound for this field on this
	 *         collection of partial typings.
	 */
	public Clabject getBoundAt(Model from, Model model, Field f, int number) {
		int idx = 0;
		// Only typings that give a non-null bound are counted, so number 2 returns the second such
		// bound, not the bound of the second typing.
		for (PartialTyping p : pTypings) {
			Clabject c = p.getBound(f, model);
			if (c != null) {
				idx++;
				if (idx == number) {
					return c;
				}
			}
		}
		// The count starts again from zero in the model type's typings, since idx is local to each
		// call.
		if (from.getType() != null && f.getType() != null) {
			PartialTypes superPTypes = ((Model) from.getType()).getPartialTypes();
			return superPTypes.getBoundAt((Model) from.getType(), model, (Field) f.getType(), number);
		}
		return null;
	}

	/**
	 * Evaluates all constraints on a ceratin host and a certain trigger point.
	 * 
	 * @param host
	 *            the concerning host.
	 * @param event
	 *            the trigger point to evaluate.
	 * @return a collection of constraint violations.
	 */
	public Collection<JmiException> evalConstraints(Model host, Constraint.Trigger event) {
		List<JmiException> res = new ArrayList<JmiException>();
		for (PartialTyping p : pTypings) {
			// Violations from all typings are gathered; none stops evaluation of the others.
			res.addAll(p.evalConstraints(host, event));
		}
		return res;
	}

	/**
	 * Retrieves a list of all super-types of the model type of this partial
	 * typings.
	 * 
	 * @return
	 */
	public List<Model> getAllModelTypes() {
		List<Model> modelTypes = new ArrayList<Model>();
		for (PartialTyping p : pTypings) {
			// Follows each typing's model up its type chain; shared ancestors appear once per
			// typing.
			Model mType = p.getModelType();
			while (mType != null) {
				modelTypes.add(mType);
				mType = (Model) mType.getType();
			}
		}
		return modelTypes;
	}

	public QualifiedElement getBound(String name) {
		for (PartialTyping p : pTypings) {
			Model mType = p.getModelType();
			// Returns the element from the first model type that has one with this name.
			QualifiedElement qe = mType.getQualifiedElement(name);
			if (qe != null) {
				return qe;
			}
		}
		return null;
	}

	public List<Model> getModelTypes() {
		return pTypings.stream().map(t -> t.getModelType()).collect(Collectors.toList());
	}
}
