package drarovik.at3rdx.kernel.compiler.use;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.dataTypes.BooleanType;
import drarovik.at3rdx.kernel.dataTypes.DateType;
import drarovik.at3rdx.kernel.dataTypes.DoubleType;
import drarovik.at3rdx.kernel.dataTypes.EnumerationType;
import drarovik.at3rdx.kernel.dataTypes.IntType;
import drarovik.at3rdx.kernel.flatten.AbstractFlattener;
import drarovik.at3rdx.kernel.flatten.StaticFlattener;

/**
 * Generates the USE specification of a model: the model is flattened into a clone of potency 1
 * (which gets its own factory, so witnesses can be made as instances of it), and the clone is
 * written as classes with attributes, associations (one per reference field, with the field's
 * cardinality as multiplicity) and invariants (the constraints and the extra fragment, as far as
 * they read as OCL, and each class's cardinality as a bound on its number of objects) into the
 * virtual machine's temp folder.
 */
public class UseGenerator {

	/**
	 * Collection operations that EOL calls with '.' and OCL with '->'
	 */
	private static final Pattern COLLECTION_OPS = Pattern.compile(
			"\\.(size|isEmpty|notEmpty|includes|excludes|includesAll|excludesAll|exists|forAll|one|"
					+ "select|reject|collect|isUnique|sum|first|last|count|asSet|asSequence|asBag|flatten)\\s*\\(");

	/**
	 * EOL statement syntax, which has no OCL counterpart
	 */
	private static final Pattern EOL_STATEMENTS = Pattern.compile(";|\\{|:=|==|\\bvar\\b|\\bnew\\b|\\breturn\\b");

	/**
	 * Whether abstract nodes are written as abstract classes
	 */
	private boolean abstractClasses;

	private AbstractFlattener flattener = new StaticFlattener();

	/**
	 * The flattened clone of the last generated model
	 */
	private Model clone;

	/**
	 * Whether the last generation was for strong satisfiability
	 */
	private boolean strong;

	/**
	 * The file of the last generated specification
	 */
	private File specification;

	/**
	 * The field of the clone behind each association of the specification
	 */
	private Map<String, Field> associations = new LinkedHashMap<String, Field>();

	/**
	 * @param abstractClasses
	 *            true to write abstract nodes as abstract classes, false to write every class as
	 *            concrete
	 */
	public UseGenerator(boolean abstractClasses) {
		this.abstractClasses = abstractClasses;
	}

	public void setFlattener(AbstractFlattener flattener) {
		this.flattener = flattener;
	}

	/**
	 * Flattens parent (and extra, when not null) into a clone of potency 1 and writes its USE
	 * specification into the temp folder, in a file named after m (the model the witness is
	 * sought for). A model left by an earlier generation for a clone of the same name (an
	 * instance of that clone) is removed from the virtual machine, as the new one replaces it.
	 *
	 * @param fragment
	 *            an extra condition written as an invariant, or null or empty for none
	 * @param strong
	 *            whether every concrete class must get objects
	 * @param print
	 *            whether the specification is also written on standard output
	 * @param parenthize
	 *            whether the bodies of invariants are enclosed in parentheses
	 */
	public void generate(Model parent, Model m, Model extra, String fragment, boolean strong, boolean print,
			boolean parenthize) throws IOException {
		VirtualMachine vm = VirtualMachine.instance();
		this.strong = strong;
		clone = new Model(parent.name(), 1);
		flattener.flatten(parent, clone);
		if (extra != null)
			flattener.flatten(extra, clone);
		new ModelFactory(vm, clone);
		for (Model old : new ArrayList<Model>(vm.getModels())) {
			Type t = old.getType();
			if (t instanceof Model && ((Model) t).name().equals(clone.name()) && !vm.getModels().contains(t))
				vm.deleteModel(old);
		}

		String text = specification(fragment, parenthize);
		File dir = new File(vm.getTemp());
		dir.mkdirs();
		specification = new File(dir, m.name() + ".use");
		Files.write(specification.toPath(), text.getBytes(StandardCharsets.UTF_8));
		if (print)
			System.out.println(text);
	}

	/**
	 * @return the flattened clone of the last generated model
	 */
	public Model getClonedModel() {
		return clone;
	}

	/**
	 * @return the file of the last generated specification
	 */
	public File getSpecification() {
		return specification;
	}

	public boolean isStrong() {
		return strong;
	}

	/**
	 * @return the field of the clone an association of the specification stands for (its owner is
	 *         the class at the association's first end), or null
	 */
	public Field getAssociationEnd(String association) {
		return associations.get(association);
	}

