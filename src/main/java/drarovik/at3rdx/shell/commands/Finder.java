package drarovik.at3rdx.shell.commands;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.ralrolio.use.gen.ObjectDiagramFinder;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.compiler.use.UseGenerator;
import drarovik.at3rdx.kernel.dataTypes.DataType;
import drarovik.at3rdx.kernel.dataTypes.DateType;

/**
 * Base of the commands that look for a witness of a model: the model is flattened and written as
 * a USE specification, USE finds an object diagram for it, and the diagram is created in a witness
 * model, an instance of the flattened model.
 *
 */
public abstract class Finder extends ShellCommand {

	/**
	 * Whether the witness must hold an object of every concrete class
	 */
	protected boolean strong = false;

	/**
	 * When the search started and ended
	 */
	protected Date init;

	protected Date end;

	/**
	 * The number of objects doComplete created in the witness
	 */
	protected int numCreatedObjects = 0;

	/**
	 * Reads a fragment written between '$' signs, the next token of st, and gives its text;
	 * afterwards st reads tokens as the shell does.
	 *
	 * @return the text between the '$' signs, or an empty string when no '$' comes next
	 */
	protected String readModelFragment(StreamTokenizer st) throws IOException {
		if (st.nextToken() != '$') {
			st.pushBack();
			return "";
		}
		st.resetSyntax();
		st.wordChars(0, 255);
		st.ordinaryChar('$');
		StringBuilder sb = new StringBuilder();
		while (st.nextToken() == StreamTokenizer.TT_WORD)
			sb.append(st.sval);
		// back to the shell's syntax
		st.resetSyntax();
		st.wordChars('a', 'z');
		st.wordChars('A', 'Z');
		st.wordChars(128 + 32, 255);
		st.wordChars('_', '_');
		st.whitespaceChars(0, ' ');
		st.commentChar('/');
		st.quoteChar('"');
		st.quoteChar('\'');
		st.parseNumbers();
		return sb.toString().trim();
	}

	/**
	 * Asks USE for an object diagram of the specification ug generated, and creates its objects,
	 * their values and links in witness (an instance of ug's flattened model) through the flattened
	 * model's factory. Slots already set (initial values) keep their values. numCreatedObjects
	 * counts the objects; it stays 0 when no diagram is found.
	 *
	 * @param minimums
	 *            the least number of objects of some classes, or null
	 */
	protected void doComplete(UseGenerator ug, Model witness, Map<String, Integer> minimums) throws IOException {
		numCreatedObjects = 0;
		ObjectDiagramFinder finder = new ObjectDiagramFinder(ug.getSpecification().getPath());
		ObjectDiagramFinder.Diagram d = finder.find(ug.isStrong(), minimums);
		if (d == null)
			return;
		ModelFactory mf = ug.getClonedModel().getFactory();
		Map<ObjectDiagramFinder.Obj, QualifiedElement> created = new HashMap<ObjectDiagramFinder.Obj, QualifiedElement>();
		for (ObjectDiagramFinder.Obj o : d.objects) {
			QualifiedElement qe = mf.createQE(o.className, o.name, witness);
			created.put(o, qe);
			numCreatedObjects++;
			for (Map.Entry<String, String> v : o.values.entrySet()) {
				Field f = qe.getField(v.getKey());
				if (f.isSet())
					continue;
				if (f.getFieldType() instanceof DateType)
					f.get().set(new Date(Long.parseLong(v.getValue()) * 24 * 3600 * 1000));
				else
					f.get().set(((DataType) f.getFieldType()).fromString(v.getValue()).getValue());
			}
		}
		for (ObjectDiagramFinder.Link l : d.links) {
			Field end = ug.getAssociationEnd(l.association);
			created.get(l.first).getField(end.name()).get().add(created.get(l.second));
		}
	}
}
