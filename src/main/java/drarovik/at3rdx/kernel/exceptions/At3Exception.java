package drarovik.at3rdx.kernel.exceptions;

import javax.jmi.reflect.JmiException;

/**
 * Root of the kernel's exceptions. It is a JmiException, hence unchecked, so kernel errors can be
 * collected together with other JMI violations (e.g. by refVerifyConstraints).
 */
public class At3Exception extends JmiException {

	private static final long serialVersionUID = 1L;

	public At3Exception(String message) {
		super(message);
	}
}
