package drarovik.at3rdx.kernel.behaviour.deepEOL;

import org.eclipse.epsilon.eol.execute.ExecutorFactory;

/**
 * An extension of EOL ExecutorFactory.
 */
public class DeepExecutorFactory extends ExecutorFactory {

}
