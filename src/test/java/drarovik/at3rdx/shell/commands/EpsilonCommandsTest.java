/*
 * Exercises the Epsilon-based shell commands eol, egl, srl and etl, together with verify, save and
 * addfacet, on the Process model and its Dev instance. Results are checked through printed
 * messages, files written into the temporary folder, and field values read back from the virtual
 * machine. The ShellRun rule resets the virtual machine before each test and sets DIR to its
 * folder, so files written there can be loaded by relative name.
 */
package drarovik.at3rdx.shell.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import drarovik.at3rdx.kernel.Edge;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.ShellRun;

/**
 * The eol, egl, srl and etl commands, constraints, derived fields and adapters, from the shell.
 */
public class EpsilonCommandsTest {

	/**
	 * Task has a derived field total (duration * 2, so 6 for coding with duration 3), a plain
	 * constraint positive, and a create constraint few that allows at most three Tasks. Dev starts
	 * with two Tasks.
	 */
	private static final String PROCESS = "Model Process {\n"
			+ "  abstract Node Item { name : String; }\n"
			+ "  Node Task extends Item { duration : int = 0; after : Task; next : Task[0..*];\n"
			+ "    total : int = $self.duration * 2$;\n"
			+ "    constraint positive : $self.duration >= 0$;\n"
			+ "    constraint few create : $Task.all.size() <= 3$; }\n"
			+ "}\n"
			+ "Process Dev { Task coding { name = \"Coding\"; duration = 3; } Task review { name = \"Review\"; } }\n";

	@Rule
	public ShellRun shell = new ShellRun();

	private File dir() {
		return shell.getRoot();
	}

	private File file(String name) {
		return new File(dir(), name);
	}

