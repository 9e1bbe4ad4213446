/*
 * Tests annotation definitions and the semantic hooks they trigger, driving everything through
 * shell command scripts. files() writes the definitions file and the action scripts it names into
 * the shell root before each test. run() writes the model under test and prepends three loads: the
 * annotation syntax first, because d.mdl's top element is an AnnotationSyntax instance, then the
 * definitions, then the model. created() adds an instance file with tasks a and b, then runs load,
 * verify and save, and returns the output followed by the saved text.
 */
package drarovik.at3rdx.kernel.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.ShellRun;

/**
 * Annotation definitions (models/AnnotationSyntax.mdl) and their hooks, from the shell.
 */
public class HooksTest {

	/**
	 * Each annotation lists in semanticHooks the hook specs that follow it. Each spec names its
	 * trigger (verify or create), its execPoint and an actionCodeFile written in files(). In
	 * messages and model names, %s becomes the element's name, for example "a has no name" or
	 * Dev_out. In a post command, %genfile is the generated file, so copy.txt must equal Dev.txt.
	 * Tag, Whole and Range have no hooks and serve only the annotation checks.
	 */
	private static final String DEFS = "AnnotationSyntax Defs {\n"
			+ "  PrimFieldAnnotation Named { semanticHooks = [named]; }\n"
			+ "  ConstraintSpec named { level = 1; trigger = verify; execPoint = post; actionCodeFile = \"n.eol\";\n"
			+ "    messageIfFail = \"%s has no name\"; }\n"
			+ "  ModelAnnotation Gen { semanticHooks = [gen, m2m]; }\n"
			+ "  CodeGenerationAction gen { level = 1; trigger = verify; execPoint = post; actionCodeFile = \"g.egl\";\n"
			+ "    genFileExtension = \"txt\"; postSystemCommands = [\"cp %genfile copy.txt\", \"seq 200000\"]; }\n"
			+ "  Model2Model m2m { level = 1; trigger = verify; execPoint = post; actionCodeFile = \"c.etl\"; modelName = \"%s_out\"; }\n"
			+ "  ClabjectAnnotation Stamp { semanticHooks = [stamp]; }\n"
			+ "  InPlaceTrafo stamp { level = 1; trigger = create; execPoint = post; actionCodeFile = \"s.eol\"; }\n"
			+ "  ClabjectAnnotation Once { semanticHooks = [once]; }\n"
			+ "  InPlaceTrafo once { level = 1; trigger = create; execPoint = post; actionCodeFile = \"o.eol\"; }\n"
			+ "  ModelAnnotation Busy { semanticHooks = [busy]; }\n"
			+ "  ConstraintSpec busy { level = 0; trigger = verify; execPoint = post; actionCodeFile = \"b.eol\";\n"
			+ "    messageIfFail = \"%s has no task\"; }\n"
			+ "  ClabjectAnnotation Tag { constraint never : $false$; }\n"
			+ "  ModelAnnotation Whole { reqs = [Tag]; }\n"
			+ "  ClabjectAnnotation Range { min : int; forbids = [Stamp]; reqs = [Tag]; }\n"
			+ "}\n";

	/**
	 * Gives the folder that files are written into and that the shell commands run against.
	 */
	@Rule
	public ShellRun shell = new ShellRun();

	@Before
	public void files() throws Exception {
		// n.eol fails on an empty field value and b.eol fails when there is no Task. g.egl writes
		// task names, sorted and comma-joined. c.etl copies each task with "2" appended to its
		// name. s.eol renames the task whose element name equals the first argument to "new " plus
		// that name. o.eol prints, then deactivates its own hook.
		ShellRun.write(shell.getRoot(), "d.mdl", DEFS,
				"n.eol", "operation named(e, f) : Boolean { return e.getValue(f) <> \"\"; }",
				"b.eol", "operation busy() : Boolean { return Task.all.size() > 0; }",
				"g.egl", "[%=Task.all.name.sortBy(n | n).concat(\",\")%]",
				"c.etl", "rule T transform s : Dev!Task to t : Dev_out!Task { t.name = s.name + \"2\"; }",
				"s.eol", "Task.all.selectOne(t | t.name() == args.at(0)).name = \"new \" + args.at(0);",
				"o.eol", "(\"once \" + args.at(0)).println(); MOPHelper.deactivate();");
	}

