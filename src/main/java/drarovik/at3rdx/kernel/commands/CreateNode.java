package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;

/**
 * The creation of a node (or of a mapping in a relation).
 */
public class CreateNode extends CreateQE
{
	public CreateNode(Model model, ModelFactory factory, String name, String type)
	{
		super(model, factory, name, type);
	}
}
