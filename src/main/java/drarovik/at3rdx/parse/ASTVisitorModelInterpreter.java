package drarovik.at3rdx.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Clabject;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.VirtualDerivedField;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.dataTypes.BooleanType;
import drarovik.at3rdx.kernel.dataTypes.DateType;
import drarovik.at3rdx.kernel.dataTypes.DoubleType;
import drarovik.at3rdx.kernel.dataTypes.EnumerationType;
import drarovik.at3rdx.kernel.dataTypes.IntType;
import drarovik.at3rdx.kernel.dataTypes.StringType;
import drarovik.at3rdx.kernel.exceptions.At3DuplicatedModelName;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3InvalidMetaModel;
import drarovik.at3rdx.kernel.expressions.Snippet;
import drarovik.at3rdx.parse.exceptions.MDParseUnknownMetaModel;
import drarovik.at3rdx.parse.exceptions.MDinvalidElementCreation;

/**
 * Creates the models of a model file. An untyped model ("Model Name") is built with the kernel
 * constructors and gets its own factory once its body is read; an instance of a loaded model is
 * created, with its elements, through the factory of that model. Elements typed "Node" are
 * untyped. Names (supertypes, field types, references) are resolved once every element of the
 * model exists.
 */
public class ASTVisitorModelInterpreter extends ASTVisitor {

	/**
	 * The linguistic type names of untyped models and nodes
	 */
	public static final String MODEL = "Model";
	public static final String NODE = "Node";

	/**
	 * The type model that holds annotation definitions
	 */
	public static final String ANNOTATION_SYNTAX = "AnnotationSyntax";

	/**
	 * Annotations created for the model being read, to resolve their definitions at the end
	 */
	private List<Annotation> annotations = new ArrayList<Annotation>();

	public ASTVisitorModelInterpreter(Interpreter i) {
		super(i);
	}

	/**
	 * Creates the model of a MODEL tree. If any part fails, the model is taken out of the virtual
	 * machine again and the error thrown.
	 */
	public Model visitModel(CommonTree t) throws Exception {
		String typeName = t.getChild(0).getText();
		String name = t.getChild(1).getText();
		VirtualMachine vm = VirtualMachine.instance();
		if (vm.hasModel(name))
			throw new At3DuplicatedModelName(name);
		CommonTree potency = child(t, ModelParser.POTENCY);
		annotations.clear();

		Model m = null;
		ModelFactory typeFactory = null;
		if (MODEL.equals(typeName)) {
			m = new Model(name, potency == null ? 1 : potencyOf(potency));
			vm.addModel(m);
		} else {
			Model type = vm.getModel(typeName);
			if (type == null)
				throw new MDParseUnknownMetaModel(typeName);
			typeFactory = type.getFactory();
			if (typeFactory == null)
				throw new MDinvalidElementCreation(name + " (" + typeName + " cannot be instantiated)", null);
			m = typeFactory.createModel(name);
			if (m == null)
				throw new MDinvalidElementCreation(name, null);
			if (potency != null)
				m.setPotency(potencyOf(potency));
		}
		try {
			intrp.getSymbolTable().put(name, m);
			visitModelBody(t, m);
		} catch (Exception e) {
			discard(m);
			throw e;
		}
		if (m.getPotency() != 0) {
			try {
				new ModelFactory(vm, m);
			} catch (At3InvalidMetaModel e) {
				System.out.println("[Warning] " + name + " cannot be instantiated: " + e.getMessage());
			}
		}
		resolveAnnotationDefinitions();
		return m;
	}

	/**
	 * Takes a model and its elements out of the virtual machine (and of its type's factory).
	 */
	public void discard(Model m) {
		for (QualifiedElement qe : new ArrayList<QualifiedElement>(m.getChildren()))
			m.removeChildren(qe);
		if (m.getType() instanceof Model && ((Model) m.getType()).getFactory() != null)
			((Model) m.getType()).getFactory().deleteModelNoEvt(m);
		else
			VirtualMachine.instance().deleteModel(m);
	}

