/*
 * Declares what the kernel needs from anything that has instances: a registry of instances per
 * context, optionally including subtype instances, creation of a named instance in a context, a
 * potency, minimum and maximum cardinality whose setters may reject values with
 * At3InvalidCardinalityException, tests for data types and enumerations, instance and subtype
 * checks, and access to its own type and ancestor types.
 */
package drarovik.at3rdx.kernel;

import java.util.List;

import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3InvalidCardinalityException;

public interface Type
{
    public List<Instance> allInstances(QualifiedElement context,boolean includeSubtypeInstances);
    public List<Instance> allInstances(boolean includeSubtypeInstances);
    public boolean addInstance(QualifiedElement context,Instance instance );
    public void     removeInstance(QualifiedElement context, Instance i);
    public int      getPotency();
    public Instance createInstance(
            String name,
            QualifiedElement context) throws At3Exception;
    public int      getMinimum();
    public void     setMinimum(int minimum) throws At3InvalidCardinalityException;
    public int      getMaximum();
    public void     setMaximum(int maximum) throws At3InvalidCardinalityException;
    public boolean  isDataType();
    public boolean  isEnumeration();
    public boolean  isInstance(Object obj);
    public boolean  isSubtype(Type otherType);
	public Type getType();
    public List<? extends Type> allAncestorTypes();
    
}
