package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * A collection value whose elements are in no particular order.
 */
public class UnorderedCollection extends CollectionValue
{
	public UnorderedCollection(int max, boolean unique, Field f)
	{
		super(max, unique, f);
	}
}
