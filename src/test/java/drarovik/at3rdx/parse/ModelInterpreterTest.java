/*
 * Tests Interpreter.loadFile on model files, checking what it defines in the VirtualMachine.
 * everyConstruct parses a file that uses each language construct, checks the resulting kernel
 * objects, then dumps them with TextDumper and reloads the dump to confirm the text is reproduced
 * exactly. The other tests show that a file failing to parse or resolve defines no model and is
 * not recorded as loaded, and that mutual load statements terminate. State lives in the
 * VirtualMachine singleton, so each test starts from a reset.
 */
package drarovik.at3rdx.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.kernel.DerivedField;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.VirtualDerivedField;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.storage.TextDumper;
import drarovik.at3rdx.parse.exceptions.MDParseUnknownMetaModel;
import drarovik.at3rdx.parse.exceptions.MDmetaDepthParseException;

/**
 * Model files: every construct of the language, loaded and dumped back.
 */
public class ModelInterpreterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() {
		// The singleton is obtained first, then reset, so that models and files from earlier tests
		// are gone.
		VirtualMachine.instance();
		VirtualMachine.reset();
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void everyConstruct() throws Exception {
		write("other.mdl", "Model Base { Node Thing { } }\nModel Lib { }\n");
		// Process extends Base and imports Lib, both taken from other.mdl through the load
		// statement, and Part extends Thing from Base.
		File f = write("process.mdl", "load \"other.mdl\";\n"
				+ "@Tag(n = 1, s = \"x\", l = [1, \"a\"])\n"
				+ "Model Process@2 extends Base imports Lib {\n"
				+ "  title : String;\n"
				+ "  Enum Status { open, closed }\n"
				+ "  abstract Node Item@2 { name : String; }\n"
				+ "  @Doc Node Task@2 extends Item {\n"
				+ "    duration@1 : int = 0;\n"
				+ "    next : Task[0..*];\n"
				+ "    total : int = $self.duration * 2$;\n"
				+ "    constraint positive@1 : $self.duration >= 0$;\n"
				+ "    @Key(on = true) code : String;\n"
				+ "    when : Date = \"2024-01-31\";\n"
				+ "    rate : double = -2.5e-3;\n"
				+ "    status : Status = closed;\n"
				+ "    any : Node;\n"
				+ "  }\n"
				+ "  Node Part@1[1..3] extends Thing { }\n"
				+ "}\n");
		Interpreter in = Interpreter.loadFile(f.getPath());
		assertEquals(1, in.getDefinedModels().size());
		Model p = in.getDefinedModels().get(0);
		assertEquals("Process", p.name());
		assertEquals(2, p.getPotency());
		assertEquals("Base", p.getExtends().get(0).name());
		assertEquals("Lib", p.imports().get(0).name());
		// The annotation prints its parameters as "n= 1", not in the source spacing.
		assertEquals("@Tag(n= 1, s= \"x\", l= [1, \"a\"])", p.getAnnotations().get(0).toString());
		assertEquals(Arrays.asList("open", "closed"), p.getEnumeration("Status").getLiterals());
		Node task = p.getNode("Task");
		assertEquals("Doc", task.getAnnotations().get(0).name());
		Field duration = task.getField("duration");
		assertEquals(1, duration.getPotency());
		assertEquals(0, duration.get().getValue());
		Field next = task.getField("next");
		// An unbounded upper bound, *, is stored as -1.
		assertEquals(-1, next.getMaximum());
		assertTrue(next.isMany());
		assertEquals(task, next.getFieldType());
		Field total = task.getField("total");
		assertTrue(total instanceof VirtualDerivedField);
		// The $...$ delimiters are stripped from the stored expression text, and a field with an
		// expression becomes a VirtualDerivedField.
		assertEquals("self.duration * 2", ((DerivedField) total).getCode().getText());
		Constraint c = task.getConstraints().get(0);
		assertEquals("positive", c.getName());
		assertEquals(1, c.getPotency());
		assertEquals("self.duration >= 0", c.getCode().getText());
		assertEquals("Key", task.getField("code").getAnnotations().get(0).name());
		// -2.5e-3 parses to the double -0.0025.
		assertEquals(-0.0025, (Double) task.getField("rate").get().getValue(), 1e-12);
		assertEquals("closed", task.getField("status").get().getValue());
		Node part = p.getNode("Part");
		assertEquals(1, part.getPotency());
		assertEquals(3, part.getMaximum());
		assertEquals("Thing", part.getGeneral().get(0).name());
		assertTrue(p.getFactory() != null);

		String text = TextDumper.dump(p, null);
		assertTrue(text, text.contains("Model Process@2 extends Base imports Lib {"));
		assertTrue(text, text.contains("    total : int = $self.duration * 2$;"));
		// The expected dump of the constraint carries no @1 potency, although the source has one.
		assertTrue(text, text.contains("    constraint positive : $self.duration >= 0$;"));
		assertTrue(text, text.contains("  Node Part@1[1..3] extends Thing { }"));
		// The Date default is dumped back as the quoted string it was written as.
		assertTrue(text, text.contains("    when : Date = \"2024-01-31\";"));
		assertTrue(text, text.contains("    any : Node;"));

		// the dump reads back into the same text
		VirtualMachine.reset();
		// Process needs Base and Lib, so they are defined again after the reset before the dump is
		// loaded.
		Interpreter.loadFile(write("other2.mdl", "Model Base { Node Thing { } }\nModel Lib { }\n").getPath());
		Interpreter again = Interpreter.loadFile(write("dump.mdl", text).getPath());
		// Round trip: dumping the reloaded model must give exactly the first dump.
		assertEquals(text, TextDumper.dump(again.getDefinedModels().get(0), null));
	}

