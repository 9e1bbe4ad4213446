package drarovik.at3rdx.kernel.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.DerivedField;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.constraints.RawConstraint;
import drarovik.at3rdx.kernel.dataTypes.DataType;
import drarovik.at3rdx.kernel.dataTypes.EnumerationType;
import drarovik.at3rdx.parse.ASTVisitor;
import drarovik.at3rdx.parse.ASTVisitorModelInterpreter;
import drarovik.at3rdx.parse.Interpreter;

/**
 * Writes models as text in the syntax of model files (.mdl), which the model interpreter reads
 * back into the same models.
 */
public class TextDumper {

	private static final String INDENT = "  ";

	/**
	 * The text of a model. When the file the text is meant for is given, the text is preceded by
	 * what is needed to read it back from that file: a load statement (relative to the file) for
	 * each model it depends on (its type models, the models it extends or imports) that was read
	 * from another file, and the text of those that were not.
	 *
	 * @param m
	 *            the model
	 * @param file
	 *            the file the text is for, or null for the model's text alone
	 */
	public static String dump(Model m, String file) {
		StringBuilder sb = new StringBuilder();
		if (file != null) {
			String own = Interpreter.getFileOf(m);
			Set<String> loads = new LinkedHashSet<String>();
			StringBuilder inline = new StringBuilder();
			for (Model d : dependencies(m)) {
				String df = Interpreter.getFileOf(d);
				if (df != null && !df.equals(own))
					loads.add(relative(df, file));
				else
					dumpModel(d, inline);
			}
			for (String l : loads)
				sb.append("load ").append(ASTVisitor.quote(l)).append(";\n");
			if (!loads.isEmpty())
				sb.append("\n");
			sb.append(inline);
		}
		dumpModel(m, sb);
		return sb.toString();
	}

	/**
	 * The models m depends on, each after its own dependencies.
	 */
	private static List<Model> dependencies(Model m) {
		List<Model> res = new ArrayList<Model>();
		addDependencies(m, res, new LinkedHashSet<Model>());
		res.remove(m);
		return res;
	}

	private static void addDependencies(Model m, List<Model> res, Set<Model> visiting) {
		if (res.contains(m) || !visiting.add(m))
			return;
		List<Model> direct = new ArrayList<Model>();
		if (m.getType() instanceof Model)
			direct.add((Model) m.getType());
		direct.addAll(m.getExtends());
		direct.addAll(m.imports());
		for (Model d : direct)
			addDependencies(d, res, visiting);
		res.add(m);
	}

	/**
	 * The path of target relative to the directory of file when they have a common directory
	 * other than the root, otherwise target itself.
	 */
	private static String relative(String target, String file) {
		try {
			Path dir = new File(file).getCanonicalFile().getParentFile().toPath();
			Path t = new File(target).toPath();
			if (dir.getNameCount() == 0 || t.getNameCount() == 0 || !dir.getName(0).equals(t.getName(0)))
				return target;
			return dir.relativize(t).toString().replace(File.separatorChar, '/');
		} catch (IOException | IllegalArgumentException | NullPointerException e) {
			return target;
		}
	}

	private static void dumpModel(Model m, StringBuilder sb) {
		annotations(m.getAnnotations(), "", "\n", sb);
		sb.append(m.getTypeName()).append(" ").append(m.name());
		if (m.getPotency() != defaultPotency(m))
			sb.append("@").append(potency(m.getPotency()));
		names(" extends ", m.getExtends(), sb);
		names(" imports ", m.imports(), sb);
		sb.append(" {\n");
		for (EnumerationType e : m.getEnumerations()) {
			sb.append(INDENT).append("Enum ").append(e.toString()).append(" {");
			sb.append(e.getLiterals().isEmpty() ? "" : " " + String.join(", ", e.getLiterals()) + " ");
			sb.append("}\n");
		}
		members(m, INDENT, sb);
		// Facet instances (present or removed) and the raw constraints of facet laws have no syntax
		// and are left out.
		for (QualifiedElement qe : m.getChildren())
			if (qe instanceof Node && !m.isFacetInstance(qe))
				dumpElement((Node) qe, m, sb);
		sb.append("}\n");
	}

	private static void dumpElement(Node n, Model m, StringBuilder sb) {
		annotations(n.getAnnotations(), INDENT, "\n", sb);
		sb.append(INDENT);
		if (n.isAbstract())
			sb.append("abstract ");
		sb.append(n.getTypeName()).append(" ").append(n.name());
		int def = (n.getType() == null) ? m.getPotency() : instancePotency(n.getType());
		if (n.getPotency() != def)
			sb.append("@").append(potency(n.getPotency()));
		if (n.getMinimum() != 0 || n.getMaximum() != -1)
			sb.append(cardinality(n.getMinimum(), n.getMaximum()));
		names(" extends ", n.getGeneral(), sb);
		StringBuilder body = new StringBuilder();
		members(n, INDENT + INDENT, body);
		if (body.length() == 0)
			sb.append(" { }\n");
		else
			sb.append(" {\n").append(body).append(INDENT).append("}\n");
	}

