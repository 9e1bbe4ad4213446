package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;

/**
 * The value of a field. getValue gives the plain Java value (an Integer, a String, a qualified
 * element...); single values take add as set. Every change is reported to the field.
 */
public abstract class FieldValue implements Cloneable
{
	protected Field field;
	protected Object value = null;

	public FieldValue(Field field)
	{
		this.field = field;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Stores the plain value converted to this value's kind; null unsets it.
	 */
	public void set(Object v)
	{
		value = (v == null) ? null : convert(v);
		changed();
	}

	protected abstract Object convert(Object v);

	public void add(Object v)
	{
		set(v);
	}

	public void remove(Object v)
	{
		if (value != null && value.equals(v))
			set(null);
	}

	public int size()
	{
		return isSet() ? 1 : 0;
	}

	public boolean isSet()
	{
		return getValue() != null;
	}

	/**
	 * The value that holds the data, which wrappers hand on to.
	 */
	public FieldValue realValue()
	{
		return this;
	}

	/**
	 * The field's type, or the kind of this value when it has no field.
	 */
	public Type getType()
	{
		if (field != null && field.getFieldType() != null)
			return field.getFieldType();
		return ownType();
	}

	protected abstract Type ownType();

	public Field getField()
	{
		return field;
	}

	public void setField(Field f)
	{
		this.field = f;
	}

	protected void changed()
	{
		if (field != null)
			field.valueChanged();
	}

	@Override
	public FieldValue clone()
	{
		try {
			return (FieldValue) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return String.valueOf(getValue());
	}
}
