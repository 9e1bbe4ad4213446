package drarovik.at3rdx.kernel;

/**
 * Anything that can be the instance of a Type: it knows its type and its potency.
 */
public interface Instance
{
	public Type getType();
	public int getPotency();
	public String name();
}
