/*
 * Removes the type of the clabject named instanceName. checkPreCondition resolves qe, rejects
 * untyped elements, elements with supertypes or subtypes, and elements that are targets of other
 * clabjects' typed references. It also records the old type in qeType and oldType. execute then
 * handles each typed field of qe: a field named like its type is deleted if addField accepts it;
 * otherwise UnSetAttribType untypes it. After that, qe is detached from its type and reclassified
 * as "Node". Finally, repairInstancesOf cleans up qe's instances. addField and repairInstancesOf
 * are hooks that subclasses override.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotUnSetException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

/**
 * Refactoring that removes the type of a clabject.
 */
public class UnSetType extends Refactoring {
	protected String instanceName;
	/**
	 * Filled by checkPreCondition. execute still needs it after qe.setType(null) has cleared the
	 * link.
	 */
	protected Node qeType;
	/**
	 * Type name recorded before untyping, so that reclassify can move qe away from it.
	 */
	protected String oldType;

	public UnSetType() {
	}

	public UnSetType(String instanceName) {
		this.instanceName = instanceName;
	}

	@Override
	public String getResponse() {
		return "Clabject " + this.instanceName + " untyped";
	}

	@Override
	public String help() {
		return "unsets the type of a clabject";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context,
			BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		return create(st.sval);
	}

	protected ShellCommand create(String clabjectName) {
		return new UnSetType(clabjectName);
	}

	@Override
	public String name() {
		return "unsettype";
	}

	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("instance-clabject");
		return al;
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {
		if (this.instanceName == null)
			throw new CannotUnSetException("", "clabject name not specified");

		// Find element
		qe = this.getQualifiedElement(this.instanceName);
		if (qe == null) {
			throw new CannotUnSetException(this.instanceName, this.instanceName
					+ " cannot be found");
		}

		// Is typed?
		if (qe.getType() == null) {
			throw new CannotUnSetException(qe.name(), qe.name()
					+ " has no type");
		} else {
			// Save old type (in case we need it)
			oldType = qe.getTypeName();
			// And get the type as node
			qeType = (Node) qe.getType();

		}

		// qe has supertypes
		if (qe.getGeneral() != null && qe.getGeneral().size() > 0) {
			throw new CannotUnSetException(qe.name(), qe.name()
					+ " has supertypes");
		}

		// qe has specific elements
		if (qe.getSpecific() != null && qe.getSpecific().size() > 0) {
			throw new CannotUnSetException(qe.name(), qe.name()
					+ " has subtypes");
		}

		// qe is referenced by other clabject's typed field
		for (QualifiedElement q : ctx.getChildren()) {
			// Only non-datatype fields that point at qe count. A field owned by qe itself is
			// allowed, and so is an untyped reference.
			for (Field f : q.allFields()) {
				if (!f.isDataType() && f.getFieldType().equals(qe)) {
					if (f.getType() != null && !q.equals(qe))
						throw new CannotUnSetException(qe.name(), qe.name()
								+ " is the target of the typed reference "
								+ f.name());
				}
			}

		}
		return true;
	}

	/**
	 * Takes every datatype field of the old type, inherited ones included, and removes the field
	 * with the same name from each instance of qe.
	 */
	protected void repairInstancesOf(Node qeType, Node qe) {
		// Remove the type's attributes from the instances
		List<Field> attribs = qeType.allFields().stream()
				.filter(f -> f.isDataType()).collect(Collectors.toList());
		for (Instance i : qe.allInstances()) {
			Node inst = (Node) i;
			for (Field f : attribs) {
				inst.remove(f.name());
			}
		}
	}

	/**
	 * Decides whether a field named like its type is deleted. Here it always is. Returning false
	 * makes execute untype the field instead.
	 */
	protected boolean addField(List<Field> fields, Field f) {
		fields.add(f);
		return true;
	}

	public Object execute() throws At3Exception {
		// Check precondition
		if (!checkPreCondition()) {
			throw new CannotUnSetException(qe.name(),
					"Refactoring precondition violated!");
		}

		// Fields are only collected here and removed after the loop, so that qe.fields() is not
		// changed while it is being iterated.
		List<Field> fields2delete = new ArrayList();

		// Fields named like their type may be marked for removal; the other
		// typed fields are untyped
		for (Field f : qe.fields()) {
			boolean added = false;
			if (f.getType() != null) {
				// For example, a field "owner" typed by the type's field "owner" matches and is
				// marked for deletion. A field "boss" typed by "owner" is untyped.
				if (f.name().equals(((Field) f.getType()).name())) {
					added = addField(fields2delete, f);
					if (added)
						continue;
				}

				// Untype the field, keeping its name
				UnSetAttribType attribUnSet = new UnSetAttribType(qe.name(),f.name(),f.name());
				// The new name equals the field's current name, so the field-name check would find
				// that same field and could reject datatype fields.
				attribUnSet.disableFieldNameCheck();
				attribUnSet.execute();
			}
		}

		// Remove the marked fields
		for (Field f : fields2delete) {
			qe.remove(f.name());
		}

		// unset it in qe
		qe.setType(null);

		// Runs after setType(null), using the qeType captured earlier, so the type no longer lists
		// qe as an instance.
		qeType.removeInstance(ctx, qe);
		
		qe.container().reclassify(qe, oldType, "Node");

		// The repair runs last and relies on qeType, because qe no longer has a type.
		this.repairInstancesOf(qeType, qe);

		return null;
	}
}
