package drarovik.at3rdx.kernel.exceptions;

import java.util.Collection;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.Model;

/**
 * A model that cannot serve as a meta-model because its verification found errors; the message
 * lists them, one a line.
 */
public class At3InvalidMetaModel extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidMetaModel(Model metaModel, Collection<JmiException> errors) {
		super(text(metaModel, errors));
	}

	private static String text(Model metaModel, Collection<JmiException> errors) {
		StringBuilder sb = new StringBuilder("Invalid meta-model ").append(metaModel.name());
		if (errors != null)
			for (JmiException e : errors)
				sb.append("\n  ").append(e.getMessage());
		return sb.toString();
	}
}
