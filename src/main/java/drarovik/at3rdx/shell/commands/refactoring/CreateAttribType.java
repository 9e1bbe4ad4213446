/*
 * Gives an untyped field of a typed clabject an ontological type. It clones the field one potency
 * level higher, puts the clone on the clabject's type, and makes the original field its instance.
 * make parses the shell arguments into a new command. checkPreCondition resolves the clabject, its
 * type, the field and, for references, the target node into fields, and execute relies on those
 * fields, so it calls checkPreCondition first. A reference field gets a typed clone aimed at the
 * target's type plus a renamed instance added to the clabject, while a data field keeps its name.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotCreateException;

public class CreateAttribType extends AttribRefactoring {

	/**
	 * Type node of the clabject, set in checkPreCondition; execute adds the cloned field here.
	 */
	protected Node qeType;
	protected Field field;
	/**
	 * Node a reference field points to; it is set only when the field is not a data type.
	 */
	protected Node target;
	/**
	 * Name of the new field type and its instance for references; for data fields execute resets
	 * it to fieldName, which is what getResponse reports.
	 */
	protected String newFieldName;

	public CreateAttribType() {

	}

	public CreateAttribType(String instanceName, String fieldName, String newFieldName) {
		super(instanceName, fieldName);
		this.newFieldName = newFieldName;
	}

	@Override
	protected CreateAttribType createRefactoring(String clabject, String attrib) {
		// The default name appends Type to the field, e.g. field owner gives ownerType.
		return new CreateAttribType(clabject, attrib, attrib + "Type");
	}

	@Override
	public String getResponse() {
		return "Field " + newFieldName + " created";
	}

	@Override
	public String help() {
		return "creates a type for a field";
	}

	@Override
	public String name() {
		return "createattribtype";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {

		// Making ! and : ordinary returns them as single-character tokens instead of keeping them
		// inside words.
		st.ordinaryChar('!');
		st.ordinaryChar(':');

		st.nextToken();
		// The first token is read as clabject.field, and only the first two dot-separated parts
		// are used. With no such token no command is built.
		if (st.sval == null)
			return null;
		// split takes a regex, so the dot is escaped; a bare Car yields one part and no command.
		String[] parts = st.sval.split("\\.");
		if (parts.length < 2)
			return null;

		st.nextToken();

		// An optional second word names the new field; any other token, such as end of line, falls
		// back to the field name plus Type.
		if (st.ttype == StreamTokenizer.TT_WORD) {
			return new CreateAttribType(parts[0], parts[1], st.sval);
		} else {
			return new CreateAttribType(parts[0], parts[1], parts[1] + "Type");
		}

	}

	@Override
	public boolean checkPreCondition() {
		qe = getQualifiedElement(clabjectName);

		if (qe == null) {
			throw new CannotCreateException(clabjectName, clabjectName + " cannot be found");
		}

		// A null type passes the cast and is rejected just below.
		qeType = (Node) qe.getType();

		if (qe.getType() == null) {
			throw new CannotCreateException(getName(), clabjectName + " does not have a type");
		}
		try {
			// getField reports a missing field with At3IllegalAccessException, which is turned
			// into a CannotCreateException.
			field = qe.getField(fieldName);
		} catch (At3IllegalAccessException e) {
			throw new CannotCreateException(getName(), clabjectName + " does not have a field named " + fieldName);
		}

		// A field that already has a type is rejected, so running the command twice on one field
		// fails the second time.
		if (field.getType() != null) {
			throw new CannotCreateException(getName(), fieldName + " already has a type");
		}

		if (!field.isDataType()) {
			target = (Node) field.getFieldType();
			// The target must be typed, since execute points the cloned reference at
			// target.getType().
			if (target.getType() == null) {
				throw new CannotCreateException(getName(), "The target of " + fieldName + " has no type");
			}
		}
		return true;
	}

	@Override
	public Object execute() throws At3Exception {

		checkPreCondition();

		Field clonedField = field.clone();
		// The clone sits one level up, so its potency is one more than the field's, e.g. 0 becomes
		// 1.
		clonedField.setPotency(field.getPotency() + 1);
		// The original field is typed by the clone, the clone joins the clabject's type, and the
		// clone records the original as its instance for qe.
		field.setType(clonedField);
		qeType.add(clonedField);
		clonedField.addInstance(qe, field);

		clonedField.addAnnotation(new Annotation("createFieldType"));

		if (!field.isDataType()) {
			clonedField.setFieldType(target.getType());
			clonedField.name(newFieldName);

			// createInstance builds a field on qe from the new type, which is renamed and added,
			// and setInstantiate links the original field to the clone.
			Field instanceCloned = (Field) clonedField.createInstance(qe);

			instanceCloned.name(newFieldName);
			qe.add(instanceCloned);
			field.setInstantiate(clonedField);

		} else {
			// Data fields keep their name, so newFieldName is reset for the response.
			newFieldName = fieldName;
			// At potency 0 the field's value is carried over as the clone's initial value.
			if (field.getPotency() == 0) {
				clonedField.setInitialValue(field.getValue());
			}
		}
		return null;
	}

}
