/*
 * Tests the command shell end to end by feeding command lines to CommandShell.main through a
 * replaced System.in and capturing what it prints from a replaced System.out. Assertions check
 * both the printed messages and the state the commands leave behind: the VirtualMachine's models,
 * the current Context and Environment variables. These are shared static state, so setUp clears
 * the machine and the context before each test and tearDown clears DIR after it. One test calls
 * execCommand directly to show how each call reads a single line.
 */
package drarovik.at3rdx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.commands.Context;
import drarovik.at3rdx.shell.commands.Environment;

/**
 * The shell's commands help, quit, set, run, load, context, save, verify and its errors, run through
 * CommandShell as its main does.
 */
public class CommandShellTest {

	/** A metamodel of potency 2 and an instance of it, in one file */
	private static final String PROCESS = "@Tag(n = 1, s = \"x\")\n"
			+ "Model Process@2 {\n"
			+ "  title : String;\n"
			+ "  Enum Status { open, closed }\n"
			+ "  abstract Node Item@2 { name : String; }\n"
			+ "  Node Task@2 extends Item {\n"
			+ "    duration@1 : int = 0;\n"
			+ "    status@1 : Status = open;\n"
			+ "    next : Task[0..*];\n"
			+ "  }\n"
			+ "}\n"
			+ "Process Dev {\n"
			+ "  Task coding { name = \"Coding\"; duration = 3; next = [review]; }\n"
			+ "  Task review { name = \"Review\"; status = closed; }\n"
			+ "  Node Note { text : String = \"untyped\"; }\n"
			+ "}\n";

