package drarovik.at3rdx.kernel.dataTypes;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;

/**
 * The value of a derived slot: computed by its expression, with self the field's owner, each time
 * it is read. The stored value it wraps is what realValue hands on.
 */
public class VirtualDerivedValue extends FieldValue
{
	protected FieldValue stored;
	protected EOLExpression expression;

	public VirtualDerivedValue(Field f, FieldValue stored, EOLExpression expression)
	{
		super(f);
		this.stored = stored;
		this.expression = expression;
	}

	@Override
	public Object getValue()
	{
		QualifiedElement owner = field.getOwner();
		if (owner == null)
			return null;
		return expression.evaluate(owner instanceof Model ? (Model) owner : owner.container(), owner);
	}

	@Override
	public boolean isSet()
	{
		return true;
	}

	@Override
	public FieldValue realValue()
	{
		return stored;
	}

	@Override
	protected Object convert(Object v)
	{
		return stored == null ? v : stored.convert(v);
	}

	@Override
	protected Type ownType()
	{
		return field.getFieldType();
	}
}