	/**
	 * Reads the model's body in passes: related models and enumerations, elements, supertypes,
	 * fields, values, constraints and annotations.
	 */
	protected void visitModelBody(CommonTree t, Model m) throws Exception {
		VirtualMachine vm = VirtualMachine.instance();
		for (CommonTree c : children(t, ModelParser.SUPERS))
			for (int i = 0; i < c.getChildCount(); i++)
				m.getExtends().add(relatedModel(c.getChild(i).getText(), c));
		for (CommonTree c : children(t, ModelParser.IMPORTS))
			for (int i = 0; i < c.getChildCount(); i++)
				m.imports().add(relatedModel(c.getChild(i).getText(), c));
		for (CommonTree c : children(t, ModelParser.ENUM))
			visitEnumeration(c, m);

		Map<CommonTree, QualifiedElement> elements = new LinkedHashMap<CommonTree, QualifiedElement>();
		for (CommonTree c : children(t, ModelParser.NODE))
			elements.put(c, visitElement(c, m));
		for (Map.Entry<CommonTree, QualifiedElement> e : elements.entrySet())
			visitSupers(e.getKey(), e.getValue(), m);

		visitFields(t, m, m);
		for (Map.Entry<CommonTree, QualifiedElement> e : elements.entrySet())
			visitFields(e.getKey(), e.getValue(), m);

		visitValues(t, m);
		for (Map.Entry<CommonTree, QualifiedElement> e : elements.entrySet())
			visitValues(e.getKey(), e.getValue());

		visitConstraints(t, m);
		for (Map.Entry<CommonTree, QualifiedElement> e : elements.entrySet())
			visitConstraints(e.getKey(), e.getValue());

		visitAnnotations(t, m);
		for (Map.Entry<CommonTree, QualifiedElement> e : elements.entrySet()) {
			visitAnnotations(e.getKey(), e.getValue());
			for (CommonTree f : children(e.getKey(), ModelParser.FIELD))
				visitAnnotations(f, e.getValue().getField(f.getChild(0).getText()));
		}
		for (CommonTree f : children(t, ModelParser.FIELD))
			visitAnnotations(f, m.getField(f.getChild(0).getText()));
		if (vm.debug())
			System.out.println("Created model " + m.name());
	}

	private Model relatedModel(String name, CommonTree where) {
		Model r = VirtualMachine.instance().getModel(name);
		if (r == null)
			throw new At3Exception("Unknown model " + name + " (line " + where.getLine() + ")");
		return r;
	}

	/**
	 * ENUM(name literal...)
	 */
	protected void visitEnumeration(CommonTree t, Model m) {
		String name = t.getChild(0).getText();
		if (m.getEnumerations().stream().anyMatch(e -> e.toString().equals(name)))
			throw new At3Exception("Duplicate enumeration " + name + " in model " + m.name() + " (line "
					+ t.getLine() + ")");
		List<String> literals = new ArrayList<String>();
		for (int i = 1; i < t.getChildCount(); i++)
			literals.add(t.getChild(i).getText());
		m.getEnumerations().add(new EnumerationType(name, literals));
	}

	/**
	 * NODE(type name abstract? potency? card? ...): an untyped node for type Node, otherwise an
	 * instance of that type of the type model, made by its factory.
	 */
	protected QualifiedElement visitElement(CommonTree t, Model m) throws Exception {
		String typeName = t.getChild(0).getText();
		String name = t.getChild(1).getText();
		CommonTree potency = child(t, ModelParser.POTENCY);
		boolean isAbstract = child(t, ModelParser.ABSTRACT) != null;
		if (m.getOwnQualifiedElement(name) != null)
			throw new At3Exception("Duplicate element " + name + " in model " + m.name() + " (line "
					+ t.getLine() + ")");
		QualifiedElement qe;
		if (NODE.equals(typeName)) {
			qe = new Node(name, isAbstract, potency == null ? m.getPotency() : potencyOf(potency), m);
		} else {
			Model type = (Model) m.getType();
			if (type == null)
				throw new At3Exception("Unknown type " + typeName + " for " + name + ": the untyped model "
						+ m.name() + " holds Node elements (line " + t.getLine() + ")");
			qe = type.getFactory().createQE(typeName, name, m);
			if (qe == null)
				throw new MDinvalidElementCreation(name, m);
			if (potency != null)
				qe.setPotency(potencyOf(potency));
			if (isAbstract) {
				if (!(qe instanceof Node))
					throw new At3Exception(name + " cannot be abstract (line " + t.getLine() + ")");
				((Node) qe).setAbstract(true);
			}
		}
		CommonTree card = child(t, ModelParser.CARD);
		if (card != null)
			qe.setCardinality(Integer.parseInt(card.getChild(0).getText()), bound(card.getChild(1).getText()));
		intrp.getSymbolTable().put(name, qe);
		return qe;
	}

