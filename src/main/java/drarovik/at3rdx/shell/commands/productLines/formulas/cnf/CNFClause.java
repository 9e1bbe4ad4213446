/*
 * A disjunction of literals within a CNF formula. It keeps the literals in a list, finds the first
 * true or false constant among them, renders them joined by "or", and encodes them as a SAT4J
 * integer vector by mapping each literal through a feature dictionary.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas.cnf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.IFeature;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseFalse;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseFeature;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseTrue;

import org.sat4j.core.VecInt;
import org.sat4j.specs.IVecInt;

public class CNFClause {

	private List<ClauseFeature> featuresliterals = new ArrayList<>();

	/**
	 * Literals are copied into this clause's own list; getLiterals returns that list itself, so
	 * changes made through it alter the clause.
	 */
	public CNFClause(ClauseFeature...cf) {
		featuresliterals.addAll(Arrays.asList(cf));
	}
	public List<ClauseFeature> getLiterals(){
		return featuresliterals;
	}
	public CNFClause(List<ClauseFeature> clause) {
		featuresliterals.addAll(clause);
	}

	/**
	 * Returns the first ClauseTrue literal, or null when there is none.
	 */
	public ClauseFeature getTrue() {
		for (ClauseFeature cf : featuresliterals) {
			if (cf instanceof ClauseTrue) {
				return cf;
			}
		}
		return null;
	}

	/**
	 * Returns the first ClauseFalse literal, or null when there is none.
	 */
	public ClauseFeature getFalse() {
		for (ClauseFeature cf : featuresliterals) {
			if (cf instanceof ClauseFalse) {
				return cf;
			}
		}
		return null;
	}

	/**
	 * Each literal is encoded with the same dictionary, in list order; a clause holding the true
	 * and false constants over 3 features yields [4, -5].
	 */
	public IVecInt toVecInt(List<IFeature> dict) {
		int[] intRep = new int[featuresliterals.size()];
		int idx = 0;
		for (ClauseFeature cf : featuresliterals) {
			intRep[idx++] = cf.toInteger(dict);
		}
		return new VecInt(intRep);
	}

	@Override
	public String toString() {
		String result = "";
		boolean first = true;
		for (ClauseFeature cf : featuresliterals) {
			if (first) {
				first = false;
			} else {
				result += " or ";
			}
			result += cf.toString();
		}
		return result;
	}

}
