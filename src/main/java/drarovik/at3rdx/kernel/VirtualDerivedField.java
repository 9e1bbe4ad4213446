/*
 * A read-only derived field whose value is computed by an EOL expression built from the snippet's
 * potency and text. Instances made by createInstance share the type's expression, copy its
 * uniqueness and, for data-type fields with a set value, its initial value; createInstance returns
 * null when canInstantiate refuses.
 */
package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.dataTypes.VirtualDerivedValue;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;
import drarovik.at3rdx.kernel.expressions.Snippet;

public class VirtualDerivedField extends DerivedField {

	private EOLExpression expression;
	/**
	 * Creates a new instance of VirtualDerivedField
	 */
	public VirtualDerivedField(String name, Type fieldType, Snippet code, int potency) throws At3Exception {
		super(name, fieldType, code, potency);
		expression = new EOLExpression(code.getPotency(),code.getText());
		isReadOnly = true;
	}

	public VirtualDerivedField createInstance(String name, QualifiedElement context) throws At3Exception {
		if (canInstantiate(context))
		{
			VirtualDerivedField f = new VirtualDerivedField(name, this);
			f.setUnique(this.isUnique());
			// copy initial value
			if (fieldType!=null &&
				fieldType.isDataType() &&
				fieldValue!=null &&
				fieldValue.isSet())
					f.setInitialValue(fieldValue.getValue());
			return f;
		}
		else
		return null;
	}

	public VirtualDerivedField(String name, VirtualDerivedField type) throws At3Exception {
		super(name, type);
		isReadOnly = true;
		expression = type.expression;
		// Only a potency-0 instance has its value wrapped in a VirtualDerivedValue bound to the
		// shared expression; higher potencies keep the value as inherited.
		if (getPotency()==0)
			fieldValue = new VirtualDerivedValue(this, fieldValue, expression);
	}
}
