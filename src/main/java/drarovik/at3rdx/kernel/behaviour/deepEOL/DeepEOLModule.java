package drarovik.at3rdx.kernel.behaviour.deepEOL;

import java.io.File;
import java.util.Collections;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

import org.eclipse.epsilon.common.parse.problem.ParseProblem;
import org.eclipse.epsilon.eol.EolModule;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.execute.context.Variable;
import org.eclipse.epsilon.eol.models.IModel;
import org.eclipse.epsilon.eol.models.ModelRepository;

/**
 * An EolModule running on a DeepEOLContext, with DeepEOLOperations as its operation list (so an
 * operation call picks the closest operation by the model type), and the models of the virtual
 * machine in its model repository, each under its name.
 */
public class DeepEOLModule extends EolModule {

  public DeepEOLModule() {
    super(new DeepEOLContext());
    operations = new DeepEOLOperations();
    setModels(null);
  }

  /**
   * Puts every model of the virtual machine in the model repository, first (may be null) ahead
   * of the others: EOL resolves a type name without a model prefix in the first model.
   */
  public void setModels(Model first) {
    getContext().setModelRepository(newRepository(first));
  }

  /**
   * A model repository with the given models first, then every model of the virtual machine. A
   * type name without a model prefix resolves in the first model, so it is reported as ambiguous
   * only when the first model does not have it.
   */
  public static ModelRepository newRepository(Model... first) {
    ModelRepository repo = new ModelRepository() {
      @Override
      public AmbiguityCheckResult checkAmbiguity(String typeName) {
        IModel m = getModels().isEmpty() ? null : getModels().get(0);
        if (m != null && m.hasType(typeName))
          return new AmbiguityCheckResult(false, Collections.singletonList(m.getName()), m.getName());
        return super.checkAmbiguity(typeName);
      }
    };
    for (Model m : first)
      if (m != null)
        repo.addModel(m);
    for (Model m : VirtualMachine.instance().getModels())
      repo.addModel(m);
    return repo;
  }

  /** Binds a read-only global variable of the scripts run by this module. */
  public void setVariable(String name, Object value) {
    getContext().getFrameStack().putGlobal(Variable.createReadOnlyVariable(name, value));
  }

  /** Parses an EOL file; a missing file or a parse problem becomes an At3Exception. */
  public void parseFile(File file) throws At3Exception {
    if (!file.isFile())
      throw new At3Exception("EOL file not found: " + file.getPath());
    try {
      parse(file);
    } catch (Exception e) {
      throw new At3Exception("Could not read " + file.getPath() + ": " + e.getMessage());
    }
    if (!getParseProblems().isEmpty())
      throw parseError(file.getPath(), getParseProblems());
  }

  /** Parses EOL code, named source in messages; a parse problem becomes an At3Exception. */
  public void parseCode(String code, String source) throws At3Exception {
    try {
      parse(code);
    } catch (Exception e) {
      throw new At3Exception("Could not parse " + source + ": " + e.getMessage());
    }
    if (!getParseProblems().isEmpty())
      throw parseError(source, getParseProblems());
  }

  /** Executes the parsed code and returns its result; an EOL error becomes an At3Exception. */
  public Object run(String source) throws At3Exception {
    try {
      return execute();
    } catch (EolRuntimeException e) {
      throw runError(source, e);
    }
  }

  /** The parse problems of source as one exception, e.g. "Parse error in f.eol, line 2: ...". */
  public static At3Exception parseError(String source, List<ParseProblem> problems) {
    StringBuilder sb = new StringBuilder("Parse error in " + source);
    for (ParseProblem p : problems)
      sb.append(", line ").append(p.getLine()).append(": ").append(p.getReason());
    return new At3Exception(sb.toString());
  }

  /**
   * An error raised while running source: a kernel exception inside it is handed on as it is,
   * any other error becomes an At3Exception naming the source and line.
   */
  public static At3Exception runError(String source, Exception e) {
    for (Throwable t = e; t != null; t = t.getCause())
      if (t instanceof At3Exception)
        return (At3Exception) t;
    if (e instanceof EolRuntimeException) {
      EolRuntimeException ee = (EolRuntimeException) e;
      String reason = ee.getReason() != null ? ee.getReason() : ee.getClass().getSimpleName();
      return new At3Exception("EOL error in " + source + ", line " + ee.getLine() + ": " + reason);
    }
    return new At3Exception("Error in " + source + ": " + e.getMessage());
  }
}