	@Test
	public void parseErrorsDefineNothing() throws Exception {
		File f = write("bad.mdl", "Model Good { }\nModel Bad { Node A { x : int } \"open\n");
		try {
			Interpreter.loadFile(f.getPath());
			fail();
		} catch (MDmetaDepthParseException e) {
			List<String> lines = Arrays.asList(e.getMessage().split("\n"));
			// The message holds one error per line, so the check looks for a whole line.
			assertTrue(e.getMessage(), lines.contains("  line 2:29 missing ';' at '}'"));
		}
		// Good parsed without error, yet it must not exist: a file with errors defines none of its
		// models.
		assertFalse(VirtualMachine.instance().hasModel("Good"));
		assertFalse(VirtualMachine.instance().hasFile(f.getPath()));
	}

	@Test
	public void unknownMetaModel() throws Exception {
		try {
			// Shop is used as a type but no model of that name has been loaded.
			Interpreter.loadFile(write("i.mdl", "Shop s { }\n").getPath());
			fail();
		} catch (MDParseUnknownMetaModel e) {
			assertTrue(e.getMessage().contains("Shop"));
		}
	}

	@Test
	public void failingFileLeavesNoModelAndLoadsOnceMended() throws Exception {
		// The reference to nobody names no element of i, so resolution fails after parsing has
		// succeeded.
		File f = write("m.mdl", "Model M { Node A { r : A; } }\nM i { A a { r = nobody; } }\n");
		try {
			Interpreter.loadFile(f.getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown element nobody"));
		}
		// Neither the metamodel nor the instance from the failed file is kept.
		assertFalse(VirtualMachine.instance().hasModel("M") || VirtualMachine.instance().hasModel("i"));
		write("m.mdl", "Model M { Node A { r : A; } }\nM i { A a { r = a; } }\n");
		// The same path loads again after the fix, so a failure leaves the file unrecorded.
		assertEquals(2, Interpreter.loadFile(f.getPath()).getDefinedModels().size());
		// allInstances(true) finds only the element a of i.
		assertEquals(1, VirtualMachine.instance().getModel("M").getNode("A").allInstances(true).size());
	}

	@Test
	public void loadStatementsReadEachFileOnce() throws Exception {
		// a.mdl and b.mdl load each other; reading each file once ends the cycle and still defines
		// both models.
		write("a.mdl", "load \"b.mdl\";\nModel A { }\n");
		write("b.mdl", "load \"a.mdl\";\nModel B { }\n");
		Interpreter.loadFile(new File(dir.getRoot(), "a.mdl").getPath());
		assertTrue(VirtualMachine.instance().hasModel("A"));
		assertTrue(VirtualMachine.instance().hasModel("B"));
	}
}
