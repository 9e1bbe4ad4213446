/*
 * Chooses which EOL operation a call on a model element runs by searching over the element's types
 * instead of using a plain name lookup. The four-argument getOperation gathers the element's
 * ontological types, and also its partial types unless a type expression is being evaluated. It
 * asks the six-argument overload for each type and returns the first hit. Sources that are not
 * QualifiedElements, sources that are Models, and calls that find nothing fall back to the
 * standard OperationList lookup. The static inTypeExpression flag is shared by all instances, so
 * callers must set it before a lookup.
 */
package drarovik.at3rdx.kernel.behaviour.deepEOL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;

import org.eclipse.epsilon.eol.dom.NameExpression;
import org.eclipse.epsilon.eol.dom.Operation;
import org.eclipse.epsilon.eol.dom.OperationList;
import org.eclipse.epsilon.eol.dom.Parameter;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.execute.context.IEolContext;
import org.eclipse.epsilon.eol.types.EolType;

public class DeepEOLOperations extends OperationList {

  private List<String> reservedOps;
  /**
   * This is static, so one setting affects every instance; while it is true, lookups skip partial
   * types.
   */
  private static boolean inTypeExpression = false;

  public static void setInTypeExpression(boolean te) {
    inTypeExpression = te;
  }

  public DeepEOLOperations() {
    super();
    reservedOps = new ArrayList<String>(Arrays.asList("size", "isDefined"));
  }

  private boolean isReserved(NameExpression operationAst) {
    return reservedOps.contains(operationAst.getName());
  }

  public Operation getOperation(Object source, NameExpression operationAst,
      List parameters, IEolContext context) throws EolRuntimeException {
    // Models are excluded here, so calls on them go straight to the inherited lookup.
    if (source instanceof QualifiedElement
        && !(source instanceof drarovik.at3rdx.kernel.Model)) {
      QualifiedElement src = (QualifiedElement) source;
      List<Type> allTypes = src.getAllOntologicalTypes();
      if (!inTypeExpression) {
        // outside type expressions the partial types are searched too;
        // inside them only ontological types are relevant
        allTypes.addAll(src.getAllPartialTypes());
      }
      // Types are tried in list order and the first type that yields an operation wins, so
      // ontological types take precedence over partial ones.
      for (Type t : allTypes) {
        QualifiedElement qe = (QualifiedElement) t;
        Operation op = getOperation((QualifiedElement) source,
            operationAst.getName(), parameters, false, qe, context);
        if (op != null)
          return op;
      }

      // Partial types recorded by the container model are tried only after the element's own types
      // have produced nothing.
      if (!inTypeExpression && src.container() != null) {
        // look at the partial types src has inside its container model
        List<QualifiedElement> pt = src
            .container().getPartialQETypes(src);
        for (QualifiedElement qe : pt) {
          Operation op = getOperation((QualifiedElement) source,
              operationAst.getName(), parameters, false, qe, context);
          if (op != null)
            return op;
        }
      }
    }
    return super.getOperation(source, operationAst, parameters, context);
  }

  /**
   * Among operations with this name and parameter count, picks the one whose context type fits
   * type most closely, or returns null if none fits. With ofTypeOnly, the context must name object
   * or type exactly and the distance is 0. Otherwise, the context type is resolved by name and
   * must be a supertype of type, and subTypeDistance gives the distance.
   */
  public Operation getOperation(QualifiedElement object, String name,
      List parameters, boolean ofTypeOnly, QualifiedElement type,
      IEolContext context) throws EolRuntimeException {

    ListIterator li = this.listIterator();
    Operation closestOperation = null;
    // 10000 means no match yet. For example, if candidates at distances 2 and 1 appear, the one at
    // 1 wins; a later candidate at distance 1 replaces it only if it carries an overrides
    // annotation.
    int closestDistance = 10000;
    while (li.hasNext()) {
      Operation operation = (Operation) li.next();
      if (operation.getName().compareTo(name) == 0
          && operation.getFormalParameters().size() == parameters.size()) {
        boolean correctContext = false;
        int distance = 10000;
        EolType eolt = operation.getContextType(context);

        if (ofTypeOnly) {
          correctContext = (object.name().equals(eolt.getName())
              || type.name().equals(eolt.getName()));
          distance = 0;
        } else { // we need now to run through all types to see which one
                 // matches with eolt

          // look up the context type name in the type model of the
          // container, going up through the meta-levels until it is found
          Model m = (Model) object.container().getType();
          // The search starts in the type model of object's container and climbs through getType
          // until a name match is found or there is no higher level.
          QualifiedElement qe = m.getQualifiedElement(eolt.getName());
          while (m.getType() != null && qe == null) {
            m = (Model) m.getType();
            qe = m.getQualifiedElement(eolt.getName());
          }
          // otherwise, try the bound of the partial types
          if (qe == null
              && object.container().getPartialQETypes(object)
                  .contains(type))
            qe = object.container().getPartialTypes()
                .getBound(eolt.getName());

          correctContext = (object.name().equals(eolt.getName())
              || (qe != null && type.isSubtype(qe)));
          if (correctContext) {
            distance = type.subTypeDistance(qe);
          }
        }
        if (correctContext) {
          ListIterator pi = parameters.listIterator();
          ListIterator fpi = operation.getFormalParameters().listIterator();
          boolean correctParameters = true;

          // Both lists have the same length because of the size check above, so fpi.next cannot
          // run out. ofTypeOnly uses isType, which needs an exact type, while the other branch
          // uses isKind, which accepts subtypes; a null argument matches any formal parameter.
          while (pi.hasNext()) {
            Object parameter = pi.next();
            Parameter formalParameter = (Parameter) fpi
                .next();

            if (ofTypeOnly) {
              correctParameters = correctParameters && (formalParameter
                  .getType(context).isType(parameter) || parameter == null);
            } else {
              correctParameters = correctParameters && (formalParameter
                  .getType(context).isKind(parameter) || parameter == null);
            }
          }
          // A candidate must have matching arguments and beat the current best, so the first
          // operation found at a given distance stays unless a later one is annotated overrides.
          if (correctParameters
              && (distance < closestDistance || (distance == closestDistance
                  && operation.hasAnnotation("overrides")))) {
            closestDistance = distance;
            closestOperation = operation;
          }
        }
      }
    }
    return closestOperation;
  }

}
