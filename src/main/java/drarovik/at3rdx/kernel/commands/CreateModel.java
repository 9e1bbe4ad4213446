package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.VirtualMachine;

/**
 * The creation of a model: a top-level one (no parent) or one inside the parent model.
 */
public class CreateModel extends ModellingCommand
{
	protected String name;
	protected Model element;

	public CreateModel(Model parent, ModelFactory factory, String name)
	{
		super(parent, factory);
		this.name = name;
	}

	public void setElement(Model m)
	{
		this.element = m;
	}

	public Object execute()
	{
		if (model != null)
			model.addChildren(element);
		else
			factory.addModelNoEvt(element);
		return element;
	}

	public boolean undo()
	{
		if (model != null)
			return model.removeChildren(element);
		return factory.deleteModelNoEvt(element) || !VirtualMachine.instance().hasModel(element.name());
	}
}
