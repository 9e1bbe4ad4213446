/*
 * Moves a clabject up one level: a clone one potency higher is added to the model from
 * getModelType, and the original is removed from the context. checkPreCondition refuses a clabject
 * with instances, references to untyped targets, or incoming references from untyped sources.
 * execute resolves qe by name, runs the check, then builds and installs the clone. If the clabject
 * was typed, the clone takes its type's type, specializes the old type, and drops fields inherited
 * from it. Subtypes are retyped by the clone, and references are passed to
 * pullUpExternalReference.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotPullUpException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

public class PullUpType extends Refactoring {

	protected String typeName;

	public PullUpType() {
	}

	public PullUpType(String typeName) {
		this.typeName = typeName;
	}

	@Override
	public String getResponse() {
		return "Type " + typeName + " pulled up";
	}

	@Override
	public String help() {
		return "pulls up a clabject";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {

		st.ordinaryChar('!');
		st.ordinaryChar(':');

		st.nextToken();
		return new PullUpType(st.sval);
	}

	@Override
	public String name() {
		return "pulluptype";
	}

	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<>();
		al.add("<clabject>");
		return al;
	}

	@Override
	public boolean checkPreCondition() throws RefactoringException {

		// qe is resolved here only when execute has not already set it.
		if (qe == null) {
			qe = getQualifiedElement(typeName);
		}

		if (qe.allInstances().size() > 0) {
			throw new CannotPullUpException(typeName, "it has instances");
		}

		for (Field f : qe.fields()) {
			if (!f.isDataType()) {
				Node tar = (Node) f.getFieldType();
				if (tar.getType() == null) {
					throw new CannotPullUpException(typeName,
							"the target of reference " + f + " (" + tar + ") has no type");
				}
			}
		}

		// Scans every field of every context child for references whose field type is qe.
		for (QualifiedElement n : ctx.getChildren()) {
			/* Potential source */
			for (Field f : n.fields()) {
				/* Data fields are skipped */
				if (f.isDataType()) {
					continue;
				}
				if (f.getFieldType().equals(qe)) {
					if (n.getType() == null) {
						throw new CannotPullUpException(typeName,
								"the source of reference " + f + " (" + n + ") has no type");
					}
				}

			}

		}

		return true;
	}

	@Override
	public Object execute() throws RefactoringException {
		// A missing shell argument leaves typeName null, and it is rejected before any lookup.
		if (typeName == null) {
			throw new CannotPullUpException("", "no clabject specified");
		}

		qe = getQualifiedElement(typeName);

		checkPreCondition();

		Node clone = null;
		try {
			clone = qe.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning fails the stack trace is printed and the model is left unchanged.
			return null;
		}

		clone.addAnnotation(new Annotation("pullUpType"));

		clone.setPotency(clone.getPotency() + 1);
		clone.setAbstract(false);

		if (qe.getGeneral() != null) {
			// The clone starts with no supertypes of qe.
			clone.removeAllGeneral();
		}
		if (qe.getType() != null) {
			Node ntype = (Node) qe.getType();
			// Example: with qe typed by T and T typed by M, the clone is typed by M and becomes a
			// subtype of T.
			clone.setType(ntype.getType());
			clone.setGeneral(ntype);

			List<Field> toRemove = new ArrayList<>();

			// Fields named like those of the old type are removed from the clone, since it now
			// inherits them through the generalization.
			for (Field f : ntype.fields()) {
				toRemove.add(clone.getField(f.name()));
			}

			clone.fields().removeAll(toRemove);
		}

		// Each remaining field loses its type and gains one potency, and references retarget to
		// their target's type, which checkPreCondition required to be non-null.
		for (Field f : clone.fields()) {
			f.setType(null);
			f.setPotency(f.getPotency() + 1);
			if (!f.isDataType()) {
				Node tar = (Node) f.getFieldType();
				f.setFieldType(tar.getType());
			}
		}

		Model modelType = getModelType();

		modelType.addChildren(clone);
		modelType.updateInstancesNewChildren(clone);

		ctx.removeChildren(qe);

		if (qe.getSpecific() != null) {
			// Each subtype is retyped by the clone, detached from qe, and reclassified from its
			// old type name to the clone's name.
			for (Classifier cl : qe.allSubTypes()) {
				Node oldType = (Node) cl.getType();
				cl.setType(clone);
				cl.getGeneral().remove(qe);
				ctx.reclassify(cl, oldType.name(), clone.name());
			}
		}

		List<Node> nodes = ctx.getChildren().stream().map(c -> (Node) c).collect(Collectors.toList());

		// qe is appended because removeChildren took it out of the context children, so its
		// references are still considered.
		nodes.add(qe);
		// Unlike ExtractType, the flag passed here is true.
		pullUpExternalReference(nodes, clone, true);

		return null;
	}

	@Override
	public boolean undo() throws At3Exception {
		return false;
	}

}
