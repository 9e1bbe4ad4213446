package drarovik.at3rdx.kernel.templates;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;

/**
 * A concept: a named list of parameter models that templates are bound to.
 */
public class Concept
{
	private String name;
	private List<Model> params = new ArrayList<Model>();

	public Concept(String name, List<Model> params)
	{
		this.name = name;
		this.params.addAll(params);
	}

	public String name()
	{
		return name;
	}

	public List<Model> getParams()
	{
		return params;
	}
}
