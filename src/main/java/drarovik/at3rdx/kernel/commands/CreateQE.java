/*
 * Adds an element to a model as a command that can be undone. The element must be given through
 * setElement before execute, which only adds it. The virtual machine is told of the model change
 * both after adding and after removing.
 */
package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;

/**
 * The creation of an element of a given type in a model.
 */
public class CreateQE extends ModellingCommand
{
	protected String name;
	protected String type;
	protected QualifiedElement element;

	public CreateQE(Model model, ModelFactory factory, String name, String type)
	{
		super(model, factory);
		this.name = name;
		this.type = type;
	}

	public void setElement(QualifiedElement qe)
	{
		this.element = qe;
	}

	public Object execute()
	{
		model.addChildren(element);
		VirtualMachine.instance().modelChanged(model);
		return element;
	}

	public boolean undo()
	{
		boolean res = model.removeChildren(element);
		// Notifies the virtual machine even when the removal fails, and still returns the removal
		// result.
		VirtualMachine.instance().modelChanged(model);
		return res;
	}
}
