/*
 * Holds an operation-name token and an ordered argument list for a property call, with the source
 * expression, when present, always stored first. Free-variable collection asks each argument in
 * list order to add its own names to one shared set.
 */
package org.ralrolio.use.parser.use;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.Token;
import org.ralrolio.use.parser.Context;
import org.ralrolio.use.parser.SemanticException;
import org.ralrolio.use.parser.ocl.ASTExpression;
import org.ralrolio.use.uml.ocl.expr.Expression;

/**
 * AST for a property call expression.
 */
public class ASTPropertyCallExpression extends ASTExpression {
    /**
     * First token of operation name.
     */
    private Token fOp;

    /**
     * Property call args.
     */
    private List<ASTExpression> fArgs;

    /**
     * A null source leaves the list empty, so arguments added later through addArg start at index
     * 0.
     */
    public ASTPropertyCallExpression(Token op, ASTExpression source) {
        fOp = op;
        fArgs = new ArrayList<>();
        // the source expression, if given, is the first argument
        if (source != null) {
            fArgs.add(source);
        }
    }

    public void addArg(ASTExpression arg) {
        fArgs.add(arg);
    }

    @Override
    public Expression gen(Context ctx) throws SemanticException {
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + fOp.toString();
    }

    @Override
    public void getFreeVariables(Set<String> freeVars) {
        // Arguments add into the same caller-supplied set, so a name used in several arguments is
        // recorded once.
        for (ASTExpression arg : fArgs) {
            arg.getFreeVariables(freeVars);
        }
    }
}
