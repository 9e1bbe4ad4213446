// Stand-in for part of the USE tool (UML-based Specification Environment), which no package
// registry serves. Only what the classes under src/main/java/org/ralrolio/use use is here.
package org.ralrolio.use.parser.ocl;

import java.util.Set;

import org.ralrolio.use.parser.AST;
import org.ralrolio.use.parser.Context;
import org.ralrolio.use.parser.SemanticException;
import org.ralrolio.use.uml.ocl.expr.Expression;

/**
 * AST of an OCL expression.
 */
public abstract class ASTExpression extends AST {

	/**
	 * Generates the expression this AST stands for, in the given context.
	 */
	public abstract Expression gen(Context ctx) throws SemanticException;

	/**
	 * Adds to freeVars the names of the variables this expression uses without binding them; a
	 * composite expression adds those of its subexpressions.
	 */
	public abstract void getFreeVariables(Set<String> freeVars);
}
