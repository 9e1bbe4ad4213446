package drarovik.at3rdx.kernel.behaviour.deepEOL;

import org.eclipse.epsilon.eol.execute.AbortExecutor;
import org.eclipse.epsilon.eol.execute.ArrowExecutor;
import org.eclipse.epsilon.eol.execute.BooleanExecutor;
import org.eclipse.epsilon.eol.execute.BreakAllStatementExecutor;
import org.eclipse.epsilon.eol.execute.BreakStatementExecutor;
import org.eclipse.epsilon.eol.execute.CollectionExecutor;
import org.eclipse.epsilon.eol.execute.ContinueExecutor;
import org.eclipse.epsilon.eol.execute.DefaultAssignExecutor;
import org.eclipse.epsilon.eol.execute.DeleteStatementExecutor;
import org.eclipse.epsilon.eol.execute.EnumerationValueExecutor;
import org.eclipse.epsilon.eol.execute.EolModuleExecutor;
import org.eclipse.epsilon.eol.execute.ExecutorFactory;
import org.eclipse.epsilon.eol.execute.ForStatementExecutor;
import org.eclipse.epsilon.eol.execute.FormalParameterListExecutor;
import org.eclipse.epsilon.eol.execute.IfStatementExecutor;
import org.eclipse.epsilon.eol.execute.IntegerExecutor;
import org.eclipse.epsilon.eol.execute.ItemSelectorExecutor;
import org.eclipse.epsilon.eol.execute.NameExecutor;
import org.eclipse.epsilon.eol.execute.NewExecutor;
import org.eclipse.epsilon.eol.execute.ParametersExecutor;
import org.eclipse.epsilon.eol.execute.RealExecutor;
import org.eclipse.epsilon.eol.execute.ReturnStatementExecutor;
import org.eclipse.epsilon.eol.execute.StatementBlockExecutor;
import org.eclipse.epsilon.eol.execute.StringExecutor;
import org.eclipse.epsilon.eol.execute.ThrowStatementExecutor;
import org.eclipse.epsilon.eol.execute.TransactionExecutor;
import org.eclipse.epsilon.eol.execute.TypeExecutor;
import org.eclipse.epsilon.eol.execute.VarStatementExecutor;
import org.eclipse.epsilon.eol.execute.WhileStatementExecutor;

/**
 * An extension of EOL ExecutorFactory.
 */
public class DeepExecutorFactory extends ExecutorFactory {

  // keys are EOL parser token types
  @Override
  protected void cacheExecutors() {

    // super.cacheExecutors() is not called, so only the keys listed here are registered. The keys
    // are raw parser token numbers and must stay in step with the parser in use.
    // DeepOperatorExecutor and DeepPointExecutor replace the standard executors; every other key
    // maps to the stock EOL executor.
    executorCache.put(53, new DeepOperatorExecutor());
    executorCache.put(6, new IntegerExecutor());
    executorCache.put(12, new StringExecutor());
    // Two token types share the assignment executor class, each with its own instance.
    executorCache.put(24,
        new DefaultAssignExecutor());
    executorCache.put(25, new DefaultAssignExecutor());
    executorCache.put(7, new DeepPointExecutor());

    executorCache.put(17, new NameExecutor());
    // As with assignment, two token types both resolve through NameExecutor.
    executorCache.put(57, new NameExecutor());
    executorCache.put(56, new StatementBlockExecutor());
    executorCache.put(29, new IfStatementExecutor());
    executorCache.put(10, new BooleanExecutor());
    executorCache.put(9, new ArrowExecutor());
    executorCache.put(43, new VarStatementExecutor());
    executorCache.put(37, new CollectionExecutor());
    executorCache.put(4, new RealExecutor());
    executorCache.put(28, new ForStatementExecutor());
    executorCache.put(23,
        new FormalParameterListExecutor());
    executorCache.put(55, new EolModuleExecutor());
    executorCache.put(41, new ParametersExecutor());
    executorCache.put(58, new TypeExecutor());
    executorCache.put(32, new ReturnStatementExecutor());
    executorCache.put(67, new ItemSelectorExecutor());
    executorCache.put(33, new BreakStatementExecutor());
    executorCache.put(34, new BreakAllStatementExecutor());
    executorCache.put(59,
        new EnumerationValueExecutor());
    executorCache.put(35, new ContinueExecutor());
    executorCache.put(31, new WhileStatementExecutor());
    executorCache.put(48, new ThrowStatementExecutor());
    executorCache.put(47, new DeleteStatementExecutor());
    executorCache.put(44, new NewExecutor());
    executorCache.put(36, new TransactionExecutor());
    executorCache.put(38, new AbortExecutor());
  }

}
