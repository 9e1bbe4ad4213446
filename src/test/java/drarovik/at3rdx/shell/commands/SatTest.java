/*
 * Runs the sat command on model texts loaded through ShellRun and checks the printed verdict and
 * witness objects. Some tests also check the specification file that the virtual machine writes to
 * its temp directory. Each test resets the virtual machine with DIR set to a fresh temporary
 * folder, so models from one test are not seen by another.
 */
package drarovik.at3rdx.shell.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.shell.ShellRun;

import drarovik.at3rdx.kernel.VirtualMachine;

/**
 * The sat command from the shell, on small models loaded from files.
 */
public class SatTest {

	/**
	 * Book needs exactly one Shelf and has pages defaulting to 100. Reader is unrelated to the
	 * other classes, which lets the plain and strong checks give different witnesses.
	 */
	private static final String LIBRARY = "Model Library {\n"
			+ "  Enum Genre { novel, essay }\n"
			+ "  abstract Node Item { title : String; }\n"
			+ "  Node Book extends Item { pages : int = 100; genre : Genre; shelf : Shelf[1..1]; }\n"
			+ "  Node Shelf { capacity : int; }\n"
			+ "  Node Reader { name : String; }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() {
		ShellRun.reset(dir.getRoot());
	}

	private String run(String model, String... commands) throws Exception {
		return ShellRun.load(dir.getRoot(), model, commands);
	}

	@Test
	public void satisfiableModel() throws Exception {
		// A plain sat gives a witness with a Book and its required Shelf. reader1 must be absent,
		// so a class that nothing requires is not instantiated.
		String out = run(LIBRARY, "sat");
		assertTrue(out, out.contains("Satisfiable, with witness:"));
		assertTrue(out, out.contains("Book book1"));
		assertTrue(out, out.contains("shelf = shelf1"));
		assertTrue(out, out.contains("pages = 100"));
		assertFalse(out, out.contains("reader1"));
		assertTrue(out, out.contains("checking satisfiability of model Library"));
	}

	@Test
	public void strong() throws Exception {
		// strong must give an instance of each concrete class (book1, shelf1, reader1), and no
		// more than one shelf.
		String out = run(LIBRARY, "sat strong");
		assertTrue(out, out.contains("Satisfiable, with witness:"));
		assertTrue(out, out.contains("Book book1") && out.contains("Shelf shelf1") && out.contains("Reader reader1"));
		assertFalse(out, out.contains("shelf2"));
		assertTrue(out, out.contains("checking strong satisfiability of model Library"));
	}

	@Test
	public void explicitLevels() throws Exception {
		String process = "Model Process@2 {\n"
				+ "  abstract Node Item@2 { name : String; }\n"
				+ "  Node Task@2 extends Item { duration@1 : int = 0; next : Task[0..*]; }\n"
				+ "}\n";
		// The range [1 0] shows up as level suffixes both in the witness (Task_1 task_1_1) and in
		// the specification read back from tempProcess.use.
		String out = run(process, "sat Process [1 0]");
		assertTrue(out, out.contains("Satisfiable, with witness:"));
		assertTrue(out, out.contains("Task_1 task_1_1"));
		assertTrue(out, out.contains("for potencies [1 0]"));
		String spec = new String(Files.readAllBytes(new File(VirtualMachine.instance().getTemp(), "tempProcess.use").toPath()), "UTF-8");
		assertTrue(spec, spec.contains("class Task_0 < Item_0"));
		assertTrue(spec, spec.contains("Task_1 [1] role type_Task"));
	}

	@Test
	public void withFragment() throws Exception {
		// with adds a constraint fragment. The specification must hold it as a Book invariant
		// named withFragment, translated into allInstances()->size().
		String out = run(LIBRARY, "sat Library with $Book.all.size() > 1$");
		assertTrue(out, out.contains("Satisfiable, with witness:"));
		String spec = new String(Files.readAllBytes(new File(VirtualMachine.instance().getTemp(), "tempLibrary.use").toPath()), "UTF-8");
		assertTrue(spec, spec.contains("context Book inv withFragment:\n  (Book.allInstances()->size() > 1)"));
	}

	@Test
	public void unsatisfiable() throws Exception {
		// Shape is abstract and has no subtype, yet each Canvas needs at least one shape; the
		// expected verdict for this model is Unsatisfiable.
		String drawing = "Model Drawing {\n"
				+ "  abstract Node Shape { }\n"
				+ "  Node Canvas { shapes : Shape[1..*]; }\n"
				+ "}\n";
		String out = run(drawing, "sat");
		assertTrue(out, out.contains("Unsatisfiable"));
		assertFalse(out, out.contains("Satisfiable, with"));
	}

	@Test
	public void reversedRange() throws Exception {
		// A range [0 1] is refused as invalid.
		String out = run(LIBRARY, "sat Library [0 1]");
		assertTrue(out, out.contains("[Error] Invalid potency range [0 1]"));
	}

	@Test
	public void rangeOnPotencyZeroModel() throws Exception {
		// myLib, an instance of Library, has potency 0, so a range that starts at 1 is refused for
		// it.
		String out = run(LIBRARY + "Library myLib { Shelf s1 { capacity = 3; } }\n", "sat myLib [1 0]");
		assertTrue(out, out.contains("[Error] Invalid potency 0 of model myLib"));
	}

	@Test
	public void modelNameAfterStrongOrQuoted() throws Exception {
		// The model name can follow strong, or be given in quotes; both runs must check Ext2.
		String out = run("Model Ext2 { Node B { } }\nModel Other { }\n", "sat strong Ext2", "sat \"Ext2\"");
		assertTrue(out, out.contains("checking strong satisfiability of model Ext2"));
		assertTrue(out, out.contains("checking satisfiability of model Ext2"));
	}

	@Test
	public void leastObjects() throws Exception {
		// Sets minimum counts per class: at least two Readers and one Shelf. The witness must not
		// go beyond them (no reader3) or add a Book.
		String out = run(LIBRARY, "sat (Reader = 2, Shelf = 1) \"Library\"");
		assertTrue(out, out.contains("Reader reader2") && out.contains("Shelf shelf1"));
		assertFalse(out, out.contains("reader3") || out.contains("book1"));
		assertTrue(out, out.contains("checking satisfiability of model Library"));
	}

	@Test
	public void nodesOfExtendedModels() throws Exception {
		// Ext2 extends Base2, so the strong check must create an A from the base model to fill B's
		// required reference a.
		String out = run("Model Base2 { Node A { } }\nModel Ext2 extends Base2 { Node B { a : A[1..1]; } }\n", "sat strong");
		assertTrue(out, out.contains("A a1") && out.contains("a = a1;"));
	}

	@Test
	public void nodeCardinalities() throws Exception {
		// Root needs at least two Leaf kids, but Leaf allows at most one instance, so no model can
		// exist.
		String out = run("Model Tree { Node Root[1..1] { kids : Leaf[2..*]; } Node Leaf[0..1] { } }\n", "sat");
		assertTrue(out, out.contains("Unsatisfiable"));
	}

	@Test
	public void unknownModel() throws Exception {
		// Nowhere is never loaded, so the command reports an invalid model.
		String out = run(LIBRARY, "sat Nowhere");
		assertTrue(out, out.contains("[Error] Invalid model Nowhere"));
	}
}
