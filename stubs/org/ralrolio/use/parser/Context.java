// Stand-in for part of the USE tool (UML-based Specification Environment), which no package
// registry serves. Only what the classes under src/main/java/org/ralrolio/use use is here.
package org.ralrolio.use.parser;

/**
 * Context of the semantic analysis that turns AST nodes into expressions (ASTExpression.gen).
 */
public class Context {
}
