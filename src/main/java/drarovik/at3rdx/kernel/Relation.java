/*
 * Models a relation between other models as a Model whose elements are mappings. The related
 * models are kept in insertion order, and addRelated accepts duplicates. Because instance()
 * returns a Relation, any instance made from a relation type through createInstance is itself a
 * relation.
 */
package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * A model relating other models; its elements are mappings.
 */
public class Relation extends Model
{
	protected List<Model> related = new ArrayList<Model>();

	public Relation(String name)
	{
		super(name);
	}

	public Relation(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public Relation(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	@Override
	public Relation instance(String name, Type type) throws At3InvalidPotencyException
	{
		return new Relation(name, type);
	}

	public void addRelated(Model m)
	{
		related.add(m);
	}

	/**
	 * Looks the name up among the model's elements and returns null when what is found is not a
	 * Mapping; instanceof is also false for null.
	 */
	public Mapping getMapping(String name)
	{
		QualifiedElement qe = getQualifiedElement(name);
		return (qe instanceof Mapping) ? (Mapping) qe : null;
	}
}
