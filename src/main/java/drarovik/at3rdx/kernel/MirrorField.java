/*
 * Mirrors another field: synchronisation copies the wrapped field's value into this field and
 * hands it on to a sync field, and under EQUALITY every read is answered by the sync field instead
 * of this field's own value.
 */
package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.dataTypes.CollectionValue;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;

public class MirrorField extends SyncField {

	public MirrorField(Field wrapped, Field sync, FieldRelationKind frk) {
		super(wrapped, sync, frk);
		
	}

	@Override
	protected void syncFields(Field wrapped, Field sync, FieldRelationKind frk) {
		// Each side gets its own clone rather than the wrapped field's value object.
		if (wrapped.fieldValue != null) {
			this.setFieldValue(wrapped.fieldValue.clone());
		}
		// A many-valued field under COLLECTION gets this field's value added as an element.
		// Otherwise it receives its own clone, when the wrapped field has a value.
		if (sync.isMany() && frk.equals(FieldRelationKind.COLLECTION)) {
			if (sync.getValue() == null) {
				sync.createValue();
			}
			((CollectionValue)sync.getValue()).add(fieldValue);

		} else if (wrapped.fieldValue != null) {
			sync.setFieldValue(wrapped.fieldValue.clone());
		}
		// Stored last; get, isSet and getValue delegate to it when the relation kind is EQUALITY.
		syncField = sync;
	}
	
	@Override
	public FieldValue get() {
		if (this.frk.equals(FieldRelationKind.EQUALITY)) {
			return syncField.get();
		} else {
			return super.get();
		}
	}
	
	@Override
	public boolean isSet() {
		if (this.frk.equals(FieldRelationKind.EQUALITY)) {
			return syncField.isSet();
		} else {
			return super.isSet();
		}
	}
	
	@Override
	public Object getValue() {
		if (this.frk.equals(FieldRelationKind.EQUALITY)) {
			return syncField.getValue();
		} else {
			return super.getValue();
		}
	}
	
	
}
