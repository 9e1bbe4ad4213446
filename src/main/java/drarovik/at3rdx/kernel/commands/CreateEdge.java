/*
 * Creates an edge in a model; its execute and undo come entirely from CreateQE.
 */
package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;

/**
 * The creation of an edge.
 */
public class CreateEdge extends CreateQE
{
	public CreateEdge(Model model, ModelFactory factory, String name, String type)
	{
		super(model, factory, name, type);
	}
}
