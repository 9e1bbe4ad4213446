package drarovik.at3rdx.kernel.flatten;

import java.util.LinkedHashMap;
import java.util.Map;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.constraints.Constraint;

/**
 * Static flattening: the clone keeps every node and field that still has potency, under its own
 * name and cardinality, as it can be instantiated at the level just below the model. The
 * constraints of potency 1 become invariants.
 */
public class StaticFlattener extends AbstractFlattener {

	public void flatten(Model model, Model clone) {
		Map<Node, Node> copies = new LinkedHashMap<Node, Node>();
		for (Node n : nodes(model))
			if (n.getPotency() != 0)
				copies.put(n, addClass(clone, n.name(), n.isAbstract()));
		for (Map.Entry<Node, Node> e : copies.entrySet()) {
			Node n = e.getKey();
			Node c = e.getValue();
			c.setCardinality(n.getMinimum(), n.getMaximum());
			for (Classifier g : n.getGeneral())
				if (copies.containsKey(g))
					c.setGeneral(copies.get(g));
			for (Field f : n.fields())
				if (f.getPotency() != 0)
					copyField(c, f, copies.get(f.getFieldType()));
			for (Constraint k : n.getConstraints())
				if (k.getPotency() == 1)
					addInvariant(c, k);
		}
	}
}