	/**
	 * SUPERS(name...) of an element
	 */
	protected void visitSupers(CommonTree t, QualifiedElement qe, Model m) {
		for (CommonTree s : children(t, ModelParser.SUPERS)) {
			for (int i = 0; i < s.getChildCount(); i++) {
				String sname = s.getChild(i).getText();
				QualifiedElement g = m.getQualifiedElement(sname);
				if (!(g instanceof Classifier) || !(qe instanceof Classifier))
					throw new At3Exception("Unknown supertype " + sname + " of " + qe.name() + " (line "
							+ s.getLine() + ")");
				((Classifier) qe).setGeneral((Classifier) g);
			}
		}
	}

	/**
	 * FIELD(name type potency? card? (INIT | DERIVED)? annotation...) children of t, added to
	 * owner. A field's potency defaults to its owner's.
	 */
	protected void visitFields(CommonTree t, QualifiedElement owner, Model m) throws Exception {
		for (CommonTree f : children(t, ModelParser.FIELD)) {
			String name = f.getChild(0).getText();
			if (!owner.fields(name).isEmpty())
				throw new At3Exception("Duplicate field " + name + " in " + owner.name() + " (line " + f.getLine()
						+ ")");
			Type type = resolveType(f.getChild(1).getText(), m, f);
			CommonTree potency = child(f, ModelParser.POTENCY);
			int pot = (potency == null) ? owner.getPotency() : potencyOf(potency);
			CommonTree derived = child(f, ModelParser.DERIVED);
			Field field;
			if (derived != null)
				field = new VirtualDerivedField(name, type, new Snippet(pot, eolText(derived.getChild(0))), pot);
			else
				field = new Field(name, type, pot, owner);
			CommonTree card = child(f, ModelParser.CARD);
			if (card != null) {
				field.setCardinality(Integer.parseInt(card.getChild(0).getText()),
						bound(card.getChild(1).getText()));
				field.createValue();
			}
			owner.add(field);
		}
	}

	/**
	 * The initial values (INIT) of the fields declared in t and its slots (SLOT), in that order.
	 */
	protected void visitValues(CommonTree t, QualifiedElement owner) throws Exception {
		for (CommonTree f : children(t, ModelParser.FIELD)) {
			CommonTree init = child(f, ModelParser.INIT);
			if (init != null)
				setFieldValue(intrp.getSymbolTable(), owner.getField(f.getChild(0).getText()), owner,
						(CommonTree) init.getChild(0));
		}
		for (CommonTree s : children(t, ModelParser.SLOT)) {
			Field field = owner.getField(s.getChild(0).getText());
			if (field.isDerived())
				throw new At3Exception("Field '" + field.name() + "' of " + owner.name()
						+ " is derived and cannot be set (line " + s.getLine() + ")");
			setFieldValue(intrp.getSymbolTable(), field, owner, (CommonTree) s.getChild(1));
		}
	}

	/**
	 * CONSTRAINT(name eol potency? create?) children of t. A constraint's potency defaults to 1 (it
	 * applies to the owner's instances), or 0 for an owner without potency; create adds the CREATE
	 * trigger.
	 */
	protected void visitConstraints(CommonTree t, QualifiedElement owner) {
		for (CommonTree c : children(t, ModelParser.CONSTRAINT)) {
			CommonTree potency = child(c, ModelParser.POTENCY);
			int pot = (potency == null) ? defaultConstraintPotency(owner) : potencyOf(potency);
			Constraint con = new Constraint(c.getChild(0).getText(), pot, new Snippet(pot, eolText(c.getChild(1))));
			if (child(c, ModelParser.CREATE) != null)
				con.getTriggers().add(Constraint.Trigger.CREATE);
			owner.addConstraint(con);
		}
	}

