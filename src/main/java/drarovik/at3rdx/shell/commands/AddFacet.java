package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drarovik.at3rdx.kernel.AdapterSyncField;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.FieldRelationKind;
import drarovik.at3rdx.kernel.MirrorField;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.SyncField;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3IncompatibleFacets;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLRawSnippet;
import drarovik.at3rdx.kernel.facets.Facet;
import drarovik.at3rdx.kernel.facets.FacetInterface;
import drarovik.at3rdx.kernel.facets.FacetQuery;
import drarovik.at3rdx.parse.exceptions.MDunexpectedToken;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotSetException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;
import drarovik.at3rdx.shell.commands.refactoring.facets.ConstraintSelection;
import drarovik.at3rdx.shell.commands.refactoring.facets.ObjectSelection;

/**
 * Adds a facet to every clabject a facet query selects in the context model:
 * {@code addfacet <query> <Model>.<Type> <facetName> [with field = hostField | field = $eol$, ...]}.
 * The facet is a new instance of the type, made in the host's own model as a ghost element, and
 * is borne by the host under the facet name. A field bound to a host field mirrors it; a field
 * bound to an EOL expression on the host is recomputed whenever a host field the expression reads
 * changes.
 */
public class AddFacet extends FacetRefactoring {

	/**
	 * The facets to add to each target
	 */
	protected List<Facet> patternFacets;

	/**
	 * The facet type, for facets that give none
	 */
	protected QualifiedElement qeType;

	/**
	 * The text of the query when it is an EOL condition, null otherwise
	 */
	protected String condition;

	protected List<String> errors = new ArrayList<>();

	public AddFacet() {
		super(null);
	}

	public AddFacet(FacetQuery fq, Facet facet) {
		super(fq);
		this.patternFacets = new ArrayList<>();
		this.patternFacets.add(facet);
		this.qeType = facet.getType();
	}

	@Override
	public String getResponse() {
		if (errors.size() == 0)
			return new StringBuilder("Added facet ").append(patternFacets.get(0).getName())
					.append(" to clabject(s) ").append(targets).toString();
		return new StringBuilder("Errors adding facets ").append(errors).toString();
	}

	@Override
	public String help() {
		return "adds a facet to a clabject";
	}

