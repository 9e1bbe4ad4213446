/*
 * A field that copies every attribute of a wrapped field, such as name, potency, type, bounds,
 * flags and owner, and ties it to a second field it stays in step with. Subclasses decide how the
 * two are linked in syncFields, which the constructor calls last, after all attributes and frk are
 * stored; getSyncElement then reports the owner of the followed field.
 */
package drarovik.at3rdx.kernel;

public abstract class SyncField extends Field{
	
    protected Field syncField;	
    protected FieldRelationKind frk;
    
    public SyncField(Field wrapped, Field sync, FieldRelationKind frk) {
        super(wrapped.name);
    
        this.setPotency(wrapped.potency);
        this.setType(wrapped.type);
        this.setUnique(wrapped.isUnique());
        this.setReadOnly(wrapped.isReadOnly);
        this.fieldType = wrapped.fieldType;
        this.setID(wrapped.isID);
        this.setPointer(wrapped.isPointer);
        this.setMaximum(wrapped.maximum);
        this.setMinimum(wrapped.minimum);
        this.setGhost(wrapped.ghost);
        this.setTypeRequiredPotency(wrapped.getTypeRequiredPotency());
        this.setOwner(wrapped.owner);
        this.isFacet = wrapped.isFacet;
        this.frk = frk;
        // syncFields runs inside this constructor, before the subclass's own field initializers,
        // so an implementation cannot rely on them.
        syncFields(wrapped, sync, frk);
    }
        
    protected abstract void syncFields(Field wrapped, Field sync, FieldRelationKind frk);    
    
    public QualifiedElement getSyncElement() {
	    return syncField.getOwner();
    }

	@Override
	public boolean accept(ClabjectVisitor cv) {
		return super.accept(cv);
	}
	public Field getSyncField() {
		return syncField;
	}
	public void setSyncField(Field f) {
		syncField = f;
	}	
}