	/** Loads the annotation syntax, the definitions and the model, then runs the commands. */
	private String run(String model, String... commands) throws Exception {
		ShellRun.write(shell.getRoot(), "m.mdl", model);
		String[] all = new String[commands.length + 3];
		// The syntax file is resolved against the process working directory and passed as an
		// absolute path, while d.mdl and m.mdl are given bare as written into the shell root.
		all[0] = "load \"" + new File("models/AnnotationSyntax.mdl").getAbsolutePath() + "\"";
		all[1] = "load \"d.mdl\"";
		all[2] = "load \"m.mdl\"";
		// User commands run only after the three loads, so every model they refer to already
		// exists.
		System.arraycopy(commands, 0, all, 3, commands.length);
		return ShellRun.run(all);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(shell.getRoot(), name).toPath()), "UTF-8");
	}

	/** Loads process, sets MOP if asked, then loads, verifies and saves its instance Dev: the output and Dev. */
	private String created(String process, boolean mop) throws Exception {
		// Tasks a and b have no names, so any name that appears in the saved text was set by a
		// hook.
		ShellRun.write(shell.getRoot(), "i.mdl", "Process Dev { Task a { } Task b { } }");
		File saved = new File(shell.getRoot(), "o.mdl");
		// Without MOP the slot runs "context Process" instead, so the rest of the sequence stays
		// the same.
		String out = run(process, mop ? "set MOP true" : "context Process", "load \"i.mdl\"", "verify",
				"save \"" + saved + "\"");
		// The output and the saved model are concatenated so that one contains() check can look at
		// both.
		return out + read("o.mdl");
	}

	@Test
	public void constraintSpecAtVerify() throws Exception {
		// Only a has an empty name; b's "B" passes n.eol, so exactly one violation is expected and
		// it names a.
		String out = run("Model Process { Node Task { @Named name : String; } }\n"
				+ "Process Dev { Task a { name = \"\"; } Task b { name = \"B\"; } }", "set MOP true", "verify");
		assertTrue(out, out.contains("Dev has 1 violation(s):\n  a has no name"));
	}

	/** A model-level constraint runs in each instance of the annotated model. */
	@Test
	public void constraintSpecPerModelInstance() throws Exception {
		// D1 holds a task and D2 holds none, so b.eol fails only for D2, and the report is on the
		// context Process.
		String out = run("@Busy Model Process { Node Task { } }\nProcess D1 { Task a { } }\nProcess D2 { }",
				"set MOP true", "context Process", "verify");
		assertTrue(out, out.contains("Process has 1 violation(s):\n  D2 has no task"));
	}

	/** The post commands run, one of them printing more than a pipe holds. */
	@Test(timeout = 20000)
	public void codeGeneration() throws Exception {
		run("@Gen Model Process { Node Task { name : String; } }\n"
				+ "Process Dev { Task a { name = \"A\"; } Task b { name = \"B\"; } }", "set MOP true", "verify");
		// The generated file is named after the model plus genFileExtension, and g.egl sorts the
		// names, so the result is "A,B".
		assertEquals("A,B", read("Dev.txt"));
		assertEquals("A,B", read("copy.txt"));
	}

	@Test
	public void model2Model() throws Exception {
		run("@Gen Model Process { Node Task { name : String; } }\n"
				+ "Process Dev { Task a { name = \"A\"; } }", "set MOP true", "verify");
		// modelName "%s_out" makes the target Dev_out, and c.etl maps "A" to "A2".
		assertEquals("A2", VirtualMachine.instance().getModel("Dev_out").getChildren().get(0).value("name"));
	}

	@Test
	public void inPlaceOnCreate() throws Exception {
		// The create trigger fires for each Task while i.mdl loads, so both a and b get renamed.
		String out = created("Model Process { @Stamp Node Task { name : String; } }", true);
		assertTrue(out, out.contains("name = \"new a\"") && out.contains("name = \"new b\""));
	}

	@Test
	public void hookDeactivatesItself() throws Exception {
		// o.eol deactivates the hook on its first run, so only a's creation prints.
		String out = created("Model Process { @Once Node Task { name : String; } }", true);
		assertTrue(out, out.contains("once a"));
		assertFalse(out, out.contains("once b"));
	}

	@Test
	public void mopUnset() throws Exception {
		// Without "set MOP true" no hook runs: verify still reports Dev valid, nothing is renamed
		// and no Dev.txt is generated.
		String out = created("@Gen Model Process { @Stamp Node Task { name : String; } }", false);
		assertTrue(out, out.contains("Dev is valid") && !out.contains("new a"));
		assertFalse(new File(shell.getRoot(), "Dev.txt").exists());
	}

	@Test
	public void annotationChecks() throws Exception {
		// These checks need no MOP. Tag is a ClabjectAnnotation placed on a model, min gets a
		// string, Stamp sits beside Range, which forbids it, and both Whole and Range require Tag.
		String out = run("@Tag @Whole Model Shop { @Range(min = \"x\") @Stamp @Unknown Node Item { } }", "verify");
		assertTrue(out, out.contains("[Error] : Shop is not a valid target for Tag"));
		assertTrue(out, out.contains("[Error] Annotation: Whole requires Tag on target Shop"));
		assertFalse(VirtualMachine.instance().getModel("Shop").checkAnnotations());
		assertTrue(out, out.contains("[Error] x is not an int in assignment of parameter min"));
		assertTrue(out, out.contains("[Error] Annotation: Stamp is forbidden in combination with Range on target Item"));
		assertTrue(out, out.contains("[Error] Annotation: Range requires Tag on target Item"));
	}
}
