/*
 * Creates a new clabject type in the model returned by getModelType and makes an untyped,
 * parentless clabject its instance. make reads the instance name and an optional type name from
 * the shell. checkPreCondition resolves qe and modelType and fills in the default type name, and
 * execute depends on it having run. The new node gets potency one above the instance. The instance
 * and its specific classifiers are typed by the node and reclassified in the context from Node to
 * the new type name.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotCreateException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

public class CreateType extends Refactoring {

	protected String instanceName;
	protected String typeName;
	protected Model modelType;

	public CreateType() {
	}

	public CreateType(String instanceName, String typeName) {
		this.instanceName = instanceName;
		this.typeName = typeName;
	}

	@Override
	public String getResponse() {
		return "Clabject " + typeName + " created";
	}

	@Override
	public String help() {
		return "creates a type for a clabject";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {

		st.ordinaryChar('!');
		st.ordinaryChar(':');

		st.nextToken();
		// st.sval is null when a token is not a word, so missing arguments arrive as null names;
		// checkPreCondition rejects a null instance and defaults a null type name.
		String clabjectName = st.sval;

		st.nextToken();
		String typeName = st.sval;

		return new CreateType(clabjectName, typeName);
	}

	@Override
	public String name() {
		return "createtype";
	}

	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<>();
		al.add("instance-clabject");
		al.add("clabject-type");
		return al;
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {
		if (instanceName == null) {
			throw new CannotCreateException("", "no clabject specified");
		}
		qe = getQualifiedElement(instanceName);
		if (qe == null) {
			throw new CannotCreateException(typeName, "Cannot find " + instanceName);
		}
		if (qe.getType() != null) {
			throw new CannotCreateException(qe.name(), qe.name() + " already has a type");
		}
		List<Classifier> generals = qe.getGeneral();
		// A null list and an empty list both count as having no supertypes.
		if (generals != null && generals.size() > 0) {
			throw new CannotCreateException(qe.name(), qe.name() + " has supertypes");
		}
		modelType = getModelType();
		if (typeName == null) {
			// Default name, e.g. clabject Car gives CarType.
			typeName = qe.name() + "Type";

		}
		// Only child names are compared, so any element of the type model with the same name
		// blocks creation.
		if (modelType.getChildren().stream().map(c -> c.name()).collect(Collectors.toList()).contains(typeName)) {
			throw new CannotCreateException(typeName, typeName + " already exists in model " + modelType.name());
		}

		return true;
	}

	@Override
	public Object execute() throws At3Exception {
		if (!checkPreCondition()) {
			throw new CannotCreateException(name(), "Precondition not satisfied");
		}

		Node n = new Node(typeName);
		modelType.addChildren(n);
		// Potency one above the instance, e.g. 1 gives 2.
		n.setPotency(qe.getPotency() + 1);

		qe.setType(n);
		// Every classifier typed by n is also registered as its instance in the context ctx.
		n.addInstance(ctx, qe);

		List<Classifier> specifics = qe.getSpecific();
		if (specifics != null && specifics.size() > 0) {
			for (Classifier c : specifics) {
				c.setType(n);
				n.addInstance(ctx, c);
				ctx.reclassify(c, "Node", typeName);
			}
		}

		// Runs only after n is in modelType and the instances are linked to it.
		modelType.updateInstancesNewChildren(n);

		ctx.reclassify(qe, "Node", typeName);

		if (specifics != null && specifics.size() > 0) {
			for (Classifier c : specifics) {
				ctx.reclassify(c, "Node", typeName);
			}
		}

		return null;
	}

	@Override
	public boolean undo() throws At3Exception {
		// Returning false reports that this refactoring performs no undo.
		return false;
	}

}
