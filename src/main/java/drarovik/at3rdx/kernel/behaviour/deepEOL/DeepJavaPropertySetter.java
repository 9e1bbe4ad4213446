/*
 * Writes properties for EOL scripts through the standard Java setter. When that setter rejects a
 * property on a model element type, the value is written to the qualified element of the same name
 * in that type's model instead. A leading caret is removed from the property name first, so a
 * caret-prefixed name and a plain name set the same property.
 */
package drarovik.at3rdx.kernel.behaviour.deepEOL;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

import org.eclipse.epsilon.eol.exceptions.EolIllegalPropertyException;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.execute.context.IEolContext;
import org.eclipse.epsilon.eol.execute.introspection.java.JavaPropertySetter;
import org.eclipse.epsilon.eol.types.EolModelElementType;

public class DeepJavaPropertySetter extends JavaPropertySetter {

  @Override
  public void invoke(Object object, String property, Object value, IEolContext context) throws EolRuntimeException {

    // Ugly way to handle fetch
    if (property.startsWith("^")) {
      property = property.substring(1);
    }
    try {
      super.invoke(object, property, value, context);
    } catch (EolIllegalPropertyException e) {
      // Only model element types get this fallback; for any other object the setter's error is
      // rethrown unchanged.
      if (object instanceof EolModelElementType) {
        String source = ((EolModelElementType) object).getName();
        Model model = ((Model) ((EolModelElementType) object)
            .getModel());
        QualifiedElement ob = model.getQualifiedElement(source);
        if (ob != null) {
          // The property is set again on the qualified element of that name. Without a match,
          // the original error is rethrown.
          object = ob;
          super.invoke(object, property, value, context);
          return;
        }
      }
      throw e;
    }
  }

}
