package drarovik.at3rdx.shell.commands.facets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.actions.AddFacetAction;
import drarovik.at3rdx.kernel.actions.DeleteFacetAction;
import drarovik.at3rdx.kernel.actions.ModelAction;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.constraints.EVLConstraints.TriggerEVLRawConstraint;
import drarovik.at3rdx.kernel.exceptions.At3ConstraintViolationException;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;
import drarovik.at3rdx.kernel.facets.ExtensionRule;
import drarovik.at3rdx.kernel.facets.Facet;
import drarovik.at3rdx.kernel.facets.FacetQuery;
import drarovik.at3rdx.shell.commands.AddFacet;
import drarovik.at3rdx.shell.commands.ShellCommand;

/**
 * Adds a law facet to all the instances of a type node:
 * {@code addlawfacet <query> <Model>.<TypeNode> <Model>.<FacetType> <facetName> [with ...]}.
 * The law is an extension rule recorded on the type node (and its subtypes). Every instance,
 * existing or created later, gets a constraint that, when evaluated (at creation and at verify),
 * adds the facet if the query selects the instance and takes it away if it no longer does.
 */
public class AddAllLawFacets extends AddFacet {

	private Node typeNode;
	private ExtensionRule rule;

	public AddAllLawFacets() {
	}

	public AddAllLawFacets(FacetQuery fq, String condition, Node typeNode, Facet facet) {
		super(fq, facet);
		this.condition = condition;
		this.typeNode = typeNode;
	}

	@Override
	public String name() {
		return "addlawfacet";
	}

	@Override
	public String help() {
		return "adds a facet to the instances of a type selected by a query, now and whenever they are created or verified";
	}

	@Override
	public List<String> params() {
		List<String> al = new ArrayList<>();
		al.add("query");
		al.add("Model.TypeNode");
		al.add("Model.FacetType");
		al.add("facet-name");
		al.add("[with field = hostField | field = $eol$, ...]");
		return al;
	}

	@Override
	public String getResponse() {
		List<String> given = new ArrayList<>();
		String name = patternFacets.get(0).getName();
		for (Instance i : typeNode.allInstances())
			if (i instanceof Node && ((Node) i).getFacet(name) != null)
				given.add(((Node) i).name());
		StringBuilder sb = new StringBuilder("Law facet ").append(name).append(" added to ")
				.append(typeNode.name()).append(", given to ").append(given);
		if (errors.size() > 0)
			sb.append("; errors ").append(errors);
		return sb.toString();
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		this.tokenizer = st;
		this.br = br;
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		FacetQuery fq = readQuery();
		String cond = condition;
		Node type = readType();
		Node facetType = readType();
		if (st.nextToken() != StreamTokenizer.TT_WORD)
			return null;
		Facet facet = new Facet(st.sval, facetType);
		readBindings(facet);
		return new AddAllLawFacets(fq, cond, type, facet);
	}

	@Override
	public boolean checkPreCondition() {
		return typeNode != null && patternFacets != null && !patternFacets.isEmpty();
	}

	/**
	 * Records the rule on the type node and its subtypes, and gives every existing instance the
	 * facet constraints, evaluated at once.
	 */
	@Override
	public Object execute() throws At3Exception {
		if (!checkPreCondition())
			throw new At3Exception("no type node or facet to add");
		rule = new ExtensionRule(new LawQuery(typeNode, query, condition), patternFacets);
		typeNode.addExtensionRule(rule, this);
		for (Classifier c : typeNode.allSubTypes())
			if (c instanceof Node)
				((Node) c).addExtensionRule(rule, this);
		for (Instance i : typeNode.allInstances()) {
			if (!(i instanceof Node))
				continue;
			for (Facet f : rule.getFacets()) {
				try {
					addFacetConstraints(rule, (Node) i, f, true);
				} catch (At3Exception e) {
					errors.add(e.getMessage());
				}
			}
		}
		return rule;
	}

