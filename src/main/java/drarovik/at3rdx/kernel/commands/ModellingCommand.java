package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;

/**
 * A change made by a model factory, recorded in the virtual machine's event queue with what it
 * needs to be undone (undo) and redone (execute).
 */
public abstract class ModellingCommand extends Command
{
	protected Model model;
	protected ModelFactory factory;

	public ModellingCommand(Model model, ModelFactory factory)
	{
		this.model = model;
		this.factory = factory;
	}
}