	/**
	 * The fields (declared ones, and slots of typed ones) and constraints of an element; the value
	 * of a derived slot is shown as a comment. A typed field not named as its type (a refactoring
	 * renamed it) is written as a declaration, the only way the syntax can keep it.
	 */
	private static void members(QualifiedElement qe, String indent, StringBuilder sb) {
		for (Field f : qe.fields()) {
			if (f.getType() == null || !f.name().equals(f.getTypeName()))
				fieldDeclaration(f, qe, indent, sb);
			else if (!f.isDerived() && f.isSet())
				sb.append(indent).append(f.name()).append(" = ").append(value(f)).append(";\n");
			else if (f.isDerived() && f.getPotency() == 0)
				sb.append(indent).append("// ").append(f.name()).append(" = ").append(value(f)).append(" (derived)\n");
		}
		for (Constraint c : qe.getConstraints()) {
			if (c.getCode() == null || c instanceof RawConstraint)
				continue;
			sb.append(indent).append("constraint ").append(c.getName());
			if (c.getPotency() != ASTVisitorModelInterpreter.defaultConstraintPotency(qe))
				sb.append("@").append(potency(c.getPotency()));
			if (c.getTriggers().contains(Constraint.Trigger.CREATE))
				sb.append(" create");
			sb.append(" : $").append(c.getCode().getText()).append("$;\n");
		}
	}

	private static void fieldDeclaration(Field f, QualifiedElement owner, String indent, StringBuilder sb) {
		String type = typeName(f.getFieldType());
		if (type == null)
			return;
		sb.append(indent);
		annotations(f.getAnnotations(), "", " ", sb);
		sb.append(f.name());
		if (f.getPotency() != owner.getPotency())
			sb.append("@").append(potency(f.getPotency()));
		sb.append(" : ").append(type);
		if (f.getMinimum() != 0 || f.getMaximum() != 1)
			sb.append(cardinality(f.getMinimum(), f.getMaximum()));
		if (f instanceof DerivedField && ((DerivedField) f).getCode() != null)
			sb.append(" = $").append(((DerivedField) f).getCode().getText()).append("$");
		else if (!f.isDerived() && f.isSet())
			sb.append(" = ").append(value(f));
		sb.append(";\n");
	}

	/**
	 * The value of a field as a literal, or a list of literals for a many-valued field.
	 */
	private static String value(Field f) {
		Object v = f.get().getValue();
		if (v instanceof Collection) {
			List<String> items = new ArrayList<String>();
			for (Object o : (Collection<?>) v)
				items.add(literal(o, f.getFieldType()));
			return "[" + String.join(", ", items) + "]";
		}
		return literal(v, f.getFieldType());
	}

	private static String literal(Object v, Type t) {
		if (v instanceof QualifiedElement)
			return ((QualifiedElement) v).name();
		if (t instanceof EnumerationType)
			return String.valueOf(v);
		if (v instanceof String)
			return ASTVisitor.quote((String) v);
		if (v instanceof Date)
			return ASTVisitor.quote(new SimpleDateFormat("yyyy-MM-dd").format((Date) v));
		return String.valueOf(v);
	}

	private static String typeName(Type t) {
		if (t == null)
			return ASTVisitorModelInterpreter.NODE; // a field that holds any node
		if (t instanceof DataType)
			return t.toString();
		if (t instanceof QualifiedElement)
			return ((QualifiedElement) t).name();
		return null;
	}

	private static void annotations(List<Annotation> as, String indent, String separator, StringBuilder sb) {
		for (Annotation a : as)
			sb.append(indent).append(a.toString()).append(separator);
	}

	private static void names(String keyword, Collection<? extends QualifiedElement> elements, StringBuilder sb) {
		if (elements.isEmpty())
			return;
		List<String> ns = new ArrayList<String>();
		for (QualifiedElement qe : elements)
			ns.add(qe.name());
		sb.append(keyword).append(String.join(", ", ns));
	}

	/**
	 * The potency a model gets when none is written: 1 untyped, one less than its type's typed.
	 */
	private static int defaultPotency(Model m) {
		return (m.getType() == null) ? 1 : instancePotency(m.getType());
	}

	private static int instancePotency(Type type) {
		return (type.getPotency() == -1) ? -1 : type.getPotency() - 1;
	}

	private static String potency(int p) {
		return (p == -1) ? "*" : String.valueOf(p);
	}

	private static String cardinality(int min, int max) {
		return "[" + min + ".." + potency(max) + "]";
	}
}
