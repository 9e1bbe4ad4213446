package drarovik.at3rdx.kernel.storage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * Saves models into model files (.mdl).
 */
public class TextFiler {

	/**
	 * Writes the text of the model, with what it needs to be read back (see TextDumper.dump),
	 * into the file.
	 */
	public static void save(String file, Model m) throws IOException {
		if (m == null)
			throw new At3Exception("no model to save");
		if (file == null)
			throw new At3Exception("no file to save " + m.name() + " into");
		String text = TextDumper.dump(m, file);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			w.write(text);
		}
	}
}
