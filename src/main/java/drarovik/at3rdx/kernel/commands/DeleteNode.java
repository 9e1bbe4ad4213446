package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * The deletion of a node: undo puts it back in its model.
 */
public class DeleteNode extends ModellingCommand
{
	protected QualifiedElement element;

	public DeleteNode(Model model, QualifiedElement element, ModelFactory factory)
	{
		super(model, factory);
		this.element = element;
	}

	public Object execute()
	{
		return factory.deleteQENoEvt(model, element);
	}

	public boolean undo()
	{
		return model.addChildren(element);
	}
}
