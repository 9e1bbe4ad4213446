package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotSplitException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

/**
 * Refactoring that splits a clabject by instantiating it in each instance of
 * the context model. Fields with potency above 1 are removed from the clabject
 * and left untyped in the new instances.
 */
public class SplitClabject extends Refactoring {
	protected String typeName;
	protected String instanceName;

	public SplitClabject() {
	}

	public SplitClabject(String typeName, String instanceName) {
		this.typeName = typeName;
		this.instanceName = instanceName;
	}

	@Override
	public String getResponse() {
		return "Clabject " + this.typeName + " splitted";
	}

	@Override
	public String help() {
		return "splits a clabject";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context,
			BufferedReader br) throws IOException {
		// '!' and ':' are made ordinary characters so that, whatever syntax the caller gave the
		// tokenizer, they come back as single-character tokens and never become part of a name.
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		String typeName = st.sval;
		// Without an "as" clause, the new instances take the clabject's own name.
		String instanceName = st.sval;
		// The token after the name is always consumed. It only matters when it is the word "as",
		// in which case the token after it becomes the instance name.
		st.nextToken();
		if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("as")) {
			st.nextToken();
			instanceName = st.sval;
		}
		return new SplitClabject(typeName, instanceName);
	}

	public String name() {
		return "splitclabject";
	}

	public List<String> params() {
		return Arrays.asList("<clabject>");
	}

	/**
	 * Deletes the fields of potency above 1 from node. In each clone the matching field is
	 * untyped, and it is deleted from that clone's sibling instances. This assumes every clone and
	 * listed instance has a field with each removed name.
	 */
	private void removeFields(Node node, Map<Node, List<Node>> instances) {
		List<Field> toRemove = new ArrayList<Field>(), toKeep = new ArrayList<Field>();
		// Construct list of fields to remove
		for (Field f : node.fields()) {
			if (f.getPotency() > 1)
				toRemove.add(f);
			else
				toKeep.add(f);
		}
		// remove these fields from this clabject
		node.fields().removeAll(toRemove);
		// Untype these fields in the clones and remove them from the
		// other instances
		for (Node clone : instances.keySet()) {
			// Untype the fields in the clone
			for (Field f : toRemove) {
				// The clone keeps its copy of the field, but its type link is cleared because the
				// field it instantiated is being removed from node.
				Field fieldInstance = clone.getField(f.name());
				fieldInstance.setType(null);
			}
			for (Node ins : instances.get(clone)) {
				List<Field> removeFromInstance = new ArrayList<Field>();
				for (Field f : toRemove) {
					// Remove the fields from the instances
					Field fieldInstance = ins.getField(f.name());
					removeFromInstance.add(fieldInstance);
				}
				ins.fields().removeAll(removeFromInstance);
			}
		}
	}

	/**
	 * Requires a named clabject with non-zero potency that is neither abstract nor specialised,
	 * and that has no reference of potency 1. Each failure throws rather than returning false.
	 */
	public boolean checkPreCondition() throws RefactoringException {

		if (this.typeName == null)
			throw new CannotSplitException("", "no clabject specified");
		qe = this.getQualifiedElement(typeName);

		// Cannot split a class with potency 0.
		if (this.qe.getPotency() == 0)
			throw new CannotSplitException(this.qe.name(), this.qe.name() + " has potency 0");
		if (this.qe.isAbstract())
			throw new CannotSplitException(this.qe.name(), this.qe.name() + " is abstract");
		if (this.qe.getSpecific() != null && this.qe.getSpecific().size() > 0)
			throw new CannotSplitException(this.qe.name(), this.qe.name() + " has subclabjects");
		for (Field f : this.qe.references()) {
			if (f.getPotency() == 1)
				throw new CannotSplitException(this.qe.name(), f.name() + " is a reference with potency 1");
		}
		return true;
	}

	public Object execute() throws At3Exception {
		// Each copy inserted in each instance
		Map<Node, List<Node>> instances = new LinkedHashMap<Node, List<Node>>();

		checkPreCondition();

		// Every model is processed before removeFields runs, so each clone is created while qe
		// still carries its fields of potency above 1.
		for (Instance i : ctx.allInstances()) {
			Model model = (Model) i;
			// A representative for each target type in this instance
			HashMap<Node, Node> representative = new LinkedHashMap<Node, Node>();

			// Generate new concrete instance
			Node clone = (Node) qe.createInstance(model);
			// The clone is added to the model before any retyping, so clone.container() below is
			// this model.
			model.addChildren(clone);

			// Change name of instance
			clone.name(instanceName);

			// Retype the references of the clone to a representative
			for (Field f : clone.fields()) {

				if (!f.isDataType()){
					Model context = clone.container();

					Node repr = null;
					Node type = (Node) f.getFieldType();
					// Each model gets one abstract representative per target type, and later
					// references to that type in the same model are pointed at that same node.
					if ((repr = representative.get(type)) == null) {
						// Create representative of type type
						// Model type is in
						Model modelType = type.container();
						ModelFactory mf = modelType.getFactory();

						repr = (Node) mf.createQE(type.name(), type.name() + "Repr", context);
						repr.setAbstract(true);

						representative.put(type, repr);

						// Change all instances of type to <<< repr
						List<QualifiedElement> nodes = context.getChildren(type.name());
						// Every existing element of that type in the model becomes a subclabject
						// of the representative, so the reference can target any of them.
						for (QualifiedElement n : nodes) {
							((Classifier) n).setGeneral(repr);
						}
					}
					// Change type of field into a representative
					f.setFieldType(repr);
				}
			}

			// Add clones to list
			instances.put(clone, new ArrayList<Node>());
			// If there are several instances, make the clone abstract and
			// the supertype of the others, and untype their references
			if (model.getChildren(typeName).size() > 1) {
				// Reached only when the count, which includes the clone, is above 1, meaning the
				// model already held instances of the clabject.
				clone.setAbstract(true);
				for (QualifiedElement inst : model.getChildren(typeName)) {
					Node otherInst = (Node) inst;
					// The clone is not made its own subclabject, but its references are still
					// untyped below.
					if (otherInst != clone) {
						instances.get(clone).add(otherInst);
						otherInst.setGeneral(clone);
					}
					for (Field f : inst.fields()) {
						// Only typed references with positive potency lose their type. Attributes
						// are left alone.
						if (f.isDataType() || f.getPotency() <= 0
								|| f.getType() == null)
							continue;
						f.setType(null);
					}
				}
			}
		}

		// Remove all fields with potency above 1
		removeFields(qe, instances);
		return null;
	}
}
