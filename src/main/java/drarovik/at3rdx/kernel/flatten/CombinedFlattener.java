package drarovik.at3rdx.kernel.flatten;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.constraints.Constraint;

/**
 * Combined flattening: the static flattening gives the classes of the level just below the model
 * (named as the nodes), and the explicit flattening the classes of the levels below that one,
 * whose top classes refer to the static ones as their types.
 */
public class CombinedFlattener extends AbstractFlattener {

	private StaticFlattener staticFlattener;

	private ExplicitFlattener explicitFlattener;

	public CombinedFlattener(StaticFlattener sf, ExplicitFlattener ef) {
		this.staticFlattener = sf;
		this.explicitFlattener = ef;
	}

	public void flatten(Model model, Model clone) {
		staticFlattener.flatten(model, clone);
		explicitFlattener.flatten(model, clone, model.getPotency() - 2);
	}

	/**
	 * The invariants found by both flattenings.
	 */
	@Override
	public Map<Node, List<Constraint>> getInvariants() {
		Map<Node, List<Constraint>> res = new LinkedHashMap<Node, List<Constraint>>();
		for (Map<Node, List<Constraint>> m : List.of(staticFlattener.getInvariants(), explicitFlattener.getInvariants()))
			for (Map.Entry<Node, List<Constraint>> e : m.entrySet()) {
				if (!res.containsKey(e.getKey()))
					res.put(e.getKey(), new ArrayList<Constraint>());
				res.get(e.getKey()).addAll(e.getValue());
			}
		return res;
	}
}