	/** Loads PROCESS, runs code as f.eol, then the other commands. */
	private String eol(String code, String... more) throws Exception {
		ShellRun.write(dir(), "f.eol", code);
		// eol is placed right after load, so the commands in more, such as verify or save, see
		// what the script changed.
		String[] all = new String[more.length + 1];
		all[0] = "eol \"f.eol\"";
		System.arraycopy(more, 0, all, 1, more.length);
		return ShellRun.load(dir(), PROCESS, all);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	private String path(String name) {
		// Wraps the file's full path in double quotes so it can be passed as one shell argument.
		return "\"" + file(name).getPath() + "\"";
	}

	private static Object value(String model, String element, String field) {
		// Reads a field's current value straight from the kernel once the shell has run; model,
		// element and field must all exist.
		return VirtualMachine.instance().getModel(model).getQualifiedElement(element).getField(field).get().getValue();
	}

	@Test
	public void readsFields() throws Exception {
		String out = eol("Task.all.collect(t|t.name).println();");
		assertTrue(out, out.contains("Sequence {Coding, Review}"));
	}

	@Test
	public void assignsDataReferenceAndCollection() throws Exception {
		// Covers three kinds of assignment: a data field, a single reference, and a collection
		// reference set from Task.all, which holds two Tasks.
		String out = eol("coding.duration = 5; coding.after = review; coding.next = Task.all;");
		assertTrue(out, out.contains("executed f.eol"));
		assertEquals(5, value("Dev", "coding", "duration"));
		QualifiedElement review = VirtualMachine.instance().getModel("Dev").getQualifiedElement("review");
		assertEquals(review, value("Dev", "coding", "after"));
		assertEquals(2, ((java.util.Collection<?>) value("Dev", "coding", "next")).size());
		// fields with no type, in an untyped model
		ShellRun.reset(dir());
		ShellRun.write(dir(), "u.eol", "A.b = B; A.bs = Sequence{B};");
		out = ShellRun.load(dir(), "Model U { Node A { b : B; bs : B[0..*]; } Node B { } }\n", "eol \"u.eol\"");
		assertTrue(out, out.contains("executed u.eol"));
		// The targets have no type, so the stored values print by name: B and [B].
		assertEquals("B", value("U", "A", "b").toString());
		assertEquals("[B]", value("U", "A", "bs").toString());
	}

	@Test
	public void assignmentThroughEdgeEnd() throws Exception {
		// Loads an empty Org, then builds the association directly in the kernel. Each of the two
		// fields has cardinality 0..* (upper bound -1), and the fields are joined as the ends of
		// edge Member.
		ShellRun.load(dir(), "Model Org { Node Person { } Node Team { } }\n");
		Model org = VirtualMachine.instance().getModel("Org");
		Node person = (Node) org.getQualifiedElement("Person"), team = (Node) org.getQualifiedElement("Team");
		Field teams = new Field("teams", team, 1, person), members = new Field("members", person, 1, team);
		teams.setCardinality(0, -1);
		members.setCardinality(0, -1);
		person.add(teams);
		team.add(members);
		Edge edge = new Edge("Member", 1);
		org.addChildren(edge);
		edge.setMemberEnds(teams, members);
		// write takes name/text pairs: i.mdl instantiates Org and e.eol sets ann.teams.
		ShellRun.write(dir(), "i.mdl", "Org O { Person ann { } Team red { } }\n", "e.eol", "ann.teams = Team.all;");
		String out = ShellRun.run("load \"i.mdl\"", "eol \"e.eol\"");
		assertTrue(out, out.contains("executed e.eol"));
		Model o = VirtualMachine.instance().getModel("O");
		// Setting one end from EOL must create exactly one Member edge in O and fill the opposite
		// end, so red.members shows ann.
		assertEquals(1, o.getChildren("Member").size());
		assertEquals("[ann]", value("O", "red", "members").toString());
	}

	@Test
	public void createsElement() throws Exception {
		// new Task adds a third Task, which is listed after the two loaded ones.
		String out = eol("var t = new Task; t.name = 'New'; Task.all.collect(t|t.name).println();");
		assertTrue(out, out.contains("Sequence {Coding, Review, New}"));
	}

	@Test
	public void callsClosestOperation() throws Exception {
		// Both operations apply to a Task. The expected output shows that the one defined on Task
		// wins over the one on its supertype Item.
		String out = eol("Task.all.collect(t|t.kind()).println();\n"
				+ "operation Item kind() : String { return 'item'; }\n"
				+ "operation Task kind() : String { return 'task'; }\n");
		assertTrue(out, out.contains("Sequence {task, task}"));
	}

	@Test
	public void generatesWithEgl() throws Exception {
		ShellRun.write(dir(), "t.egl", "[% for (t in Task.all) { %][%=t.name%];[% } %]");
		String out = ShellRun.load(dir(), PROCESS, "egl \"t.egl\" \"out.txt\"");
		assertTrue(out, out.contains("generated out.txt from t.egl"));
		assertEquals("Coding;Review;", read("out.txt"));
	}

	@Test
	public void serializesWithTemplateOfType() throws Exception {
		// The template is named after the model type Process and prints once each time its body
		// runs.
		ShellRun.write(dir(), "Process.egl", "[% 'once'.println(); %]model [%=context.name%]");
		// The first srl runs before SRL is set, so the template is not found and a.txt is never
		// written. Once SRL points at the folder, b.txt is generated with context being Dev.
		String out = ShellRun.load(dir(), PROCESS, "srl " + path("a.txt"), "set SRL \"" + dir().getPath() + "\"",
				"srl " + path("b.txt"));
		assertTrue(out, out.contains("a.txt... failed:\nProcess.egl not found"));
		assertFalse(file("a.txt").exists());
		assertEquals("model Dev", read("b.txt"));
		// once must not appear twice in a row, so the template body did not run for both srl
		// calls.
		assertFalse(out, out.contains("once\nonce"));
	}

	@Test
	public void transformsWithEtl() throws Exception {
		// Copy does not exist before the command. The etl command is expected to create it with
		// Process as its type and one Task for each source Task.
		ShellRun.write(dir(), "t.etl", "rule T transform s : Dev!Task to t : Copy!Task { t.name = s.name + '2'; }");
		String out = ShellRun.load(dir(), PROCESS, "etl \"t.etl\" Copy");
		assertTrue(out, out.contains("transformed Dev into Copy with t.etl"));
		Model copy = VirtualMachine.instance().getModel("Copy");
		assertEquals(2, copy.getChildren("Task").size());
		assertEquals(copy.getType(), VirtualMachine.instance().getModel("Process"));
	}

	@Test
	public void verifyReportsConstraint() throws Exception {
		// verify runs after the script sets duration to -1, so positive fails for coding, and that
		// is the only violation.
		String out = eol("coding.duration = -1;", "verify");
		assertTrue(out, out.contains("Dev has 1 violation(s):\n  [error] Constraint 'positive' violated by coding"));
	}

	@Test
	public void modelOwnAndStarConstraints() throws Exception {
		// Green has two cows, so twoCows holds and herd is saved as 2. cheap fails only for daisy,
		// whose price of 50 is not below 10, while bella keeps the default of 1.
		String out = ShellRun.load(dir(), "Model Farm@2 {\n  constraint twoCows@1 : $Cow.all.size() = 2$;\n"
				+ "  herd@1 : int = $Cow.all.size()$;\n"
				+ "  Node Cow@2 { price@* : int = 1; constraint cheap@* : $self.price < 10$; }\n}\n"
				+ "Farm Green { Cow daisy { price = 50; } Cow bella { } }\n", "verify", "save " + path("out.mdl"));
		assertTrue(out, out.contains("Green has 1 violation(s):\n  [error] Constraint 'cheap' violated by daisy"));
		assertTrue(read("out.mdl"), read("out.mdl").contains("// herd = 2 (derived)"));
	}

	@Test
	public void createConstraintRefusesCreation() throws Exception {
		// Dev has two Tasks. The first new Task makes three, which still meets few (<= 3), and the
		// second is refused, so three remain. The saved text must keep the create constraint as
		// written.
		String out = eol("new Task; new Task;", "save " + path("out.mdl"));
		assertTrue(out, out.contains("[Error] [error] Constraint 'few' violated"));
		assertEquals(3, VirtualMachine.instance().getModel("Dev").getChildren("Task").size());
		assertTrue(read("out.mdl"), read("out.mdl").contains("constraint few create : $Task.all.size() <= 3$;"));
	}

	@Test
	public void derivedFieldReadAndSaved() throws Exception {
		// total is derived: duration 3 times 2 prints 6 before the executed message, and save
		// writes it as a comment line instead of a value.
		String out = eol("coding.total.println();", "save " + path("out.mdl"));
		assertTrue(out, out.contains("6\nexecuted f.eol"));
		assertTrue(read("out.mdl"), read("out.mdl").contains("// total = 6 (derived)"));
	}

	@Test
	public void adapterRunsOnSourceChange() throws Exception {
		ShellRun.write(dir(), "f.eol", "coding.duration = 4; coding.gross.println();");
		// Tax is put in front so that both metamodels load. The facet field gross is computed from
		// its host, so after the script sets duration to 4 it reads 40.
		String out = ShellRun.load(dir(), "Model Tax { Node Taxed { gross : int; } }\n" + PROCESS,
				"addfacet coding Tax.Taxed tax with gross = $self.duration * 10$", "eol \"f.eol\"");
		assertTrue(out, out.contains("Added facet tax"));
		assertTrue(out, out.contains("40\nexecuted f.eol"));
	}

	@Test
	public void parseError() throws Exception {
		// The unclosed call makes the script unparsable; the message gives the full path of f.eol
		// and the line.
		String out = eol("Task.all.println(;");
		assertTrue(out, out.contains("[Error] Parse error in " + file("f.eol").getPath() + ", line 1"));
	}

	@Test
	public void unknownProperty() throws Exception {
		String out = eol("coding.nosuch.println();");
		assertTrue(out, out.contains("line 1: Property 'nosuch' not found in object coding"));
	}

	@Test
	public void missingFile() throws Exception {
		// none.eol is never written, so the command reports the missing file by its full path
		// under DIR.
		String out = ShellRun.load(dir(), PROCESS, "eol \"none.eol\"");
		assertTrue(out, out.contains("[Error] EOL file not found: " + file("none.eol").getPath()));
	}
}
