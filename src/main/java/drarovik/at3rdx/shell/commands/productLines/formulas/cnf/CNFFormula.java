/*
 * A conjunction of CNFClauses, used to build and combine CNF forms of formulas and pass them to
 * SAT4J. Each constructor fills the clause list and records any true or false constant literal,
 * which toString appends and getAssumptions turns into solver assumptions for the variables past
 * the features. disjunction distributes two formulas clause by clause; add and addClause append
 * without refreshing the stored constants.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas.cnf;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.shell.commands.productLines.features.impl.FeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseFalse;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseFeature;
import drarovik.at3rdx.shell.commands.productLines.formulas.ClauseTrue;
import drarovik.at3rdx.shell.commands.productLines.formulas.Constant;

import org.sat4j.core.VecInt;
import org.sat4j.specs.IVecInt;

public class CNFFormula {

	private List<CNFClause> clauses = new ArrayList<>();
	private ClauseFeature trueConstant;
	private ClauseFeature falseConstant;

	/**
	 * Copies the given clauses, then scans them for constants.
	 */
	public CNFFormula(List<CNFClause> cls) {
		clauses.addAll(cls);
		setTrueAndFalse();
	}

	/**
	 * Stores the first true constant and the first false constant found.
	 */
	private void setTrueAndFalse() {
		// Each loop stops at its first hit, and a field stays unchanged when no clause holds that
		// constant.
		for (CNFClause cc : clauses) {
			if(cc.getTrue()!=null){
				trueConstant = cc.getTrue();
				break;
			}
		}
		for (CNFClause cc : clauses) {
			if(cc.getFalse()!=null){
				falseConstant = cc.getFalse();
				break;
			}
		}
	}

	public CNFFormula(ClauseFeature clauseFeature) {
		clauses.add(new CNFClause(clauseFeature));
		setTrueAndFalse();
	}

	/**
	 * Sets the constant field directly rather than scanning.
	 */
	public CNFFormula(Constant constant) {
		if (constant.isTrue()) {
			trueConstant = new ClauseTrue();
			clauses.add(new CNFClause(trueConstant));
		} else {
			falseConstant = new ClauseFalse();
			clauses.add(new CNFClause(falseConstant));
		}
	}

	/**
	 * No clauses and no constants; disjunction uses it as an accumulator.
	 */
	public CNFFormula() {
	}

	public List<CNFClause> clauses() {
		return clauses;
	}

	public void addClause(List<ClauseFeature> clause) {
		clauses.add(new CNFClause(clause));
	}

	public String toString() {
		String result = "";
		int i = 1;
		for (CNFClause cl : clauses) {
			// Clauses are joined by " and" and a newline, with nothing after the last.
			result += ("(" + cl.toString() + ")") + (i == clauses.size() ? ""  : " and\n");
			i++;
		}
		if (trueConstant != null) {
			result += "and " + trueConstant.toString();
		}
		if (falseConstant != null) {
			result += "and not " + falseConstant.toString();
		}

		return result;
	}
	/**
	 * Appends the other formula's clause objects themselves, not copies, leaving this formula's
	 * constants unchanged.
	 */
	public void add(CNFFormula cnf){
		if(cnf.clauses!=null){
			for(CNFClause cl: cnf.clauses){
				clauses.add(cl);
			}
		}
		
	}
	/**
	 * (a)(b) or (c) gives (a or c)(b or c); if either side has no clauses, the result has none.
	 */
	public CNFFormula disjunction(CNFFormula l2) {
		CNFFormula disjunction = new CNFFormula();
		for (CNFClause c1 : this.clauses) {
			for (CNFClause c2 : l2.clauses) {
				List<ClauseFeature> features = new ArrayList<>();
				features.addAll(c1.getLiterals());
				features.addAll(c2.getLiterals());
				disjunction.addClause(features);
			}
		}
		// Constants are recomputed from the combined clauses.
		disjunction.setTrueAndFalse();
		return disjunction;
	}
	/**
	 * With n features, n+1 stands for the true constant and n+2 for the false one, matching their
	 * toInteger values; for n=3 it pushes 4 and 5, making literal 4 true and literal -5 false.
	 */
	public IVecInt getAssumptions(FeatureProvider fp) {
		IVecInt assumptions = new VecInt();
		if(trueConstant !=null){
			assumptions.push(fp.getFeatures().size()+1);
		}
		if(falseConstant !=null){
			assumptions.push(fp.getFeatures().size()+2);
		}
		return assumptions;
	}	
}
