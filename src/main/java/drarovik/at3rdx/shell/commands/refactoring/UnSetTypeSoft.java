package drarovik.at3rdx.shell.commands.refactoring;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.shell.commands.ShellCommand;

/**
 * Soft version of UnSetType: only references named like their type are
 * removed, attributes are kept untyped, and the instances of the clabject are
 * left untouched.
 */
public class UnSetTypeSoft extends UnSetType {

	public UnSetTypeSoft() {
		super();
	}

	public UnSetTypeSoft(String instanceName) {
		super(instanceName);
	}

	/**
	 * Only references are marked. An attribute named like its type returns false, so it is untyped
	 * and kept.
	 */
	protected boolean addField(List<Field> fields, Field f) {
		if (!f.isDataType()) {
			fields.add(f);
			return true;
		} else
			return false;
	}

	/**
	 * Left empty so that instances keep the attributes their type defined.
	 */
	protected void repairInstancesOf(Node qeType, Node qe) {
		// Instances are left as they are.
	}

	/**
	 * Overridden so that make() in the parent yields the soft variant.
	 */
	protected ShellCommand create(String clabjectName) {
		return new UnSetTypeSoft(clabjectName);
	}

	@Override
	public String getResponse() {
		return "Clabject " + this.instanceName + " untyped (soft)";
	}

	@Override
	public String help() {
		return "unsets the type of a clabject, retaining the attributes of type clabject";
	}

	@Override
	public String name() {
		return "unsettypesoft";
	}

	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("instance-clabject");
		return al;
	}
}
