/*
 * Writes a property of a kernel model element for the EOL engine. invoke resolves the receiving
 * element and the named field, then takes one of three paths by the kind of value: a primitive is
 * wrapped by convert into a FieldValue, a collection is walked element by element, and anything
 * else is handled as a single element reference or null. Each path that completes notifies the
 * VirtualMachine that the context model changed.
 */
package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import drarovik.at3rdx.kernel.dataTypes.BooleanValue;
import drarovik.at3rdx.kernel.dataTypes.CollectionValue;
import drarovik.at3rdx.kernel.dataTypes.DateValue;
import drarovik.at3rdx.kernel.dataTypes.DoubleValue;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.dataTypes.IntValue;
import drarovik.at3rdx.kernel.dataTypes.ObjectValue;
import drarovik.at3rdx.kernel.dataTypes.OrderedCollection;
import drarovik.at3rdx.kernel.dataTypes.StringValue;
import drarovik.at3rdx.kernel.dataTypes.UnorderedCollection;

import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.execute.context.IEolContext;
import org.eclipse.epsilon.eol.execute.introspection.AbstractPropertySetter;
import org.eclipse.epsilon.eol.types.EolBag;
import org.eclipse.epsilon.eol.types.EolCollection;
import org.eclipse.epsilon.eol.types.EolModelElementType;
import org.eclipse.epsilon.eol.types.EolOrderedSet;
import org.eclipse.epsilon.eol.types.EolPrimitiveType;
import org.eclipse.epsilon.eol.types.EolSet;

public class MDPropertySetter extends AbstractPropertySetter {
	/**
	 * Model used to look up elements by name, whose partial-type cache is cleared on every write
	 * and which is passed to modelChanged.
	 */
	private Model context = null;

	public MDPropertySetter(Model context) {
		super();
		this.context = context;

	}

	@Override
	public void invoke(Object object, String property, Object value, IEolContext eolContext) throws EolRuntimeException {
		QualifiedElement qe = null;
		context.getPartialTypes().clearCache();
		if (object instanceof EolModelElementType) {
			// Element referenced by type name: look it up in the context model
			qe = context.getQualifiedElement(((EolModelElementType)object).getName());
		} else if (object instanceof ObjectValue) {
			qe = ((ObjectValue)object).getValue();
		} else { 
			// Any other receiver must already be a QualifiedElement, or this cast throws
			// ClassCastException.
			qe = (QualifiedElement)object;
		}
		Field field = qe.getField(property);
					
		
		if (value != null && isDataType(value)) {
			// convert returns null for a value none of its branches matches; the check below then
			// leaves the content alone, although an empty value may already have been created.
			FieldValue MDvalue = (FieldValue)convert(value);
			FieldValue v = field.get();
			if (v == null) {
				v = field.createValue();
				field.setFieldValue(v);
			}
			if (MDvalue != null) {
				// A collection field gains the primitive as a new element, while a single-valued
				// field has its stored value replaced by the unwrapped one, e.g. setting 5 stores
				// the 5 held by the IntValue.
				if (field.get() instanceof CollectionValue) {
					v.realValue().add(MDvalue);
				} else {
					v.realValue().set(MDvalue.getValue());
				}
			}
			VirtualMachine.instance().modelChanged(context);
			return;
		}
		else if (value != null && isCollectionType(value)) {
			// As for a primitive, a field with no value yet gets one first.
			if (field.get() == null)
				field.setFieldValue(field.createValue());
			Collection<Object> collection = new ArrayList<Object>();
			Collection<Object> col = (Collection<Object>)value;
			// Suffix for edge names, raised only when an edge is created, so an edge type E yields
			// E0, E1, E2 for three targets in one call.
			int i = 0;
			// Set once any element is a primitive; decides after the loop whether the gathered
			// list replaces the field's content.
			boolean isDataType = false;
			for (Object element : col) {
				if (element == null) {
					continue;
				} else if (isDataType(element)) {
					isDataType = true;
					FieldValue MDObjectValue = (FieldValue)convert(element);
					collection.add(MDObjectValue);
				} else if (field.isDerived()) {
					collection.add(element);
				} else {
					QualifiedElement target = null;
					if (element instanceof ObjectValue) {
						target = ((ObjectValue)element).getValue();
					} else if (element instanceof EolModelElementType) {
						target = context.getQualifiedElement(((EolModelElementType) element).getTypeName());
					} else { 
						target = (QualifiedElement)element;
					}
					// Only an edge needs the factory, which an untyped model does not have
					Model typeModel = (Model)target.container().getType();
					ModelFactory mf = (typeModel == null) ? null : typeModel.getFactory();
					QualifiedElement source = field.getOwner();
					// A field with no type never creates edges and takes the direct add below.
					Edge et = (field.getType() == null) ? null : ((Field)field.getType()).getEdge(); 
					// If the field is part of an edge type, connect through a new edge instance
					if (et != null) {
						Edge ei = mf.createEdge(et.name(), et.name() +  i, ((Node)source).container());

						i++;
						// The source end uses this field's name and the target end the name of the
						// field type's opposite.
						mf.connect(ei, (Node)source, field.name(), (Node)target, ((Field)field.getType()).opposite().name());
					} else {
						field.get().add(target);
					}
				}
			}
			// Reference elements were already added or connected in the loop, so for a non-derived
			// field nothing is replaced; an empty input changes nothing but still notifies.
			if (!isDataType && !field.isDerived()) {
				VirtualMachine.instance().modelChanged(context);
				return;
			}
			// The list holds converted primitives and, for a derived field, the raw elements;
			// references from a mixed input were added above and are not in it, so this overwrites
			// them.
			field.get().realValue().set(collection);
			VirtualMachine.instance().modelChanged(context);
			return;
		}
		QualifiedElement target = null;
		// As for a primitive, a field with no value yet gets one first.
		if (field.get() == null)
			field.setFieldValue(field.createValue());
	
		// A null value empties a single-valued field here; a collection field is cleared further
		// down instead.
		if (value == null && !(field.get() instanceof CollectionValue)) {
				field.get().set(null);
		}
		
		if (value == null) {
			target = null;
		} else if (value instanceof EolModelElementType) {
			target = context.getQualifiedElement(((EolModelElementType)value).getTypeName());
		} else if (value instanceof ObjectValue) {
			target = ((ObjectValue)value).getValue();
		} else { 
			target = (QualifiedElement)value;
		}
		Model typeModel = null;
		
		// For a null value typeModel stays null, so mf is null too.
		if (value != null)  typeModel = (Model)(target.container().getType());

		ModelFactory mf = null;
		if (typeModel != null) {
			mf = typeModel.getFactory();
		}
		
		QualifiedElement source = field.getOwner();
		Edge et = (field.getType() == null) ? null : ((Field)field.getType()).getEdge(); 
		// If the field is part of an edge type, connect through a new edge instance
		if (et != null) {
			// Without a factory, as for a null value or an untyped container, no edge is created.
			if (mf != null) {
				// Unlike the collection path, a single reference creates its edge with a null
				// name.
				Edge ei = mf.createEdge(et.name(), null, ((Node)source).container());
				mf.connect(ei, (Node)source, field.name(), (Node)target, ((Field)field.getType()).opposite().name());
			}
		} else {
			if (field.get() instanceof CollectionValue) {
				if (value == null) {
					((CollectionValue)field.get()).clear();
				} else {
					field.get().add(target);
				}
			} else {
				field.get().set(target);
			}
		}
		
		VirtualMachine.instance().modelChanged(context);
		return;
	}
	
	
	
	
	private boolean isCollectionType(Object v) {
			if (v instanceof Collection) {
				return true;
			} else if (v instanceof EolCollection) {
				return true;
			} else {
				return false;
			}
	}

