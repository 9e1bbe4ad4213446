package drarovik.at3rdx.kernel.behaviour;

/**
 * A behaviour interface, registered in the virtual machine and found there by name.
 */
public class BInterface
{
	private String name;

	public BInterface(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
