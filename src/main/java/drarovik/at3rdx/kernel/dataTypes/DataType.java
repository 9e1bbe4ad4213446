package drarovik.at3rdx.kernel.dataTypes;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;

/**
 * A primitive type of field values. Each kind has one shared instance, made when the virtual
 * machine starts; data types have no instances of their own to track.
 */
public abstract class DataType implements Type
{
	protected String name;

	protected DataType(String name)
	{
		this.name = name;
	}

	/**
	 * Parses the text of a value; throws when the text is not of this type.
	 */
	public abstract FieldValue fromString(String text);

	public abstract FieldValue createValue(Field f);

	public List<Instance> allInstances(QualifiedElement context, boolean includeSubtypeInstances)
	{
		return new ArrayList<Instance>();
	}

	public List<Instance> allInstances(boolean includeSubtypeInstances)
	{
		return new ArrayList<Instance>();
	}

	public boolean addInstance(QualifiedElement context, Instance instance)
	{
		return false;
	}

	public void removeInstance(QualifiedElement context, Instance i)
	{
	}

	public int getPotency()
	{
		return 0;
	}

	public Instance createInstance(String name, QualifiedElement context)
	{
		return null;
	}

	public int getMinimum()
	{
		return 0;
	}

	public void setMinimum(int minimum)
	{
	}

	public int getMaximum()
	{
		return -1;
	}

	public void setMaximum(int maximum)
	{
	}

	public boolean isDataType()
	{
		return true;
	}

	public boolean isEnumeration()
	{
		return false;
	}

	public boolean isSubtype(Type otherType)
	{
		return this == otherType;
	}

	public Type getType()
	{
		return null;
	}

	public List<? extends Type> allAncestorTypes()
	{
		return new ArrayList<Type>();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
