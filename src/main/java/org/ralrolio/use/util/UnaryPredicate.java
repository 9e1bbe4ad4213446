package org.ralrolio.use.util;

/**
 * A predicate which can be applied to an Object.
 */
public interface UnaryPredicate {
    /**
     * The argument is untyped, so implementations cast o themselves.
     */
    public boolean isTrue(Object o);
}
