package org.ralrolio.use.parser;

/**
 * Base class of abstract syntax tree.
 */
public abstract class AST {
    /**
     * Return the classname of this AST node, relative to the parser package.
     */
    public String classname() {        
        String className = getClass().getName();
        
        // Class names outside the parser package are returned fully qualified.
        if ( className.startsWith("org.ralrolio.use.parser.") )
            className = className.substring("org.ralrolio.use.parser.".length());
        
        return className;
    }
}