	/**
	 * The potency of a constraint written without one.
	 */
	public static int defaultConstraintPotency(QualifiedElement owner) {
		return owner.getPotency() == 0 ? 0 : 1;
	}

	/**
	 * ANNOTATION(name PARAM(name value)...) children of t, added to target.
	 */
	protected void visitAnnotations(CommonTree t, Clabject target) throws Exception {
		for (CommonTree a : children(t, ModelParser.ANNOTATION)) {
			Annotation an = new Annotation(a.getChild(0).getText());
			for (int i = 1; i < a.getChildCount(); i++) {
				CommonTree p = (CommonTree) a.getChild(i);
				String pname = p.getChild(0).getText();
				CommonTree v = (CommonTree) p.getChild(1);
				if (v.getType() == ModelParser.LIST) {
					List<String> values = new ArrayList<String>();
					for (int j = 0; j < v.getChildCount(); j++)
						values.add(v.getChild(j).getText());
					an.addParam(pname, values);
				} else
					an.addParam(pname, v.getText());
			}
			target.addAnnotation(an);
			an.setTarget(target);
			annotations.add(an);
		}
	}

	/**
	 * When annotation definitions (models typed AnnotationSyntax) are loaded, each annotation of
	 * the model gets its definition.
	 */
	protected void resolveAnnotationDefinitions() {
		if (annotations.isEmpty())
			return;
		Collection<Model> definitions = new ArrayList<Model>();
		for (Model d : VirtualMachine.instance().getModels())
			if (ANNOTATION_SYNTAX.equals(d.getTypeName()))
				definitions.add(d);
		if (!definitions.isEmpty())
			for (Annotation a : annotations)
				a.setDefinitionIn(definitions);
		annotations.clear();
	}

	/**
	 * A field type: a data type, an enumeration, or an element of the model (or of its type
	 * model); Node (null) for a reference to any element.
	 */
	protected Type resolveType(String name, Model m, CommonTree where) {
		switch (name) {
		case "int":
			return IntType.instance();
		case "double":
			return DoubleType.instance();
		case "String":
			return StringType.instance();
		case "boolean":
			return BooleanType.instance();
		case "Date":
			return DateType.instance();
		case NODE:
			return null;
		}
		EnumerationType e = m.getEnumeration(name);
		if (e != null)
			return e;
		QualifiedElement qe = m.getQualifiedElement(name);
		if (qe == null && m.getType() instanceof Model)
			qe = ((Model) m.getType()).getQualifiedElement(name);
		if (qe == null)
			throw new At3Exception("Unknown type " + name + " (line " + where.getLine() + ")");
		return qe;
	}

	/**
	 * In this grammar, lists of values are LIST trees.
	 */
	@Override
	protected boolean isList(CommonTree v) {
		return v.getType() == ModelParser.LIST;
	}

	/**
	 * The text of an EOL token, without its $ delimiters.
	 */
	private static String eolText(org.antlr.runtime.tree.Tree eol) {
		String s = eol.getText();
		return s.substring(1, s.length() - 1);
	}

	/**
	 * POTENCY(n) or POTENCY(*), * being -1
	 */
	private static int potencyOf(CommonTree potency) {
		return bound(potency.getChild(0).getText());
	}

	private static int bound(String text) {
		return "*".equals(text) ? -1 : Integer.parseInt(text);
	}

	/**
	 * The first child of the given token type, or null
	 */
	private static CommonTree child(CommonTree t, int type) {
		for (int i = 0; i < t.getChildCount(); i++)
			if (t.getChild(i).getType() == type)
				return (CommonTree) t.getChild(i);
		return null;
	}

	/**
	 * The children of the given token type, in order
	 */
	private static List<CommonTree> children(CommonTree t, int type) {
		List<CommonTree> res = new ArrayList<CommonTree>();
		for (int i = 0; i < t.getChildCount(); i++)
			if (t.getChild(i).getType() == type)
				res.add((CommonTree) t.getChild(i));
		return res;
	}
}
