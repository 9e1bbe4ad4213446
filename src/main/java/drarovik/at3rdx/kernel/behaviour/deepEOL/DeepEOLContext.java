package drarovik.at3rdx.kernel.behaviour.deepEOL;

import org.eclipse.epsilon.eol.execute.context.EolContext;

/**
 * An extension of EolContext that changes the executorFactory and the default
 * property getter and setter.
 */
public class DeepEOLContext extends EolContext {

  public DeepEOLContext() {
    super();
    // Replaces the parent's executor factory and default property accessors, so scripts run with
    // the deep variants.
    executorFactory = new DeepExecutorFactory();
    introspectionManager.setDefaultPropertyGetter(new DeepJavaPropertyGetter());
    introspectionManager.setDefaultPropertySetter(new DeepJavaPropertySetter());
  }
}
