/*
 * Splits a clabject's fields by potency into a chain of abstract super-clabjects. The clabject is
 * qe, the element named in clabjectName. checkPreCondition resolves qe, and execute calls it
 * before doing anything else. For each potency level below qe's own that has fields,
 * createSuperClabjectFor builds a new abstract node and makes it the general of the previous link.
 * The fields of that potency then move from qe onto the new node.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Clabject;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotStratifyException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;

public class StratifyPotency extends Refactoring {
	protected String clabjectName;

	public StratifyPotency() {

	}

	public StratifyPotency(String name) {
		this.clabjectName = name;
	}

	@Override
	public String getResponse() {
		return "Clabject " + this.clabjectName + " stratified";
	}

	@Override
	public String help() {
		return "stratifies a clabject";
	}

	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context,
			BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		return new StratifyPotency(st.sval);
	}

	public String name() {
		return "stratifypotency";
	}

	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("clabject");
		return al;
	}

	public boolean checkPreCondition() throws RefactoringException {
		if (this.clabjectName == null)
			throw new CannotStratifyException("",
					"no clabject specified");

		qe = this.getQualifiedElement(this.clabjectName);

		if (qe == null) {
			throw new CannotStratifyException(this.clabjectName,
					"clabject not found");
		}
		// The new chain is attached above qe through setGeneral, so a clabject that already has
		// superclabjects is rejected.
		if (qe.getGeneral() != null && qe.getGeneral().size() > 0) {
			throw new CannotStratifyException(this.clabjectName,
					"clabject has superclabjects");
		}

		if (qe.getPotency() == 0)
			throw new CannotStratifyException(this.clabjectName, "clabject has potency 0");

		return true;
	}

	/**
	 * Cached across calls. Once it is set, every later call to createSuperClabjectFor takes the
	 * typed-creation path.
	 */
	private ModelFactory mf = null;

	/**
	 * Creates the abstract node for one potency level and makes it the general of clabject. It is
	 * typed through the context type's factory when one is available; otherwise it is a plain Node
	 * with the given potency, added to ctx.
	 */
	private Node createSuperClabjectFor(Node clabject, int potency) {
		Node ret = null;
		// The name is based on qe, not on clabject. For qe "Car" and potency 1 it is "CarStrat1"
		// at every chain link.
		String nodeName = qe.name() + "Strat" + potency;
		// If there is a type, we must create a typed element for the instance
		if (clabject.getType() != null && mf == null) {
			mf = ((Model) ctx.getType()).getFactory();
		}
		// If there is a factory create a typed element
		if (mf != null) {
			ret = (Node) mf.createQENoEvt(clabject.getTypeName(), nodeName, ctx);
		}
		// untyped otherwise
		else {
			ret = new Node(nodeName);
			ret.setPotency(potency);
			ctx.addChildren(ret);
		}
		ret.setAbstract(true);
		// General is the new clabject
		clabject.setGeneral(ret);
		return ret;
	}

	public Object execute() throws At3Exception {

		if (!checkPreCondition()) {
			throw new CannotStratifyException(this.clabjectName,
					"Refactoring precondition violated!");
		}

		// Maps each potency to the fields of qe that have it. Levels with no fields are absent,
		// hence the null check below.
		Map<Integer, List<Field>> fields = qe.fields().stream()
				.collect(Collectors.groupingBy(Clabject::getPotency));
		// An element is created at each level
		Node prev = qe;

		// Example: qe has potency 3 and fields a (potency 2), b (potency 0) and c (potency 3). At
		// i=2, CarStrat2 takes a and becomes the general of qe. At i=1 nothing happens. At i=0,
		// CarStrat0 takes b and becomes the general of CarStrat2. Field c stays on qe.
		for (int i = qe.getPotency() - 1; i >= 0; i--) {
			if (fields.get(i) != null && fields.get(i).size() != 0) {
				Node n = this.createSuperClabjectFor(prev, i);
				for (Field f : fields.get(i)) {
					qe.fields().remove(f);
					n.add(f);
				}
				prev = n;
			}
		}
		return null;
	}
}