	/**
	 * Values that pass here take the primitive path of invoke rather than being treated as element
	 * references.
	 */
	private boolean isDataType(Object v) {
		if (v instanceof Double || v instanceof Integer || v instanceof Boolean || v instanceof Calendar || v instanceof Date) {
			return true;
		} else if (EolPrimitiveType.String.isType(v) || EolPrimitiveType.Integer.isType(v) || EolPrimitiveType.Real.isType(v) || EolPrimitiveType.Boolean.isType(v)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Picks the first matching instanceof check: Integer to IntValue, Double and Float to
	 * DoubleValue, String, Boolean, Calendar and Date to their wrappers, a QualifiedElement
	 * unchanged, and EOL sets, ordered sets and bags to new collection objects; the cast to T is
	 * unchecked, so a mismatch fails at the caller's assignment.
	 */
	public <T> T convert(Object v) {
		
		// Java basics
		if (v instanceof Integer) {
			return (T)new IntValue((int)(Integer)v);
		} else if (v instanceof Double) {
			return (T)new DoubleValue((double)(Double)v);
		} else if (v instanceof String) {
			return (T)new StringValue((String)v);
		} else if (v instanceof Boolean) {
			return (T)new BooleanValue((boolean)(Boolean)v);
		}
		
		// EOL Primitives
		
		else if (v instanceof Float) {
			return (T)new DoubleValue((double)(Float)v);
		
		// Model elements and EOL collections
		} else if (v instanceof QualifiedElement) {
			return (T)v;
		} else if (v instanceof EolSet) {
			return (T)new UnorderedCollection(-1, true, (Field)null);
		} else if (v instanceof EolOrderedSet) {
			return (T)new OrderedCollection(-1, true, (Field)null);
		} else if (v instanceof EolBag) {
			return (T)new UnorderedCollection(-1, false, (Field)null);
		
		} else if (v instanceof Double) {
			return (T)new DoubleValue((double)(Double)v);
		} else if (v instanceof Integer) {
			return (T)new IntValue((int)(Integer)v);
		} else if (v instanceof Boolean) {
			return (T)new BooleanValue((boolean)(Boolean)v);
		
		// Dates
		} else if (v instanceof Calendar) {
			return (T)new DateValue(((Calendar)v).getTime());
		} else if (v instanceof Date) {
			return (T)new DateValue((Date)v);
		} 
		
		
		// Any other cases
		return null;
	
	}
}
