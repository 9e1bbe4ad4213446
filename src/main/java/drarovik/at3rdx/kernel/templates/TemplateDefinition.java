package drarovik.at3rdx.kernel.templates;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.VirtualMachine;

/**
 * A template definition wraps the model it was created from; instance registers it in the
 * virtual machine, where getTemplateDefi finds it by the model's name.
 */
public class TemplateDefinition
{
	private Model model;

	protected TemplateDefinition(Model m)
	{
		this.model = m;
	}

	public static TemplateDefinition instance(Model m)
	{
		TemplateDefinition td = new TemplateDefinition(m);
		VirtualMachine.instance().addTemplateDefi(td);
		return td;
	}

	public String name()
	{
		return model.name();
	}
}
