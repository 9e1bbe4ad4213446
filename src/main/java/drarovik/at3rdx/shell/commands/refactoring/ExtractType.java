/*
 * Builds one common type for a set of untyped, parentless clabjects of equal potency. make reads a
 * type name and then one or more clabject names. checkPreCondition resolves the names into
 * nInstances once and validates them, and execute calls it before creating anything. execute
 * creates the type node in the model from getModelType and types each clabject and all its
 * subtypes by it. Then, for each field shared by every clabject, it adds a cloned field type on
 * the new node and types the matching fields by it. References are finally passed to
 * pullUpExternalReference.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotExtractTypeException;

public class ExtractType extends Refactoring {

	protected List<String> instances = new ArrayList<>();
	/**
	 * Nodes resolved from instances, filled on the first checkPreCondition call.
	 */
	protected List<Node> nInstances = new ArrayList<>();
	protected String typeName;

	public ExtractType() {
	}

	public ExtractType(List<String> instances, String typeName) {
		this.instances.addAll(instances);
		this.typeName = typeName;
	}

	@Override
	public String getResponse() {
		return "Clabject " + typeName + " created";
	}

	@Override
	public String help() {
		return "extracts the type of a set of clabjects";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {

		st.ordinaryChar('!');
		st.ordinaryChar(':');

		st.nextToken();
		String typeName = st.sval;

		st.nextToken();

		List<String> instances = new ArrayList<>();
		// Words are collected until the first non-word token, e.g. extracttype Vehicle car1 car2
		// gives Vehicle and [car1, car2].
		while (st.ttype == StreamTokenizer.TT_WORD) {
			instances.add(st.sval);
			st.nextToken();
		}

		// At least one clabject is required, because checkPreCondition and execute read element 0.
		if (instances.size() == 0) {
			throw new CannotExtractTypeException("no clabjects specified");
		}
		return new ExtractType(instances, typeName);
	}

	@Override
	public String name() {
		return "extracttype";
	}

	@Override
	public List<String> params() {
		return Arrays.asList("<clabject-type>", "<instance-clabject>+");
	}

	/**
	 * Returns the field of n matching f, or null. A data field must exist under the same name via
	 * getField and then pass isEqual. A reference may have any name, and the first field of n that
	 * isEqual accepts is taken. A missing name raises At3IllegalAccessException, read as no match.
	 */
	private Field matchingField(Node n, Field f) {
		try {
			if (f.isDataType()) {
				Field fn = n.getField(f.name());
				if (f.isEqual(fn)) {
					return fn;
				} else {
					return null;
				}
			} else {
				for (Field fn : n.fields()) {
					if (f.isEqual(fn)) {
						return fn;
					}
				}
				return null;
			}
		} catch (At3IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Maps each field name of the first node to the matching fields of all nodes, in node order,
	 * keeping only names found in every node. For example, nodes with fields {a,b} and {a,c} give
	 * {a: [a of node 1, a of node 2]}; b is put and then removed. LinkedHashMap keeps the first
	 * node's field order.
	 */
	protected Map<String, List<Field>> getCommonFeatures(List<Node> nodes) {

		Map<String, List<Field>> common = new LinkedHashMap<>();

		for (Field f : nodes.get(0).fields()) {

			// References whose target has no type are skipped, since the extracted field is aimed
			// at the target's type.
			if (f.isDataType() || f.getFieldType().getType() != null) {

				boolean hasField = true;

				common.put(f.name(), new ArrayList<>());

				// The loop includes the first node itself, so each list starts with that node's
				// own field.
				for (Node n : nodes) {
					Field fn = matchingField(n, f);
					if (fn == null) {
						hasField = false;
						break;
					} else {
						common.get(f.name()).add(fn);
					}
				}
				if (!hasField) {
					common.remove(f.name());
				}
			}
		}
		return common;
	}

	@Override
	public boolean checkPreCondition() {

		// Names are resolved only on the first call, so later checks reuse the same nodes.
		if (nInstances.size() == 0) {
			nInstances = getQualifiedElements(instances);
		}

		// The first clabject's potency is the value every other clabject must equal.
		int pot = nInstances.get(0).getPotency();
		for (Node n : nInstances) {
			if (pot != n.getPotency()) {
				throw new CannotExtractTypeException("The clabjects do not have the same potency");
			}

			if (n.getType() != null) {
				throw new CannotExtractTypeException("Clabject " + n + " has ontological type");
			}

			if (n.getGeneral() != null && n.getGeneral().size() > 0) {
				throw new CannotExtractTypeException("Clabject " + n + " has parents");
			}
		}

		return true;
	}

	@Override
	public Object execute() throws At3Exception {
		checkPreCondition();
		Model modelType = getModelType();

		if (typeName == null) {
			typeName = "ExtractedTypeCommon";
		}

		Node n = new Node(typeName);
		modelType.addChildren(n);
		// One potency above the instances' common potency.
		n.setPotency(nInstances.get(0).getPotency() + 1);

		n.addAnnotation(new Annotation("extractType"));
		for (Node instance : nInstances) {
			instance.setType(n);
			n.addInstance(ctx, instance);

			// Subtypes of each instance are typed by the new node too.
			for (Classifier sub : instance.allSubTypes()) {
				sub.setType(n);
				n.addInstance(ctx, sub);
			}

		}

		Map<String, List<Field>> commonFields = getCommonFeatures(nInstances);
		System.out.println("Common fields: " + commonFields);

		for (String s : commonFields.keySet()) {
			// The first node's field serves as the template for the clone.
			Field f = commonFields.get(s).get(0);
			Field clonedField = f.clone();
			clonedField.setPotency(f.getPotency() + 1);

			if (!f.isDataType()) {
				// For references the clone is renamed with a Type suffix, aimed at the target's
				// type, and given cardinality bounds 0 and -1.
				clonedField.name(clonedField.name() + "Type");
				clonedField.setFieldType(f.getFieldType().getType());
				clonedField.setCardinality(0, -1);
			}
			for (Field instField : commonFields.get(s)) {
				// Every matching field, one per clabject, is typed by the single clone.
				instField.setType(clonedField);
			}

			clonedField.addAnnotation(new Annotation("extractType"));
			n.add(clonedField);

		}

		// The new node and the instances are handed on with the flag false.
		pullUpExternalReference(nInstances, n, false);

		return null;
	}

	@Override
	public boolean undo() throws At3Exception {
		return false;
	}

}
