package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * A relation that maps each element of its first model to elements of the second.
 */
public class Function extends Relation
{
	public Function(String name)
	{
		super(name);
	}

	public Function(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public Function(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	@Override
	public Function instance(String name, Type type) throws At3InvalidPotencyException
	{
		return new Function(name, type);
	}
}
