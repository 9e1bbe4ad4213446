/*
 * Drives the shell through ShellRun on a model text that declares facet types in Lib and three
 * Employee instances in staff, then checks both the printed output and the kernel state read back
 * from the virtual machine. Each test starts from a fresh virtual machine and an empty environment
 * rooted at a temporary folder. It writes its EOL code to f.eol and runs load followed by its own
 * commands in order, so a later command sees what the earlier ones did.
 */
package drarovik.at3rdx.shell.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.MirrorField;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.ShellRun;

/**
 * addfacet and removefacet from the shell, and facet fields read and written through the host.
 */
public class AddFacetTest {

	/**
	 * Lib holds the facet types, and Person is declared incompatible with Company, which
	 * refusesAnIncompatibleFacet relies on. The ages 30, 17 and 45 decide which employees a
	 * condition selects: age > 40 picks only cid.
	 */
	static final String MODELS = "Model Lib {\n"
			+ "  Node Named { label : String; }\n"
			+ "  Node Aged { age : int; category : String; }\n"
			+ "  @incompatible(with = [Company])\n"
			+ "  Node Person { label : String; }\n"
			+ "  Node Company { label : String; }\n"
			+ "}\n"
			+ "Model Org { Node Employee { name : String; age : int; } }\n"
			+ "Org staff {\n"
			+ "  Employee ann { name = \"Ann\"; age = 30; }\n"
			+ "  Employee bob { name = \"Bob\"; age = 17; }\n"
			+ "  Employee cid { name = \"Cid\"; age = 45; }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() {
		dir = tmp.getRoot();
		// Must run before any command, so that the model loaded in run is the only one in the
		// virtual machine and DIR points at the folder where f.eol and m.mdl are written.
		ShellRun.reset(dir);
	}

	/** Loads MODELS, writes code as f.eol, and runs the commands. */
	private String run(String code, String... commands) throws Exception {
		// f.eol is written even when code is empty, so the file is there for any command list that
		// includes eol "f.eol".
		ShellRun.write(dir, "f.eol", code);
		return ShellRun.load(dir, MODELS, commands);
	}

	/**
	 * Looks the name up in the staff model; the cast assumes the element is a node.
	 */
	private Node node(String name) {
		return (Node) VirtualMachine.instance().getModel("staff").getQualifiedElement(name);
	}

	@Test
	public void addsToOneNodeASetAndACondition() throws Exception {
		// Uses three ways to address hosts: a single name, a bracketed list, and a $...$ condition
		// tried on each clabject. Only cid has name Cid, so only cid gets n from the third
		// command.
		String out = run("", "addfacet ann Lib.Named n", "addfacet [bob, cid] Lib.Aged a",
				"addfacet $self.name = \"Cid\"$ Lib.Named n");
		assertTrue(out, out.contains("Added facet a to clabject(s) [bob, cid]"));
		assertEquals("Named", node("ann").getFacet("n").getTypeName());
		assertEquals("Aged", node("bob").getFacet("a").getTypeName());
		assertEquals("Named", node("cid").getFacet("n").getTypeName());
		assertFalse(node("bob").getFacetTypeNames().contains("Named"));
		assertTrue(node("ann").hasFacetProperty("label"));
		assertTrue(node("cid").hasFacetProperty("label"));
		// the facet is a ghost element of the host's model
		assertEquals(VirtualMachine.instance().getModel("staff"), node("ann").getFacet("n").container());
	}

	/** The condition is not evaluated on the facet instances, borne (ann_n) or removed (bob_n). */
	@Test
	public void conditionLeavesOutFacetInstances() throws Exception {
		// After the first two commands ann bears n and bob has had it removed. Of the three hosts
		// only cid (45) passes age > 40, and the expected list of exactly [cid] shows that no
		// facet element from those commands was counted.
		String out = run("", "addfacet [ann, bob] Lib.Named n", "removefacet bob n", "addfacet $self.age > 40$ Lib.Named big");
		assertTrue(out, out.contains("Added facet big to clabject(s) [cid]"));
	}

	@Test
	public void readsAndWritesFacetFieldsThroughTheHost() throws Exception {
		// eol runs after addfacet because it comes last in the command list. category exists only
		// on Aged, so writing it through ann and reading it through ann and through ann.a must
		// print the same value twice.
		String out = run("ann.category := \"senior\"; ann.category.println(); ann.a.category.println();",
				"addfacet ann Lib.Aged a", "eol \"f.eol\"");
		assertTrue(out, out.contains("senior\nsenior\n"));
	}

	@Test
	public void refusesAFieldOfTwoFacets() throws Exception {
		// Named and Person both declare label, so once both facets are on ann, a plain ann.label
		// has two candidates and must print the ambiguity error.
		String out = run("ann.label.println();", "addfacet ann Lib.Named n", "addfacet ann Lib.Person p",
				"eol \"f.eol\"");
		assertTrue(out, out.contains("[Error] Ambiguous access to field 'label' in ann"));
	}

	@Test
	public void mirrorsAHostField() throws Exception {
		// with label = name binds the facet field to the host field, so the read after the rename
		// prints the new value: Ann, then Annie.
		String out = run("ann.n.label.println(); ann.name := \"Annie\"; ann.n.label.println();",
				"addfacet ann Lib.Named n with label = name", "eol \"f.eol\"");
		assertTrue(out, out.contains("Ann\nAnnie\n"));
	}

	@Test
	public void recomputesAnExpressionWhenTheHostChanges() throws Exception {
		// The $...$ expression is recomputed on each read: with age 30 the label is Ann (30), and
		// after ann.age := 31 it is Ann (31).
		String out = run("ann.label.println(); ann.age := 31; ann.label.println();",
				"addfacet ann Lib.Named n with label = $self.name + \" (\" + self.age + \")\"$", "eol \"f.eol\"");
		assertTrue(out, out.contains("Ann (30)\nAnn (31)\n"));
	}

	@Test
	public void refusesAnIncompatibleFacet() throws Exception {
		// Company goes on first, so Person is the facet that gets refused; the size check shows
		// the refused facet was not added.
		String out = run("", "addfacet ann Lib.Company c", "addfacet ann Lib.Person p");
		assertTrue(out, out.contains("[Error] Facet type Person is incompatible with facet type Company"));
		assertEquals(1, node("ann").getFacets().size());
	}

	@Test
	public void removeFacetLeavesPlainCopies() throws Exception {
		// The name is changed through the mirror before removefacet, so the plain field left
		// behind must hold Annie rather than the loaded Ann.
		String out = run("ann.name := \"Annie\";", "addfacet ann Lib.Named n with label = name", "eol \"f.eol\"",
				"removefacet ann n");
		assertTrue(out, out.contains("Removed facet n from clabject(s) [ann]"));
		Field name = node("ann").getField("name");
		assertFalse(name instanceof MirrorField);
		assertEquals("Annie", name.get().getValue());
		assertTrue(node("ann").getFacets().isEmpty());
	}
}