	/** Every item needs a name: the instance model breaks that for hammer */
	private static final String SHOP = "Model Shop {\n"
			+ "  Node Item[1..*] { name : String[1..1]; price : double = 1.5; }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() {
		VirtualMachine.instance();
		VirtualMachine.reset();
		// The context is static, so a model from an earlier test would otherwise remain current.
		Context.changeContext(null);
	}

	@After
	public void tearDown() {
		// runFileInDir changes DIR, and dirStartsAsWorkingDirectory expects the value the shell
		// starts with.
		Environment.getEnv().setValue("DIR", null);
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Runs the commands as the shell's main does and gives what it printed.
	 */
	private String shell(String... commands) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Commands are joined into lines, and the trailing newline ends the last one so it is read
		// as a full line.
		System.setIn(new ByteArrayInputStream((String.join("\n", commands) + "\n").getBytes("UTF-8")));
		// Autoflush is on so that everything printed is in the buffer when main returns.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CommandShell.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString("UTF-8");
	}

	private String load(File f) {
		return "load \"" + f.getPath() + "\"";
	}

	@Test
	public void help() throws Exception {
		String out = shell("help");
		assertTrue(out, out.contains("load \"file-name\" : loads a model"));
		assertTrue(out, out.contains("save \"name\" : saves the current context into a file"));
		assertTrue(out, out.contains("quit : quits the shell"));
		assertTrue(out, out.contains("pulluptype"));
	}

	@Test
	public void quitStopsReading() throws Exception {
		String out = shell("quit", "frob");
		assertTrue(out, out.contains("bye"));
		assertFalse(out, out.contains("frob"));
	}

	@Test
	public void set() throws Exception {
		// A quoted value keeps its space ("v 1"), the value may follow the name without '=', and a
		// bare set lists every variable.
		String out = shell("set X = \"v 1\"", "set Y w", "set");
		assertTrue(out, out.contains("setting environment variable X"));
		assertTrue(out, out.contains("  X = v 1"));
		assertTrue(out, out.contains("  Y = w"));
		assertEquals("w", Environment.getEnv().getValue("Y"));
		// Environment is static, so the test clears its own variables.
		Environment.getEnv().setValue("X", null);
		Environment.getEnv().setValue("Y", null);
	}

	@Test
	public void dirStartsAsWorkingDirectory() throws Exception {
		String out = shell("set");
		assertTrue(out, out.contains("  DIR = " + System.getProperty("user.dir")));
	}

	@Test
	public void runFileInDir() throws Exception {
		write("shop.mdl", SHOP + "Shop s { Item a { name = \"A\"; } }\n");
		write("cmds.mdc", "load \"shop.mdl\"\nverify\n");
		// "run cmds" finds cmds.mdc in DIR, and the load inside it also resolves there.
		String out = shell("set DIR \"" + dir.getRoot().getPath() + "\"", "run \"cmds\"");
		// Loading makes the file's last model the context, so verify checks s.
		assertTrue(out, out.contains("context is s"));
		assertTrue(out, out.contains("s is valid"));
		assertTrue(out, out.contains("Running commands in"));
	}

	@Test
	public void loadMetamodelAndInstance() throws Exception {
		// Loading a file makes its last model, Dev, the context.
		String out = shell(load(write("process.mdl", PROCESS)));
		assertTrue(out, out.contains("context is Dev"));
		Model process = VirtualMachine.instance().getModel("Process");
		Model dev = VirtualMachine.instance().getModel("Dev");
		assertEquals(2, process.getPotency());
		// Dev is an instance of Process@2, so its potency is one less: 1.
		assertEquals(1, dev.getPotency());
		assertEquals(process, dev.getType());
		assertEquals("Tag", process.getAnnotations().get(0).name());
		Node task = (Node) process.getQualifiedElement("Task");
		assertEquals("Item", task.getGeneral().get(0).name());
		assertTrue(((Node) process.getQualifiedElement("Item")).isAbstract());
		QualifiedElement coding = dev.getQualifiedElement("coding");
		assertEquals(task, coding.getType());
		assertEquals(3, coding.getValue("duration"));
		assertEquals("open", coding.getValue("status"));
		assertEquals("Coding", coding.getValue("name"));
		// next holds references to elements, so its first entry must be review itself.
		assertEquals(dev.getQualifiedElement("review"), ((java.util.List<?>) coding.getValue("next")).get(0));
		QualifiedElement note = dev.getQualifiedElement("Note");
		assertEquals("Node", note.getTypeName());
		assertEquals("untyped", note.getValue("text"));
		assertEquals(Context.getContext(), dev);
	}

	@Test
	public void context() throws Exception {
		String out = shell(load(write("process.mdl", PROCESS)), "context Process");
		assertTrue(out, out.contains("context set to Process"));
		assertEquals(VirtualMachine.instance().getModel("Process"), Context.getContext());
	}

	@Test
	public void contextOfUnknownModel() throws Exception {
		String out = shell("context Nope");
		assertTrue(out, out.contains("[Error] Unknown model Nope"));
	}

	@Test
	public void saveAndLoadInFreshShell() throws Exception {
		File saved = new File(dir.getRoot(), "saved.mdl");
		// The saved text holds both Process and Dev, because Dev's type was defined in the same
		// file.
		shell(load(write("process.mdl", PROCESS)), "save \"" + saved.getPath() + "\"");
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(text, text.contains("Model Process@2 {"));
		assertTrue(text, text.contains("Process Dev {"));
		assertTrue(text, text.contains("next = [review];"));

		VirtualMachine.reset();
		Context.changeContext(null);
		File again = new File(dir.getRoot(), "again.mdl");
		// The reloaded file is saved again and must be byte-identical to the first save.
		String out = shell(load(saved), "save \"" + again.getPath() + "\"");
		assertTrue(out, out.contains("context is Dev"));
		assertEquals(text, new String(Files.readAllBytes(again.toPath()), "UTF-8"));
	}

	@Test
	public void saveInstanceOfModelOfAnotherFile() throws Exception {
		write("shop.mdl", SHOP);
		File store = write("store.mdl", "load \"shop.mdl\";\nShop s { Item a { name = \"A\"; } }\n");
		File saved = new File(dir.getRoot(), "saved.mdl");
		shell(load(store), "save \"" + saved.getPath() + "\"");
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		// Here the type comes from another file, so the save starts with a load of shop.mdl
		// instead of copying Model Shop.
		assertTrue(text, text.startsWith("load \"shop.mdl\";"));
		assertFalse(text, text.contains("Model Shop"));

		VirtualMachine.reset();
		File again = new File(dir.getRoot(), "again.mdl");
		shell(load(saved), "save \"" + again.getPath() + "\"");
		assertEquals(text, new String(Files.readAllBytes(again.toPath()), "UTF-8"));
	}

	@Test
	public void verifyCardinalityViolation() throws Exception {
		File f = write("shop.mdl", SHOP + "Shop s { Item hammer { price = 12; } }\nShop e { }\n");
		// After the load the context is the last model, e, which has no items and breaks [1..*].
		// The context then switches to s, where hammer breaks name[1..1].
		String out = shell(load(f), "verify", "context s", "verify");
		assertTrue(out, out.contains("e has 1 violation(s):"));
		assertTrue(out, out.contains("Invalid number of instances of Item in model e (0)"));
		assertTrue(out, out.contains("s has 1 violation(s):"));
		assertTrue(out, out.contains("Field 'name' of hammer has 0 value(s), expected [1..1]"));
	}

	@Test
	public void verifyValidModel() throws Exception {
		String out = shell(load(write("shop.mdl", SHOP + "Shop s { Item a { name = \"A\"; } }\n")), "verify");
		assertTrue(out, out.contains("s is valid"));
	}

	@Test
	public void unknownCommand() throws Exception {
		// An unknown command prints an error but does not stop the shell, so the help that follows
		// still runs.
		String out = shell("frob 1 2", "help");
		assertTrue(out, out.contains("[Error] Unknown command frob"));
		assertTrue(out, out.contains("Available commands:"));
	}

	@Test
	public void syntaxError() throws Exception {
		File f = write("bad.mdl", "Model Bad {\n  Node A { x : int = ; }\n}\n");
		String out = shell(load(f), "context Bad");
		assertTrue(out, out.contains("[Error] Parse errors (1):"));
		assertTrue(out, out.contains("line 2:21"));
		// The file failed to parse, so Bad was never defined and context cannot select it.
		assertTrue(out, out.contains("[Error] Unknown model Bad"));
		assertFalse(VirtualMachine.instance().hasModel("Bad"));
	}

	@Test
	public void saveWithNoContext() throws Exception {
		File f = new File(dir.getRoot(), "nothing.mdl");
		// With no context there is nothing to save, so the shell reports an error and writes no
		// file.
		String out = shell("save \"" + f.getPath() + "\"");
		assertTrue(out, out.contains("[Error] could not save"));
		assertFalse(f.exists());
	}

	@Test
	public void execCommandReadsOneLine() throws Exception {
		CommandShell shell = new CommandShell();
		BufferedReader br = new BufferedReader(new StringReader("set Z = q\nquit\nset Z = r\n"));
		// Each call reads one line: false means keep reading, and "quit" returns true, so the
		// third line is never read.
		assertFalse(shell.execCommand(br, false));
		assertTrue(shell.execCommand(br, false));
		assertEquals("q", Environment.getEnv().getValue("Z"));
		// An empty reader also returns true, so end of input stops the shell like quit.
		assertTrue(shell.execCommand(new BufferedReader(new StringReader("")), false));
		Environment.getEnv().setValue("Z", null);
	}
}