	@Override
	public String name() {
		return "addfacet";
	}

	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<>();
		al.add("query");
		al.add("Model.Type");
		al.add("facet-name");
		al.add("[with field = hostField | field = $eol$, ...]");
		return al;
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		this.tokenizer = st;
		this.br = br;
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		FacetQuery fq = readQuery();
		QualifiedElement type = readType();
		if (st.nextToken() != StreamTokenizer.TT_WORD)
			return null;
		Facet facet = new Facet(st.sval, type);
		readBindings(facet);
		return new AddFacet(fq, facet);
	}

	/**
	 * Reads the query: a "$" condition, a "[" set, or a single object name.
	 */
	protected FacetQuery readQuery() throws IOException {
		condition = null;
		int token = tokenizer.nextToken();
		if (token == '$') {
			condition = readEOLText();
			return new ConstraintSelection(condition);
		}
		if (token == '[')
			return readSet();
		if (token == StreamTokenizer.TT_WORD)
			return new ObjectSelection(tokenizer.sval);
		throw new MDunexpectedToken(token, tokenizer, "$, [ or object name");
	}

	/**
	 * Reads a type written Model.Type and returns it.
	 *
	 * @throws At3IllegalAccessException if no loaded model has it
	 */
	protected Node readType() throws IOException {
		int token = tokenizer.nextToken();
		if (token != StreamTokenizer.TT_WORD)
			throw new MDunexpectedToken(token, tokenizer, "Model.Type");
		String name = tokenizer.sval;
		QualifiedElement qe = null;
		if (name.contains("."))
			qe = VirtualMachine.instance().getQualifiedElement(Arrays.asList(name.split("\\.")));
		if (!(qe instanceof Node))
			throw new At3Exception("Unknown node type " + name + " (written Model.Type)");
		return (Node) qe;
	}

	/**
	 * Reads the optional "with f = hostField, g = $eol$, ..." into facet.
	 */
	protected void readBindings(Facet facet) throws IOException {
		int token = tokenizer.nextToken();
		if (token == StreamTokenizer.TT_EOF)
			return;
		if (token != StreamTokenizer.TT_WORD || !tokenizer.sval.equals("with"))
			throw new MDunexpectedToken(token, tokenizer, "with");
		do {
			token = tokenizer.nextToken();
			if (token != StreamTokenizer.TT_WORD)
				throw new MDunexpectedToken(token, tokenizer, "facet field name");
			String facetField = tokenizer.sval;
			token = tokenizer.nextToken();
			if (token != '=')
				throw new MDunexpectedToken(token, tokenizer, "=");
			token = tokenizer.nextToken();
			if (token == '$')
				facet.addEOLBinding(facetField, readEOLText());
			else if (token == StreamTokenizer.TT_WORD)
				facet.addFieldBinding(facetField, tokenizer.sval);
			else
				throw new MDunexpectedToken(token, tokenizer, "host field name or $eol$");
			token = tokenizer.nextToken();
		} while (token == ',');
		if (token != StreamTokenizer.TT_EOF)
			throw new MDunexpectedToken(token, tokenizer, ", or end of line");
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {
		if (patternFacets == null || patternFacets.isEmpty() || patternFacets.get(0).getName() == null)
			throw new CannotSetException("", "facet name not specified");
		targets = query.getTargets(ctx);
		return true;
	}

	@Override
	public Object execute() throws At3Exception {
		if (!checkPreCondition())
			throw new CannotSetException(query.toString(), "add facet precondition violated!");
		for (Node t : targets)
			addFacets(t, 0);
		return null;
	}

	/**
	 * Adds to target the pattern facets from position idx on. A facet whose name target already
	 * bears is skipped and recorded as an error.
	 *
	 * @throws At3IncompatibleFacets if the facet type cannot go with a facet target has
	 */
	public void addFacets(Node target, int idx) {
		for (int i = idx; i < patternFacets.size(); i++) {
			Facet f = patternFacets.get(i);
			if (target.getFacet(f.getName()) != null) {
				errors.add(new StringBuilder("facet ").append(f.getName()).append(" already in object ")
						.append(target).toString());
				continue;
			}
			QualifiedElement type = (f.getType() != null) ? f.getType() : qeType;
			QualifiedElement facet = createFacetInstance(target, type, f.getName());
			try {
				checkBindings(target, f, facet);
				target.addFacet(f.getName(), facet);
			} catch (At3Exception e) {
				deleteGhost(facet);
				throw e;
			}
			bindFields(target, f, facet);
		}
	}

	/**
	 * A new instance of type in the host's model, a ghost element there: the host's model is
	 * allowed children of type, written Model.Type, and the instance is made by the factory of
	 * the type's model (or by the type itself, when its model has no factory).
	 */
	protected QualifiedElement createFacetInstance(Node target, QualifiedElement type, String facetName) {
		Model host = target.container();
		if (host == null)
			throw new At3Exception("clabject " + target.name() + " is in no model");
		Model typeModel = type.container();
		if (typeModel.getInterface() == null)
			typeModel.setInterface(new FacetInterface(typeModel));
		String typeName = typeModel.name() + "." + type.name();
		host.addAllowedChildren(typeName);
		String name = target.name() + "_" + facetName;
		if (host.getQualifiedElement(name) != null)
			name = name + "_" + Node.getUniqueID();
		QualifiedElement facet;
		ModelFactory mf = typeModel.getFactory();
		if (mf != null)
			facet = mf.createQENoEvt(typeName, name, host);
		else {
			facet = type.createInstance(name, host);
			if (facet != null)
				host.addChildren(facet);
		}
		if (facet == null)
			throw new At3Exception("cannot create facet " + facetName + " of type " + typeName + " in " + host.name());
		return facet;
	}

	private void deleteGhost(QualifiedElement facet) {
		if (facet.container() != null)
			facet.container().removeChildren(facet);
		facet.setContainer(null);
	}

	/**
	 * Every bound field must be a field of the facet, and every host field a plain field of the
	 * host.
	 */
	private void checkBindings(Node target, Facet f, QualifiedElement facet) {
		Set<String> facetFields = new LinkedHashSet<>(f.getFieldBindings().keySet());
		facetFields.addAll(f.getEOLBindings().keySet());
		for (String ff : facetFields)
			facet.getField(ff);
		for (String hf : f.getFieldBindings().values())
			hostField(target, hf);
	}

	/**
	 * The host's own (or inherited) field of that name, which must not be synchronised already.
	 */
	private Field hostField(Node target, String name) {
		for (Field hf : target.allFields())
			if (hf.name().equals(name)) {
				if (hf instanceof SyncField)
					throw new At3Exception("field " + name + " of " + target.name() + " is already synchronised");
				return hf;
			}
		throw new At3IllegalAccessException(target, name);
	}

	/**
	 * A field bound to a host field is replaced, in the host, by a mirror of the facet's field,
	 * which takes the host's value. A field bound to an expression gets its value from it, and
	 * each host field the expression reads (as self.field) becomes an adapter that computes it
	 * again when that host field changes.
	 */
	private void bindFields(Node target, Facet f, QualifiedElement facet) {
		for (Map.Entry<String, String> b : f.getFieldBindings().entrySet()) {
			Field hf = hostField(target, b.getValue());
			if (hf.get() == null)
				hf.createValue();
			target.add(new MirrorField(hf, facet.getField(b.getKey()), FieldRelationKind.EQUALITY));
		}
		for (Map.Entry<String, String> b : f.getEOLBindings().entrySet()) {
			Field facetField = facet.getField(b.getKey());
			EOLRawSnippet snp = adapter(target, f.getName(), facet, b.getKey(), b.getValue());
			snp.evaluate(target.container(), target);
			for (String name : readFields(b.getValue())) {
				Field hf = null;
				for (Field fld : target.fields())
					if (fld.name().equals(name))
						hf = fld;
				if (hf instanceof AdapterSyncField)
					((AdapterSyncField) hf).addSyncField(facetField, snp);
				else if (hf != null && !(hf instanceof SyncField)) {
					if (hf.get() == null)
						hf.createValue();
					target.add(new AdapterSyncField(hf, facetField, snp));
				}
			}
		}
	}

	/**
	 * The statement that sets the facet field to the expression, run with self the host. It does
	 * nothing once the host no longer bears the facet.
	 */
	private EOLRawSnippet adapter(final Node target, final String facetName, final QualifiedElement facet,
			String facetField, String expression) {
		String code = "self." + facetName + "." + facetField + " := " + expression + ";";
		EOLRawSnippet snp = new EOLRawSnippet(0, facetField, code) {
			@Override
			public Object evaluate(Model context, QualifiedElement host) throws At3Exception {
				if (target.getFacet(facetName) != facet)
					return null;
				return super.evaluate(context, host);
			}
		};
		snp.compile();
		return snp;
	}

	private static final Pattern SELF_FIELD = Pattern.compile("\\bself\\s*\\.\\s*([A-Za-z_][A-Za-z_0-9]*)");

	/**
	 * The names read as self.name in an expression.
	 */
	private static Set<String> readFields(String expression) {
		Set<String> names = new LinkedHashSet<>();
		Matcher m = SELF_FIELD.matcher(expression);
		while (m.find())
			names.add(m.group(1));
		return names;
	}
}
