package drarovik.at3rdx.kernel;

import java.util.Collections;
import java.util.List;

public interface AnnotableElement {


	public abstract void addAnnotation(Annotation annotation);

	/**
	 * @return the list of the annotations attached to this element
	 */
	public abstract List<Annotation> getAnnotations();
	
	/** Checks the annotations attached to this element or its children
	 * 
	 * @return if the verification succeeds
	 */
	public default boolean checkAnnotations() {
		// Every annotation is verified, and prints its problems; false if any of them fails.
		boolean ok = true;
		for (Annotation a : this.getAnnotations()) {
			ok = a.verifyTarget() && ok;
		}
		return ok;
	}

	/**
	 * By default an element has no inner structure: inner annotations are dropped and the inner
	 * list is empty.
	 */
	public default void addInnerAnnotation(Annotation a) { }

	public default List<Annotation> getInnerAnnotations()  {
		return Collections.emptyList();
	}
	
	default boolean hasInnerStructure() {
		return false;	
	}

	/**
	 * null marks a top-level element. Annotation walks container() upward to find the enclosing
	 * Model.
	 */
	public default AnnotableElement container() { return null; }
}
