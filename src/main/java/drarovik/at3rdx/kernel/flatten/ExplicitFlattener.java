package drarovik.at3rdx.kernel.flatten;

import java.util.LinkedHashMap;
import java.util.Map;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.constraints.Constraint;

/**
 * Explicit flattening: one class per node and level below the model (level L holds the elements
 * of potency L), named Node_L. The classes of the level just below the model keep the node's
 * cardinality. Each class has the fields that get their values at that level, the
 * constraints evaluated there as invariants, and a mandatory reference type_Node to the class of
 * its type at the level above.
 */
public class ExplicitFlattener extends AbstractFlattener {

	/**
	 * Flattens every level below the model, from potency - 1 down to 0.
	 */
	public void flatten(Model model, Model clone) {
		flatten(model, clone, model.getPotency() - 1);
	}

	/**
	 * Flattens the levels from top down to 0. The classes of level top refer to the class named as
	 * the node itself, when the clone has one for the level above (as the static flattening adds).
	 */
	public void flatten(Model model, Model clone, int top) {
		int p = model.getPotency();
		for (int level = top; level >= 0; level--) {
			Map<Node, Node> copies = new LinkedHashMap<Node, Node>();
			for (Node n : nodes(model))
				if (existsAt(n, p, level))
					copies.put(n, addClass(clone, className(n, level), n.isAbstract()));
			for (Map.Entry<Node, Node> e : copies.entrySet()) {
				Node n = e.getKey();
				Node c = e.getValue();
				if (level == p - 1)
					c.setCardinality(n.getMinimum(), n.getMaximum());
				for (Classifier g : n.getGeneral())
					if (copies.containsKey(g))
						c.setGeneral(copies.get(g));
				for (Field f : n.fields())
					if (f.getPotency() != 0 && valueLevel(f.getPotency(), p) == level)
						copyField(c, f, copies.get(f.getFieldType()));
				for (Constraint k : n.getConstraints())
					if (k.getPotency() != 0 && valueLevel(k.getPotency(), p) == level)
						addInvariant(c, k);
				QualifiedElement up = clone.getOwnQualifiedElement(className(n, level + 1));
				if (up == null && level + 1 == p - 1)
					up = clone.getOwnQualifiedElement(n.name());
				if (up instanceof Node)
					addField(c, "type_" + n.name(), (Node) up, 1, 1);
			}
		}
	}

	/**
	 * The name of the class standing for n at level.
	 */
	protected String className(Node n, int level) {
		return n.name() + "_" + level;
	}

	/**
	 * A node of potency k in a model of potency p has elements at the levels p-1 down to p-k
	 * (every level when k is unbounded).
	 */
	protected boolean existsAt(Node n, int p, int level) {
		int k = n.getPotency();
		return level < p && (k == -1 || p - level <= k);
	}

	/**
	 * The level at which something of potency pot, in a model of potency p, is evaluated: pot
	 * levels below the model (the lowest level when unbounded).
	 */
	protected int valueLevel(int pot, int p) {
		return pot == -1 ? 0 : p - pot;
	}
}
