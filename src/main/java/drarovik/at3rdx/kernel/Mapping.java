package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * An element of a relation, whose fields refer to elements of the related models.
 */
public class Mapping extends Node
{
	public Mapping(String name)
	{
		super(name);
	}

	public Mapping(String name, boolean isAbstract, int potency, Relation parent) throws At3InvalidPotencyException
	{
		super(name, isAbstract, potency, parent);
	}

	public Mapping(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	@Override
	public Mapping instance(String name, Type type) throws At3InvalidPotencyException
	{
		return new Mapping(name, type);
	}
}
