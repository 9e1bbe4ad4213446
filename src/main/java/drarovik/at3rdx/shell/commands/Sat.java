/*
 * Checks whether a model is satisfiable by building a witness for it. make parses optional
 * "strong" or "(class = min, ...)" minimums, a model name, a "with" fragment and a "[from to]"
 * potency range. execute validates the range against the model's potency and flattens the model
 * into a temporary model through a UseGenerator. It then hands the generator to doComplete,
 * inherited from Finder, to fill a second model with at least the requested objects, and prints
 * either "Unsatisfiable" or that witness. The init and end dates it records feed the time shown by
 * getResponse.
 */
package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.compiler.use.UseGenerator;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3InvalidModel;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyRangeException;
import drarovik.at3rdx.kernel.flatten.AbstractFlattener;
import drarovik.at3rdx.kernel.flatten.CombinedFlattener;
import drarovik.at3rdx.kernel.flatten.ExplicitFlattener;
import drarovik.at3rdx.kernel.flatten.StaticFlattener;
import drarovik.at3rdx.kernel.storage.TextDumper;

/**
 * SAT command. Flattens the model and generates a witness to check its
 * satisfiability.
 *
 */
public class Sat extends Finder {

	/**
	 * The (logic) name of the model to check for satisfiability
	 */
	protected String model = "";

	/**
	 * Starting potency range
	 */
	private int fromPot = -1;

	/**
	 * End potency range
	 */
	private int toPot = -1;

	/**
	 * The least number of objects of some classes, given as (class1 = min1, ...), or null
	 */
	private Map<String, Integer> minimums;

	/**
	 * Optional fragment given after "with", passed on to the generator
	 */
	private String eolFragment;

	/**
	 * Reference to the temporary model holding the generated witness
	 */
	protected Model tempf = null;

	public Sat(String c, int from, int to, Map<String, Integer> minimums, boolean isStrong, String eolFragment) {
		this.model = c;
		this.fromPot = from;
		this.toPot = to;
		this.minimums = minimums;
		this.strong = isStrong;
		this.eolFragment = eolFragment;
	}

	public Sat() {

	}

	public String getResponse() {
		String resp = "checking ";
		if (strong)
			resp += "strong ";
		resp += "satisfiability of model " + model;
		if (fromPot > -1)
			resp += " for potencies [" + fromPot + " " + toPot + "]";
		// Elapsed time comes from the init and end dates set by execute; 90 seconds, for instance,
		// is shown as 1.5 min.
		double time = (end.getTime() - init.getTime()) / 1000.0;
		if (time >= 60.0)
			resp += " (" + (time / 60.0) + " min).";
		else
			resp += " (" + time + " s).";
		return resp;
	}

	public String help() {
		return "checks satisfiability of a specific model";
	}

	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		String cont = "";
		int from = -1;
		int to = -1;
		boolean strong = false;
		Map<String, Integer> minimums = null;
		String eolFragment = "";
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		int token = st.nextToken();
		// With no arguments at all, the current context's model is checked over all potencies;
		// with no context, no command is made.
		if (token == StreamTokenizer.TT_EOF) {
			QualifiedElement qe = Context.getContext();
			if (qe != null)
				return new Sat(qe.name(), -1, -1, minimums, strong, eolFragment);
			else
				return null;
		}
		if (token == StreamTokenizer.TT_WORD && st.sval.equals("strong")) {
			strong = true;
			token = st.nextToken();
		} else if (token == '(') {
			// Reads the "class = min" pairs up to the closing ')'.
			minimums = new LinkedHashMap<String, Integer>();
			// Each pair is read as a word, the '=' token, then a number; any token other than a
			// comma after the number ends the list, so "(A = 2, B = 1)" yields A→2 then B→1 in
			// that order.
			while (st.nextToken() == StreamTokenizer.TT_WORD) {
				String cl = st.sval;
				st.nextToken();
				st.nextToken();
				minimums.put(cl, (int) st.nval);
				if (st.nextToken() != ',')
					break;
			}
			// The loop already consumed the closing parenthesis, so this reads the token after it.
			token = st.nextToken();
		}
		// A quoted string, or a bare word other than "with", is the model name; any other token is
		// pushed back so that the next read returns it again.
		if (token == '"' || (token == StreamTokenizer.TT_WORD && !st.sval.equals("with")))
			cont = st.sval;
		else
			st.pushBack();
		token = st.nextToken();
		// When no name was given and the next token starts a range or a with clause, or is the
		// end, the context's model name is used and the token is pushed back for the steps below.
		if ((token == '[' || token == StreamTokenizer.TT_EOF ||
			(token == StreamTokenizer.TT_WORD && st.sval.equals("with")))
			&& cont.equals("")) {
			QualifiedElement qe = Context.getContext();
			if (qe == null)
				return null;
			cont = qe.name();
			st.pushBack();
		} else if (token == '[' || (token == StreamTokenizer.TT_WORD && st.sval.equals("with")))
			st.pushBack();

