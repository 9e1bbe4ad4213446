/*
 * Builds a Phone model with three plain nodes A, B and C and wraps them as features through
 * FeatureProvider. Boolean formulas over these features are then checked in three ways: the CNF
 * text, satisfiability with sat4j, and evaluation against feature values set on the provider.
 */
package drarovik.at3rdx.shell.commands.productLines.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.shell.commands.productLines.features.impl.FeatureProvider;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFClause;
import drarovik.at3rdx.shell.commands.productLines.formulas.cnf.CNFFormula;

/**
 * Presence conditions over the features of a small feature model: CNF, evaluation, sat4j.
 */
public class FormulasTest {

	private FeatureProvider fp;
	private ClauseFeature a, b, c;

	@Before
	public void setUp() throws Exception {
		Model m = new Model("Phone");
		for (String n : new String[] { "A", "B", "C" })
			new Node(n, false, 1, m);
		fp = new FeatureProvider(m);
		a = new ClauseFeature(fp.getFeature("A"));
		b = new ClauseFeature(fp.getFeature("B"));
		c = new ClauseFeature(fp.getFeature("C"));
	}

	/**
	 * Each CNF clause is added to a fresh default sat4j solver. A ContradictionException while
	 * adding means the clauses already conflict, so false is returned; otherwise the solver is
	 * asked under the formula's assumptions.
	 */
	private boolean sat(BoolFormula f) throws Exception {
		CNFFormula cnf = f.toCNF();
		ISolver s = SolverFactory.newDefault();
		try {
			for (CNFClause cl : cnf.clauses())
				s.addClause(cl.toVecInt(fp.getFeatures()));
		} catch (ContradictionException e) {
			return false;
		}
		return s.isSatisfiable(cnf.getAssumptions(fp));
	}

	private static String cnf(BoolFormula f) {
		// Puts the CNF on one line so it can be compared as a single string.
		return f.toCNF().toString().replace("\n", " ");
	}

	@Test
	public void presenceCondition() throws Exception {
		// (A -> B) and not (C or false)
		BoolFormula pc = new AndFormula(new ImpliesFormula(a, b), new NotFormula(new OrFormula(c, new Constant("false"))));
		// The implication becomes not A or B, and not (C or false) becomes a clause not C plus a
		// clause true.
		assertEquals("(not A or B) and (not C) and (true)and true", cnf(pc));
		assertTrue(sat(pc));
		assertFalse(sat(new AndFormula(pc, new AndFormula(a, new NotFormula(b)))));
		// With only A set, the formula has no value yet. Once B and C are set it can be evaluated:
		// with A true and B false the implication fails, and with B true it holds.
		fp.setValue("A", true);
		assertFalse(pc.hasValue(fp));
		fp.setValue("B", false);
		fp.setValue("C", false);
		assertTrue(pc.hasValue(fp));
		assertFalse(pc.eval(fp));
		fp.setValue("B", true);
		assertTrue(pc.eval(fp));
	}

	@Test
	public void cnfRules() throws Exception {
		// Checks De Morgan, negated implication, distribution of or over and, and double negation,
		// each through its CNF text.
		assertEquals("(not A or not B)", cnf(new NotFormula(new AndFormula(a, b))));
		assertEquals("(A) and (not B)", cnf(new NotFormula(new ImpliesFormula(a, b))));
		assertEquals("(A or C) and (B or C)", cnf(new OrFormula(new AndFormula(a, b), c)));
		assertEquals("(A)", cnf(new NotFormula(new NotFormula(a))));
		assertFalse(sat(new AndFormula(a, new Constant("false"))));
		assertTrue(sat(new OrFormula(a, new Constant("false"))));
		assertFalse(sat(new AndFormula(new OrFormula(a, new Constant("false")), new NotFormula(a))));
		assertTrue(sat(new ImpliesFormula(new Constant("true"), a)));
		assertFalse(sat(new AndFormula(new ImpliesFormula(new Constant("true"), a), new NotFormula(a))));
		assertFalse(sat(new NotFormula(new ClauseTrue())));
		assertTrue(sat(new NotFormula(new ClauseFalse())));
		assertFalse(new ClauseFalse().eval(fp));
	}
}
