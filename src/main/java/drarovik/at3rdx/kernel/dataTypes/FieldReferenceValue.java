/*
 * Holds a Field as its value, rejecting anything else with At3IllegalTypeException.
 */
package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.exceptions.At3IllegalTypeException;

/**
 * A reference to a field (as annotations on fields hold their target).
 */
public class FieldReferenceValue extends FieldValue
{
	public FieldReferenceValue(Field target, Field f)
	{
		super(f);
		// Stored directly, so the constructor neither converts the target nor reports a change to
		// the owning field.
		value = target;
	}

	@Override
	public Field getValue()
	{
		return (Field) value;
	}

	@Override
	protected Object convert(Object v)
	{
		if (!(v instanceof Field))
			throw new At3IllegalTypeException(v + " is not a field");
		return v;
	}

	@Override
	protected Type ownType()
	{
		// Takes the target field's own type, or null when no target is held.
		return value == null ? null : getValue().getType();
	}
}
