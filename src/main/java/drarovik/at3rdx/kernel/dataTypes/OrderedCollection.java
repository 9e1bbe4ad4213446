package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;

/**
 * A collection value whose elements are kept in the order they were added.
 */
public class OrderedCollection extends CollectionValue
{
	public OrderedCollection(int max, boolean unique, Field f)
	{
		super(max, unique, f);
	}
}
