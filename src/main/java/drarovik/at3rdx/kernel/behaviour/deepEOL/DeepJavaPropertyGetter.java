/*
 * Reads properties for EOL scripts through the standard Java getter. When that getter rejects a
 * property on a model element type, the read is retried on the qualified element of the same name
 * in that type's model. A leading caret on the property name is removed before either attempt.
 */
package drarovik.at3rdx.kernel.behaviour.deepEOL;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

import org.eclipse.epsilon.eol.exceptions.EolIllegalPropertyException;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.execute.context.IEolContext;
import org.eclipse.epsilon.eol.execute.introspection.java.JavaPropertyGetter;
import org.eclipse.epsilon.eol.types.EolModelElementType;

public class DeepJavaPropertyGetter extends JavaPropertyGetter {

  @Override
  public Object invoke(Object object, String property, IEolContext context)
      throws EolRuntimeException {

    // Ugly way to handle local fetch
    if (property.startsWith("^")) {
      property = property.substring(1);
    }
    try {
      return super.invoke(object, property, context);
    } catch (EolIllegalPropertyException e) {
      if (object instanceof EolModelElementType) {
        String source = ((EolModelElementType) object).getName();
        Model model = ((Model) ((EolModelElementType) object)
            .getModel());
        QualifiedElement ob = model.getQualifiedElement(source);
        if (ob != null) {
          return super.invoke(ob, property, context);
        }
      }
      // The original error is rethrown when object is not a model element type or its model has no
      // element of that name.
      throw e;
    }
  }

}
