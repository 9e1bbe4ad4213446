package drarovik.at3rdx.kernel.flatten;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.constraints.Constraint;

/**
 * Flattens a multi-level model into a model of potency 1 (the clone): each class of the clone is a
 * node of potency 1 whose fields become slots in the clone's instances. The constraints met on the
 * way are kept for each class of the clone, to be written as invariants.
 */
public abstract class AbstractFlattener {

	/**
	 * The constraints that hold for the instances of each class of the clone
	 */
	protected Map<Node, List<Constraint>> invariants = new LinkedHashMap<Node, List<Constraint>>();

	/**
	 * Adds to clone the classes that stand for the nodes of model.
	 */
	public abstract void flatten(Model model, Model clone);

	/**
	 * @return the constraints of each class of the clone, in the order found
	 */
	public Map<Node, List<Constraint>> getInvariants() {
		return invariants;
	}

	/**
	 * The nodes among the children of model, in order, then those of the models it extends.
	 */
	protected List<Node> nodes(Model model) {
		List<Node> res = new ArrayList<Node>();
		for (QualifiedElement qe : model.getChildren())
			if (qe instanceof Node)
				res.add((Node) qe);
		for (Model e : model.getExtends())
			for (Node n : nodes(e))
				if (!res.contains(n))
					res.add(n);
		return res;
	}

	/**
	 * A new class (node of potency 1) of the clone.
	 */
	protected Node addClass(Model clone, String name, boolean isAbstract) {
		return new Node(name, isAbstract, 1, clone);
	}

	/**
	 * A new field of potency 1 of cls, with the given type and cardinality.
	 */
	protected Field addField(Node cls, String name, Type fieldType, int min, int max) {
		Field f = new Field(name, fieldType, 1, cls);
		f.setCardinality(min, max);
		// the value is made again, as a collection when the cardinality asks for one
		f.createValue();
		cls.add(f);
		return f;
	}

	/**
	 * Copies field orig into cls with the same name and cardinality: a data field keeps its type
	 * and initial value, a reference gets target (the class standing for its node type) as type.
	 * A reference whose target has no class in the clone is left out.
	 */
	protected void copyField(Node cls, Field orig, Node target) {
		Type t = orig.getFieldType();
		if (t == null || orig.isDerived())
			return;
		if (t.isDataType()) {
			Field f = addField(cls, orig.name(), t, orig.getMinimum(), orig.getMaximum());
			if (orig.isSet())
				f.setInitialValue(orig.get().getValue());
		} else if (target != null)
			addField(cls, orig.name(), target, orig.getMinimum(), orig.getMaximum());
	}

	/**
	 * Records c as an invariant of class cls.
	 */
	protected void addInvariant(Node cls, Constraint c) {
		List<Constraint> l = invariants.get(cls);
		if (l == null) {
			l = new ArrayList<Constraint>();
			invariants.put(cls, l);
		}
		l.add(c);
	}
}