		token = st.nextToken();
		if (token == StreamTokenizer.TT_EOF)
			return new Sat(cont, -1, -1, minimums, strong, eolFragment);
		if (token == StreamTokenizer.TT_WORD && st.sval.equals("with")) {
			// Peeks at the token after "with": only a '$' starts a fragment, read by
			// readModelFragment; otherwise the peeked token is read again just below.
			token = st.nextToken();
			st.pushBack();
			if (token == '$') {
				eolFragment = readModelFragment(st);
			}
			token = st.nextToken();
		}
		// A range is read as two numbers, so "[2 0]" gives from 2 and to 0, and the last read
		// consumes the closing bracket.
		if (token == '[') {
			token = st.nextToken();
			from = (int) st.nval;
			token = st.nextToken();
			to = (int) st.nval;
			token = st.nextToken();
			return new Sat(cont, from, to, minimums, strong, eolFragment);
		} else
			return new Sat(cont, from, to, minimums, strong, eolFragment);
	}

	public String name() {
		return "sat";
	}

	public List<String> params() {
		ArrayList<String> al = new ArrayList<String>();
		al.add("( strong | ( class1 = min1, class2 = min2, ... ))?");
		al.add("(\"model-name\")?");
		al.add("([fromPot toPot])?");
		return al;
	}

	protected UseGenerator doFlattening(Model parent, Model m, Model extra) throws IOException {
		UseGenerator ug = new UseGenerator(true);
		AbstractFlattener cf;
		boolean parenthize = false;
		// A potency-1 model or a single-level range, including the default -1 to -1, uses the
		// StaticFlattener with parenthesised output. Past execute's checks the difference is
		// otherwise positive, so untyped models get the ExplicitFlattener and typed ones a
		// combined static and explicit flattener.
		if (parent.getPotency() == 1 || (fromPot - toPot) == 0) {
			cf = new StaticFlattener();
			parenthize = true;
		} else {
			if (parent.getType() == null && ((fromPot - toPot) > 0))
				cf = new ExplicitFlattener();
			else
				cf = new CombinedFlattener(new StaticFlattener(), new ExplicitFlattener());
		}
		ug.setFlattener(cf);
		ug.generate(parent, m, extra, eolFragment, strong, false, parenthize);
		return ug;
	}

	/**
	 * Hook that returns the witness model unchanged; execute stores its result back in tempf.
	 */
	protected Model process(Model m) {
		return m;
	}

	public Object execute() throws At3Exception {
		// Ranges run downwards: [2 0] passes and [0 2] fails, a start without an end fails, and
		// both at -1 means no range.
		if (fromPot < toPot)
			throw new At3InvalidPotencyRangeException(fromPot, toPot);
		if (fromPot >= 0 && toPot < 0)
			throw new At3InvalidPotencyRangeException(fromPot, toPot);
		init = new Date();
		Model mod = VirtualMachine.instance().getModel(this.model);
		if (mod == null)
			throw new At3InvalidModel(model);
		// Potency-0 models are rejected, and the range start must lie below the model's potency; a
		// start of 2 fails for a potency-2 model.
		if (mod.getPotency() == 0)
			throw new At3InvalidPotencyException(mod);
		if (fromPot >= mod.getPotency())
			throw new At3InvalidPotencyException(fromPot);
		ModelFactory mf = mod.getFactory();
		if (mf == null)
			throw new At3InvalidModel(this.model);
		Model temp = mf.createModel("temp" + mod.name());
		this.tempf = null;
		try {
			UseGenerator ug = doFlattening(mod, temp, null);
			// From here on the cloned model returned by the generator is used, and its factory
			// creates the witness model.
			mod = ug.getClonedModel();
			/* Let's create a new model to host an exact copy of the
			 * flattened model for the witness generation
			 */
			mf = mod.getFactory();
			if (mf == null)
				throw new At3InvalidModel(model);
			this.tempf = mf.createModel("tempf" + mod.name());
			doComplete(ug, this.tempf, minimums);

		        this.tempf = process(this.tempf);
		} catch (IOException io) {
			// On a read failure only the temporary flattening model is removed before the error is
			// wrapped.
			VirtualMachine.instance().deleteModel(temp);
			throw new At3Exception("could not check model " + model + ": " + io.getMessage());
		}
		// Prints out the result
		if (this.numCreatedObjects == 0)
			System.out.println("Unsatisfiable");
		else {
			// A zero numCreatedObjects count, inherited from Finder, reports "Unsatisfiable";
			// otherwise tempf is printed, and a dump failure is printed rather than thrown.
			System.out.println("Satisfiable, with witness: \n");
			try {
				System.out.println(TextDumper.dump(this.tempf, null));
		        } catch (Exception e) {
		        	System.out.println("[Error]: " + e);
		        }
		}

		// Deletes the temp model from memory
		VirtualMachine.instance().deleteModel(temp);
		this.end = new Date();
		return null;

	}

	public boolean undo() throws At3Exception {
		return false;
	}

}