	/**
	 * Gives inst a constraint, filed under the facet's name, that adds the facet when the rule's
	 * query selects inst and takes it away when it no longer does. It has potency 0 (it is about
	 * inst itself) and is evaluated at verify and at creation; when eval is set, also now.
	 */
	public void addFacetConstraints(ExtensionRule er, Node inst, Facet f, boolean eval) {
		TriggerEVLRawConstraint c = new TriggerEVLRawConstraint(f.getName() + "Law", 0,
				new LawFacetAction(er, f, inst.name()));
		c.getTriggers().add(Constraint.Trigger.CREATE);
		inst.addConstraintForFacet(f.getName(), c);
		if (eval && inst.container() != null)
			c.evaluate(inst.container(), inst);
	}

	/**
	 * True when the query selects n in n's model; a query that fails on n does not select it.
	 */
	static boolean holds(FacetQuery q, Node n) {
		if (q instanceof LawQuery)
			return ((LawQuery) q).holds(n);
		try {
			return q.getTargets(n.container()).contains(n);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The query of a law: the instances of a type node that a query selects. A condition is
	 * evaluated on each instance alone.
	 */
	static class LawQuery extends FacetQuery {
		private Node type;
		private FacetQuery selection;
		private EOLExpression condition;

		LawQuery(Node type, FacetQuery selection, String condition) {
			this.type = type;
			this.selection = selection;
			if (condition != null)
				this.condition = new EOLExpression(0, condition);
		}

		boolean holds(Node n) {
			if (!type.isInstance(n))
				return false;
			if (condition == null)
				return AddAllLawFacets.holds(selection, n);
			try {
				return Boolean.TRUE.equals(condition.evaluate(n.container(), n));
			} catch (RuntimeException e) {
				return false;
			}
		}

		@Override
		public List<Node> getTargets(Model m) {
			List<Node> res = new ArrayList<>();
			for (QualifiedElement qe : m.getChildren())
				if (qe instanceof Node && holds((Node) qe))
					res.add((Node) qe);
			return res;
		}

		@Override
		public String toString() {
			return type.name() + (condition != null ? " " + condition : " " + selection);
		}
	}

	/**
	 * The code of a law's constraint on a host: adds the facet with AddFacetAction when the
	 * rule's query holds and the host lacks it, removes it with DeleteFacetAction (and drops the
	 * facet element when no other host bears it) when the query no longer holds. A facet that
	 * cannot be added is reported as a violation.
	 */
	static class LawFacetAction extends ModelAction {
		private ExtensionRule er;
		private Facet facet;

		LawFacetAction(ExtensionRule er, Facet facet, String owner) {
			super(0, owner, facet.getName(), null);
			this.er = er;
			this.facet = facet;
		}

		@Override
		public String getText() {
			return "law(" + er.getQuery() + ", " + facet.getName() + ")";
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T evaluate(Model m, QualifiedElement context) throws At3Exception {
			if (!(context instanceof Node))
				return null;
			Node n = (Node) context;
			boolean applies = AddAllLawFacets.holds(er.getQuery(), n);
			QualifiedElement current = n.getFacet(facet.getName());
			try {
				if (applies && current == null)
					new AddFacetAction(n.name(), facet.getName(), facet.getType(), er).evaluate(m, n);
				else if (!applies && current != null) {
					new DeleteFacetAction(n.name(), facet.getName()).evaluate(m, n);
					Model host = current.container();
					if (host != null && !host.getFacetCache().allFacets().contains(current)) {
						host.removeChildren(current);
						current.setContainer(null);
					}
				}
			} catch (At3Exception e) {
				VirtualMachine.instance().setEvalFieldConstraints(true);
				throw new At3ConstraintViolationException(n, facet.getName() + "Law", e.getMessage(), "error");
			}
			return (T) Boolean.TRUE;
		}
	}
}
