package drarovik.at3rdx.kernel.typing;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;

/**
 * Utility functions to manage more easily multiple hierarchies for a given
 * model.
 *
 */
public class TypingUtil {

	public static Model getCommonAncestor(Model m1, Model m2) {
		List<Model> m1Ancestors;
		boolean found = false;
		Model ind = m1;

		// direct types checking to build the ancestors list of m1
		m1Ancestors = new ArrayList<>();
		// The candidates are m1's direct type followed by all its partial model types.
		if (m1.getType() != null) {
			m1Ancestors.add((Model) m1.getType());
		}
		m1Ancestors.addAll(m1.getAllPartialModelTypes());

		do {
			for (Model idx : m1Ancestors) {
				// A candidate matches if it is an ontological ancestor of m2 or the name of one of
				// m2's partial types.
				if (m2.allAncestorTypes().contains(idx)) {
					return idx;
				} else {
					if (m2.hasPartialType(idx.name())) {
						return idx;
					}
				}
			}
			// On no match, the candidates are rebuilt from the next model up m1's type chain; null
			// is returned once the chain runs out.
			ind = (Model) ind.getType();
			if (ind != null) {
				// Adds super-types of ind
				m1Ancestors.clear();
				if (ind.getType() != null) {
					m1Ancestors.add((Model) ind.getType());
				}
				m1Ancestors.addAll(ind.getAllPartialModelTypes());
			}

		} while (found || ind != null);
		return null;
	}

}
