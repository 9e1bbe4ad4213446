package drarovik.at3rdx.parse.exceptions;

import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * A file instantiates a meta-model that is not loaded.
 */
public class MDParseUnknownMetaModel extends At3Exception {

	private static final long serialVersionUID = 1L;

	public MDParseUnknownMetaModel(String metaModelName) {
		super("Unknown meta-model " + metaModelName + " (load it first)");
	}
}
