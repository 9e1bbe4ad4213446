package drarovik.at3rdx.shell.commands;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

/**
 * Base of the shell's refactorings. A refactoring works on the context model (ctx), checks its
 * precondition when executed, and throws a RefactoringException with the reason when it is refused.
 */
public abstract class Refactoring extends ShellCommand {

	/**
	 * The model the refactoring works on: the shell's context when the command is made
	 */
	protected Model ctx;

	/**
	 * The clabject the refactoring works on, resolved by checkPreCondition or execute
	 */
	protected Node qe;

	public Refactoring() {
		// Commands are made by make() (or by another refactoring) in the current context.
		QualifiedElement c = Context.getContext();
		if (c instanceof Model)
			ctx = (Model) c;
	}

	@Override
	public void setContext(QualifiedElement context) {
		if (context instanceof Model)
			ctx = (Model) context;
	}

	/**
	 * Checks whether the refactoring can be applied to ctx.
	 *
	 * @return true if it can
	 * @throws RefactoringException with the reason, if it cannot
	 */
	public abstract boolean checkPreCondition() throws RefactoringException;

	/**
	 * Refactorings are not recorded for undo.
	 */
	@Override
	public boolean undo() throws At3Exception {
		return false;
	}

	/**
	 * The context model; a refactoring needs one.
	 */
	private Model context() {
		if (ctx == null)
			throw new RefactoringException("No context model (load a model, or select one with 'context')");
		return ctx;
	}

	/**
	 * Returns the node named name in ctx, or null if ctx has no node of that name.
	 */
	protected Node getQualifiedElement(String name) {
		QualifiedElement e = context().getQualifiedElement(name);
		if (e instanceof Node)
			return (Node) e;
		return null;
	}

	/**
	 * Returns the nodes of ctx with the given names, in the same order.
	 *
	 * @throws At3IllegalAccessException for a name that ctx has no node for
	 */
	protected List<Node> getQualifiedElements(List<String> names) {
		List<Node> nodes = new ArrayList<>();
		for (String name : names) {
			Node n = getQualifiedElement(name);
			if (n == null)
				throw new At3IllegalAccessException(ctx, name);
			nodes.add(n);
		}
		return nodes;
	}

	/**
	 * Returns the type model of ctx (the model one level up).
	 *
	 * @throws RefactoringException if ctx is untyped
	 */
	protected Model getModelType() {
		Model type = (Model) context().getType();
		if (type == null)
			throw new RefactoringException("Model " + ctx.name() + " has no type model");
		return type;
	}

	/**
	 * Re-homes, one level up, the references that clabjects of ctx hold to nodes that now have
	 * newType (a node of the type model) as their counterpart. A reference f of a clabject s is
	 * re-homed only if s has a type T; the field for it in T has potency f's plus one and field
	 * type newType, and is reused if T already owns a field of that name.
	 * <ul>
	 * <li>moved = false (the nodes stay in ctx and are now instances of newType, as in
	 * extracttype): every other clabject of ctx is scanned; an untyped reference to one of the
	 * nodes is typed by T's field named like it plus "Type", with cardinality [0..*].</li>
	 * <li>moved = true (a node left ctx, copied up as newType, as in pulluptype): the nodes are
	 * the clabjects to scan, together with the node that left (the one no longer among ctx's
	 * children, whose own references travel with its copy); a reference to the node that left
	 * moves to T under its own name, with minimum 0, and is removed from s.</li>
	 * </ul>
	 *
	 * @param nodes the referenced nodes (moved = false) or the clabjects to scan (moved = true)
	 * @param newType the node of the type model the references now point at
	 * @param moved whether the referenced node has left ctx
	 */
	protected void pullUpExternalReference(List<Node> nodes, Node newType, boolean moved) {
		List<Node> targets = new ArrayList<>();
		List<Node> sources = new ArrayList<>();
		if (moved) {
			for (Node n : nodes) {
				if (context().getChildren().contains(n))
					sources.add(n);
				else
					targets.add(n);
			}
		} else {
			targets.addAll(nodes);
			for (QualifiedElement e : context().getChildren())
				if (e instanceof Node && !targets.contains(e))
					sources.add((Node) e);
		}

		for (Node s : sources) {
			Node sType = (Node) s.getType();
			if (sType == null)
				continue;
			// A copy, since a moved reference is removed from s while scanning
			for (Field f : new ArrayList<>(s.fields())) {
				if (f.isDataType() || !targets.contains(f.getFieldType()))
					continue;
				if (moved) {
					typeLevelReference(sType, f, f.name(), newType, moved);
					s.fields().remove(f);
				} else if (f.getType() == null) {
					Field typeField = typeLevelReference(sType, f, f.name() + "Type", newType, moved);
					f.setType(typeField);
					typeField.addInstance(s, f);
				}
			}
		}
	}

	/**
	 * Returns sType's own field called name, or adds to sType a copy of f called name: untyped,
	 * potency plus one, pointing at newType, with minimum 0 (moved) or cardinality [0..*].
	 */
	private Field typeLevelReference(Node sType, Field f, String name, Node newType, boolean moved) {
		for (Field tf : sType.fields())
			if (tf.name().equals(name))
				return tf;
		Field tf = f.clone();
		tf.setType(null);
		tf.name(name);
		tf.setPotency(f.getPotency() + 1);
		tf.setFieldType(newType);
		if (!moved)
			tf.setCardinality(0, -1);
		else if (tf.getMinimum() > 0)
			tf.setMinimum(0);
		sType.add(tf);
		return tf;
	}

	/**
	 * Every other element of context typed typeName becomes a subtype of the representative.
	 */
	protected void makeRepresentative(Node repr, Model context, String typeName) {
		for (QualifiedElement n : context.getChildren(typeName))
			if (n != repr)
				((Classifier) n).setGeneral(repr);
	}
}