	/**
	 * The text of the specification of the clone.
	 */
	protected String specification(String fragment, boolean parenthize) {
		StringBuilder sb = new StringBuilder();
		associations.clear();
		List<Node> classes = new ArrayList<Node>();
		for (QualifiedElement qe : clone.getChildren())
			classes.add((Node) qe);

		sb.append("-- USE specification of model ").append(clone.name()).append(", flattened to potency 1\n");
		sb.append("model ").append(clone.name()).append("\n\n");

		Set<EnumerationType> enums = new LinkedHashSet<EnumerationType>();
		for (Node c : classes)
			for (Field f : c.fields())
				if (f.getFieldType() instanceof EnumerationType)
					enums.add((EnumerationType) f.getFieldType());
		for (EnumerationType e : enums)
			sb.append("enum ").append(e).append(" { ").append(String.join(", ", e.getLiterals())).append(" }\n\n");

		for (Node c : classes) {
			if (abstractClasses && c.isAbstract())
				sb.append("abstract ");
			sb.append("class ").append(c.name());
			List<String> generals = new ArrayList<String>();
			for (Classifier g : c.getGeneral())
				generals.add(g.name());
			if (!generals.isEmpty())
				sb.append(" < ").append(String.join(", ", generals));
			sb.append("\n");
			boolean first = true;
			for (Field f : c.fields())
				if (f.isDataType()) {
					if (first)
						sb.append("attributes\n");
					first = false;
					sb.append("  ").append(f.name()).append(" : ").append(useType(f)).append("\n");
				}
			sb.append("end\n\n");
		}

		for (Node c : classes)
			for (Field f : c.fields())
				if (!f.isDataType()) {
					String a = c.name() + "_" + f.name();
					associations.put(a, f);
					sb.append("association ").append(a).append(" between\n");
					sb.append("  ").append(c.name()).append(" [*] role ").append(a).append("_owner\n");
					sb.append("  ").append(((Node) f.getFieldType()).name()).append(" [")
							.append(multiplicity(f.getMinimum(), f.getMaximum())).append("] role ").append(f.name())
							.append("\n");
					sb.append("end\n\n");
				}

		StringBuilder inv = new StringBuilder();
		for (Map.Entry<Node, List<Constraint>> e : flattener.getInvariants().entrySet())
			for (Constraint k : e.getValue())
				invariant(inv, e.getKey().name(), k.getName(), k.getCode().getText(), parenthize);
		for (Node c : classes) {
			List<String> bounds = new ArrayList<String>();
			if (c.getMinimum() > 0)
				bounds.add(c.name() + ".allInstances()->size() >= " + c.getMinimum());
			if (c.getMaximum() != -1)
				bounds.add(c.name() + ".allInstances()->size() <= " + c.getMaximum());
			if (!bounds.isEmpty())
				invariant(inv, c.name(), "cardinality", String.join(" and ", bounds), parenthize);
		}
		if (fragment != null && !fragment.trim().isEmpty() && !classes.isEmpty()) {
			// OCL has no global invariants: the fragment goes to the first concrete class
			Node ctx = classes.get(0);
			for (Node c : classes)
				if (!c.isAbstract()) {
					ctx = c;
					break;
				}
			invariant(inv, ctx.name(), "withFragment", fragment, parenthize);
		}
		if (inv.length() > 0)
			sb.append("constraints\n\n").append(inv);
		return sb.toString();
	}

	/**
	 * Writes an invariant of class cls, or a comment saying why it is left out.
	 */
	private void invariant(StringBuilder sb, String cls, String name, String eol, boolean parenthize) {
		String ocl = toOcl(eol);
		if (ocl == null) {
			sb.append("-- ").append(cls).append("::").append(name).append(" left out: EOL statements\n\n");
			return;
		}
		if (parenthize)
			ocl = "(" + ocl + ")";
		sb.append("context ").append(cls).append(" inv ").append(name).append(":\n  ").append(ocl).append("\n\n");
	}

	/**
	 * The OCL reading of an EOL expression, or null when it holds EOL statements: collection
	 * operations are called with '->', X.all becomes X.allInstances() and strings take single
	 * quotes.
	 */
	protected String toOcl(String eol) {
		String s = eol.trim();
		if (s.startsWith("$") && s.endsWith("$") && s.length() >= 2)
			s = s.substring(1, s.length() - 1).trim();
		if (s.isEmpty() || EOL_STATEMENTS.matcher(s).find())
			return null;
		s = s.replaceAll("\\.all\\b(?!Instances)", ".allInstances()");
		s = COLLECTION_OPS.matcher(s).replaceAll("->$1(");
		return s.replace('"', '\'').replaceAll("\\s+", " ");
	}

	/**
	 * The USE type of a data field: Date values are held as days since 1970-01-01.
	 */
	protected String useType(Field f) {
		Type t = f.getFieldType();
		String base;
		if (t instanceof EnumerationType)
			base = t.toString();
		else if (t instanceof IntType || t instanceof DateType)
			base = "Integer";
		else if (t instanceof DoubleType)
			base = "Real";
		else if (t instanceof BooleanType)
			base = "Boolean";
		else
			base = "String";
		return f.isMany() ? "Sequence(" + base + ")" : base;
	}

	/**
	 * A cardinality as a USE multiplicity (-1 is *).
	 */
	protected String multiplicity(int min, int max) {
		if (max == -1)
			return min == 0 ? "*" : min + "..*";
		if (min == max)
			return "" + min;
		return min + ".." + max;
	}
}
