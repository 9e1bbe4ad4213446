/*
 * Moves a field of a typed clabject up to the clabject's type. checkPreCondition resolves qe and
 * the field. execute calls it first, adds a clone one potency higher to the type, and drops the
 * original field from the clabject. For a reference, the clone points to the target's type and its
 * minimum is lowered to 0, and a reference that has instances is refused.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotPullUpException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

public class PullUpAttrib extends AttribRefactoring {

	private Field field;

	public PullUpAttrib() {

	}

	public PullUpAttrib(String clabject, String attrib) {
		super(clabject, attrib);
	}

	@Override
	public String getResponse() {
		return "Attribute " + getName() + " pulled up";
	}

	@Override
	public String help() {
		return "pulls up a field";
	}

	@Override
	public String name() {
		return "pullupattrib";
	}

	@Override
	protected PullUpAttrib createRefactoring(String clabject, String attrib) {
		return new PullUpAttrib(clabject, attrib);
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {

		qe = getQualifiedElement(clabjectName);

		field = qe.getField(fieldName);

		if (qe.getType() == null) {
			throw new CannotPullUpException(getName(), "the source (" + clabjectName + ") has no type");
		}

		if (!field.isDataType()) {
			Node tar = (Node) field.getFieldType();
			// The target must be typed, because execute retargets the clone to tar.getType().
			if (tar.getType() == null) {
				throw new CannotPullUpException(getName(), "the target (" + tar + ") has no type");
			}

			// hasInstances is checked only for references; data fields move regardless.
			if (hasInstances(field)) {
				throw new CannotPullUpException(getName(), "it is a reference and has instances");
			}
		}

		return true;
	}

	@Override
	public Object execute() throws RefactoringException {

		checkPreCondition();

		Node typeNode = (Node) qe.getType();
		Field cloneField = field.clone();
		// Cleared so the clone is not typed by whatever typed the original field.
		cloneField.setType(null);
		cloneField.setPotency(field.getPotency() + 1);

		if (!cloneField.isDataType()) {
			Node tar = (Node) cloneField.getFieldType();
			cloneField.setFieldType(tar.getType());
			// A positive minimum is lowered, e.g. 1 becomes 0, while 0 stays.
			if (cloneField.getMinimum() > 0) {
				cloneField.setMinimum(0);
			}
		}

		cloneField.addAnnotation(new Annotation("pullUpFeature"));

		// The type node is marked as well as the moved field.
		typeNode.addAnnotation(new Annotation("clTypePullUpFeature"));

		typeNode.add(cloneField);

		// The original is dropped from qe's field list once the clone sits on the type.
		qe.fields().remove(field);

		return null;
	}

}
