package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotUnSetException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

/**
 * Clears the type of one field of a clabject and renames it. A reference is retargeted into the
 * clabject's own model when its target lies elsewhere.
 */
public class UnSetAttribType extends AttribRefactoring {
	private Field field;
	private Field typeField;
	private String newName;
	private Node typeToInstantiate = null;
	private boolean performFieldNameCheck = true;

	public UnSetAttribType() {
	}

	public UnSetAttribType(String clabject, String attrib, String newName) {
		super(clabject, attrib);
		this.newName = newName;
	}

	/**
	 * Needed when newName equals the current name, because otherwise the field itself would count
	 * as a clash.
	 */
	public void disableFieldNameCheck() {
		performFieldNameCheck = false;
	}

	@Override
	public String getResponse() {
		return "Attribute " + this.getName() + " untyped, and renamed to " + this.newName;
	}

	@Override
	public String help() {
		return "unsets the type of a field";
	}

	@Override
	public String name() {
		return "unsetattribtype";
	}

	@Override
	public List<String> params() {
		return Arrays.asList("<clabject>.<field>", "<new-name>");
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context,
			BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		if (st.ttype == StreamTokenizer.TT_EOF)
			return null;
		// The argument must have the form clabject.field, followed by the new name. With fewer than
		// two parts or no new name no command is built, and parts after the second are ignored.
		if (st.sval == null)
			return null;
		String[] parts = st.sval.split("\\.");
		if (parts.length < 2)
			return null;
		st.nextToken();
		String newName = st.sval;
		if (newName == null)
			return null;
		return new UnSetAttribType(parts[0], parts[1], newName);
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {
		if (this.clabjectName == null)
			throw new CannotUnSetException("", "clabject name not given");
		if (this.fieldName == null)
			throw new CannotUnSetException("", "field name not given");

		// Obtain qe and field
		qe = this.getQualifiedElement(this.clabjectName);
		if (qe == null) {
			throw new CannotUnSetException(this.getName(), "Clabject "
					+ this.clabjectName + " cannot be found");
		}
		field = qe.getField(this.fieldName);
		if (field == null) {
			throw new CannotUnSetException(this.getName(), "Field " + this.fieldName
					+ " cannot be found");
		}
		Node typeNode = (Node) qe.getType();
		typeField = (Field) field.getType();

		if (typeField == null) {
			throw new CannotUnSetException(this.getName(), "Field " + field
					+ " has no type");
		}
		if (typeNode == null) {
			throw new CannotUnSetException(this.getName(), "the source ("
					+ this.clabjectName + ") has no type");
		}

		// Check that there is no ambiguity
		if (!field.isDataType()) {
			// Ambiguity is resolved by name among qe's siblings. The match is made on the target's
			// name, not on its identity.
			Node target = (Node) field.getFieldType();
			// Target is in a different container
			if (!target.container().equals(qe.container())) {
				Model container = qe.container();
				List<QualifiedElement> candidates = container
						.getChildren(target.name());
				// If we have multiple we need to instantiate them
				if (candidates != null && candidates.size() > 1) {
					// Several candidates are resolved in execute, which creates an abstract
					// supertype over all of them.
					typeToInstantiate = target;
				} else if (candidates != null && candidates.size() != 0) {
					// A single candidate is set directly
					field.setFieldType(candidates.get(0));
				} else {
					// No candidate: instantiate the target
					typeToInstantiate = target;
				}
			}
		}

		if (!performFieldNameCheck) {
			return true;
		}
		// An exception from qe.get is taken to mean newName is free.
		try {
			qe.get(newName);
		} catch (At3IllegalAccessException e) {
			return true;
		}
		// A field named newName already exists
		if (field.isDataType()) {
			// A name clash is rejected only for attributes. A reference may reuse an existing
			// name.
			throw new CannotUnSetException(getName(), "Clabject " + qe
					+ " already has a field named " + newName);
		} else
			return true;
	}

	@Override
	public Object execute() throws RefactoringException {
		checkPreCondition();

		// checkPreCondition must run first, because it sets field, typeField and
		// typeToInstantiate.
		if (typeToInstantiate != null) {
			// Instantiate the target type
			Model model = (Model) ctx.getType();
			ModelFactory mf = model.getFactory();
			// nextInt(0, 10001) gives a suffix from 0 to 10000, for example "PersonInst42". Names
			// can still repeat.
			int randomNum = ThreadLocalRandom.current().nextInt(0, 10000 + 1);
			Node newNode = mf.createNodeNoEvt(typeToInstantiate.name(), typeToInstantiate.name()+"Inst" + randomNum, ctx);
			newNode.setAbstract(true);

			// Set the clabject's field type
			field.setFieldType(newNode);
			// Set the new element as supertyping all possible targets
			List<QualifiedElement> all = ctx.getChildren(typeToInstantiate.name());
			// Every child of ctx with the target's name becomes a subclabject of the new node.
			for (QualifiedElement qf : all) {
				((Classifier) qf).setGeneral(newNode);
			}

		}
		// Remove type from field
		field.setType(null);
		// The instantiate link is cleared together with the type.
		field.setInstantiate(null);

		// Rename the field
		field.name(this.newName);
		return null;
	}

	@Override
	protected AttribRefactoring createRefactoring(String clabject, String attrib) {
		return null;
	}

}
