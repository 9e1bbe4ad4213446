package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;

/**
 * The deletion of a top-level model: undo registers it again.
 */
public class DeleteModel extends ModellingCommand
{
	public DeleteModel(Model model, ModelFactory factory)
	{
		super(model, factory);
	}

	public Object execute()
	{
		return factory.deleteModelNoEvt(model);
	}

	public boolean undo()
	{
		factory.addModelNoEvt(model);
		return true;
	}
}
