package drarovik.at3rdx.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.dataTypes.DataType;
import drarovik.at3rdx.kernel.dataTypes.StringType;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * Walks the tree an interpreter parsed and creates the elements it describes. This base class
 * sets field values written in the tree; subclasses visit the nodes of their language.
 */
public class ASTVisitor {

	/**
	 * The interpreter this visitor works for
	 */
	protected Interpreter intrp;

	public ASTVisitor(Interpreter i) {
		this.intrp = i;
	}

	/**
	 * Sets the field fieldName of qe to the value in child childIndex of t: a literal (a number, a
	 * quoted string, a boolean, an enumeration literal, a date "yyyy-MM-dd") or the name of an
	 * element for a reference, or a list of them.
	 *
	 * @param symbolTable
	 *            the elements defined so far, where names not found in qe's model are looked up
	 */
	public void visitFieldValue(Map<String, QualifiedElement> symbolTable, CommonTree t, QualifiedElement qe,
			String fieldName, int childIndex) throws Exception {
		Field f = qe.getField(fieldName);
		setFieldValue(symbolTable, f, qe, (CommonTree) t.getChild(childIndex));
	}

	/**
	 * Sets the value of field f of owner from the value tree v.
	 */
	protected void setFieldValue(Map<String, QualifiedElement> symbolTable, Field f, QualifiedElement owner,
			CommonTree v) throws Exception {
		if (f.get() == null)
			f.createValue();
		if (isList(v)) {
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < v.getChildCount(); i++)
				values.add(toValue(symbolTable, f, owner, (CommonTree) v.getChild(i)));
			if (f.isMany())
				f.get().set(values);
			else if (values.size() <= 1)
				f.get().set(values.isEmpty() ? null : values.get(0));
			else
				throw new At3Exception("Field '" + f.name() + "' of " + owner.name() + " takes a single value");
		} else
			f.get().set(toValue(symbolTable, f, owner, v));
	}

	/**
	 * True when the value tree is a list of values; here, a tree with children.
	 */
	protected boolean isList(CommonTree v) {
		return v.getChildCount() > 0;
	}

	/**
	 * The plain value a literal stands for in field f.
	 */
	protected Object toValue(Map<String, QualifiedElement> symbolTable, Field f, QualifiedElement owner,
			CommonTree v) throws Exception {
		String text = v.getText();
		Type t = f.getFieldType();
		if (t instanceof StringType)
			return unquote(text);
		if (t instanceof DataType) {
			try {
				return ((DataType) t).fromString(unquote(text)).getValue();
			} catch (RuntimeException e) {
				throw new At3Exception("Invalid value " + text + " for field '" + f.name() + "' of "
						+ owner.name() + " (line " + v.getLine() + "): " + e.getMessage());
			}
		}
		String name = unquote(text);
		QualifiedElement qe = resolve(symbolTable, owner, name);
		if (qe == null)
			throw new At3Exception("Unknown element " + name + " for field '" + f.name() + "' of " + owner.name()
					+ " (line " + v.getLine() + ")");
		return qe;
	}

	/**
	 * Looks a name up in the model of owner (and the models it extends or imports), then in its
	 * type model, then among the elements defined so far, then among the loaded models.
	 */
	protected QualifiedElement resolve(Map<String, QualifiedElement> symbolTable, QualifiedElement owner,
			String name) {
		Model m = (owner instanceof Model) ? (Model) owner : owner.container();
		QualifiedElement qe = null;
		if (m != null) {
			qe = m.getQualifiedElement(name);
			if (qe == null && m.getType() instanceof Model)
				qe = ((Model) m.getType()).getQualifiedElement(name);
		}
		if (qe == null && symbolTable != null)
			qe = symbolTable.get(name);
		if (qe == null)
			qe = VirtualMachine.instance().getModel(name);
		return qe;
	}

	/**
	 * The text of a string literal: surrounding double quotes are dropped and \" \\ \n \t \r
	 * escapes replaced. Text without quotes is returned as it is.
	 */
	public static String unquote(String text) {
		if (text == null || text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\""))
			return text;
		String s = text.substring(1, text.length() - 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'r':
					sb.append('\r');
					break;
				default:
					sb.append(n);
				}
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A string literal for text, the inverse of unquote.
	 */
	public static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
