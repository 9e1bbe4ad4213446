package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;

import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;

/**
 * Read access by field name. EOL runtime errors raised while resolving a value reach the caller.
 */
public interface QualifiedElementInterface {
    // FieldValue came from QE only
    public FieldValue get(String name) throws At3IllegalAccessException, EolRuntimeException;
    // the value can come from potency 0 too
    public Object value(String name) throws At3IllegalAccessException, EolRuntimeException;
}
