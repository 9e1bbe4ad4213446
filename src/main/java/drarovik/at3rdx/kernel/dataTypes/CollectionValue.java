package drarovik.at3rdx.kernel.dataTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;

/**
 * The values of a many-valued field, each held as a field value. getValue gives the plain values;
 * a unique collection ignores a value it already holds.
 */
public abstract class CollectionValue extends FieldValue
{
	protected List<FieldValue> elements = new ArrayList<FieldValue>();
	protected int max;
	protected boolean unique;

	public CollectionValue(int max, boolean unique, Field f)
	{
		super(f);
		this.max = max;
		this.unique = unique;
	}

	@Override
	public List<Object> getValue()
	{
		List<Object> res = new ArrayList<Object>();
		for (FieldValue fv : elements)
			res.add(fv.getValue());
		return res;
	}

	public List<FieldValue> getRawCollection()
	{
		return elements;
	}

	/**
	 * Replaces the elements by those of a collection (or by the single value given).
	 */
	@Override
	public void set(Object v)
	{
		elements.clear();
		if (v instanceof Collection)
		{
			for (Object o : (Collection<?>) v)
				if (o != null)
					addElement(o);
		}
		else if (v != null)
			addElement(v);
		changed();
	}

	@Override
	public void add(Object v)
	{
		if (v == null)
			return;
		addElement(v);
		changed();
	}

	private void addElement(Object v)
	{
		FieldValue fv = wrap(v);
		if (unique && getValue().contains(fv.getValue()))
			return;
		elements.add(fv);
	}

	@Override
	public void remove(Object v)
	{
		Object plain = (v instanceof FieldValue) ? ((FieldValue) v).getValue() : v;
		for (FieldValue fv : elements)
		{
			if (fv == v || (fv.getValue() != null && fv.getValue().equals(plain)))
			{
				elements.remove(fv);
				changed();
				return;
			}
		}
	}

	public void clear()
	{
		elements.clear();
		changed();
	}

	/**
	 * Field values are kept; elements become references; plain data takes the kind of the
	 * field's type or of the Java value.
	 */
	protected FieldValue wrap(Object v)
	{
		if (v instanceof FieldValue)
			return (FieldValue) v;
		if (v instanceof QualifiedElement)
			return new ObjectValue((QualifiedElement) v, field);
		FieldValue fv;
		Type t = (field == null) ? null : field.getFieldType();
		if (t instanceof DataType)
			fv = ((DataType) t).createValue(null);
		else if (v instanceof Integer)
			fv = new IntValue((Field) null);
		else if (v instanceof Number)
			fv = new DoubleValue((Field) null);
		else if (v instanceof Boolean)
			fv = new BooleanValue((Field) null);
		else if (v instanceof java.util.Date)
			fv = new DateValue((Field) null);
		else
			fv = new StringValue((Field) null);
		fv.set(v);
		return fv;
	}

	@Override
	protected Object convert(Object v)
	{
		return v;
	}

	@Override
	public int size()
	{
		return elements.size();
	}

	@Override
	public boolean isSet()
	{
		return !elements.isEmpty();
	}

	@Override
	protected Type ownType()
	{
		return elements.isEmpty() ? null : elements.get(0).getType();
	}

	@Override
	public CollectionValue clone()
	{
		CollectionValue c = (CollectionValue) super.clone();
		c.elements = new ArrayList<FieldValue>();
		for (FieldValue fv : elements)
			c.elements.add(fv.clone());
		return c;
	}
}
