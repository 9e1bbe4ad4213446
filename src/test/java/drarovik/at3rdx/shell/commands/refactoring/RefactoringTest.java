/*
 * Runs the refactoring commands through the shell on the model text M and compares the saved model
 * texts. A refactor call saves a.mdl, tries a command whose precondition fails, saves b.mdl and
 * then runs the real command; saved finally switches to Inst and writes out.mdl. a.mdl must equal
 * b.mdl, and out.mdl must contain the expected fragments. Tests that call setUp again start a
 * second scenario on a fresh virtual machine.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.shell.ShellRun;

/**
 * The refactoring commands from the shell: each on a loaded model, checked in the saved text,
 * after one refused precondition that must print its reason and leave the saved text as it was.
 */
public class RefactoringTest {

	/** A metamodel of potency 2 and an instance of it with typed and untyped clabjects */
	private static final String M = "Model Meta@2 {\n"
			+ "  Node Person@2 { name : String; pet : Pet; }\n"
			+ "  Node Pet@2 { legs@1 : int; chip@0 : int = 1; }\n"
			+ "  Node Dog@2 extends Pet { }\n"
			+ "}\n"
			+ "Meta Inst {\n"
			+ "  Person ann { name = \"Ann\"; pet = rex; age : int = 30; }\n"
			+ "  Person bob { }\n"
			+ "  Pet rex { legs = 4; }\n"
			+ "  Pet tom extends rex { }\n"
			+ "  Node Car { plate : String = \"X1\"; owner : ann; }\n"
			+ "  Node Van { plate : String = \"V2\"; owner : ann; }\n"
			+ "  Node Shop { stock : Car; }\n"
			+ "}\n";

	/**
	 * Context commands placed before a refactoring, picking the model it works in.
	 */
	private static final String META = "context Meta", INST = "context Inst";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Shell output of the last saved call, kept for checks on printed messages.
	 */
	private String out;

	@Before
	public void setUp() {
		ShellRun.reset(dir.getRoot());
	}

	/**
	 * Loads model, runs the commands, and gives the text of Inst (and Meta) saved after them.
	 */
	private String saved(String model, String... commands) throws Exception {
		// The caller's commands come first, followed by context Inst and a save to out.mdl, whose
		// text is returned.
		List<String> all = new ArrayList<>(Arrays.asList(commands));
		all.addAll(Arrays.asList(INST, save("out.mdl")));
		out = ShellRun.load(dir.getRoot(), model, all.toArray(new String[0]));
		return read("out.mdl");
	}

	/**
	 * Runs, in context at, the refused command and then command on M; the refusal must print
	 * reason and leave the saved text as it was, and the text saved at the end must hold expected.
	 */
	private String refactor(String at, String refused, String reason, String command, String... expected)
			throws Exception {
		// a.mdl is saved before the refused command and b.mdl after it, both before the real
		// command, so equal files show the refusal changed nothing.
		String text = saved(M, save("a.mdl"), at, refused, INST, save("b.mdl"), at, command);
		// The reason must end its line, so a longer message with the same start does not pass.
		assertTrue(out, out.contains("[Error] " + reason + "\n"));
		assertEquals(read("a.mdl"), read("b.mdl"));
		has(text, expected);
		return text;
	}

	private String save(String file) {
		// Builds a save command that quotes the full path of the file in the temporary folder.
		return "save \"" + new File(dir.getRoot(), file) + "\"";
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), file).toPath()), "UTF-8");
	}

	private static void has(String text, String... parts) {
		for (String p : parts)
			assertTrue(text, text.contains(p));
	}

	/** Runs the refused command in context at on model; it must print reason and change nothing. */
	private void refused(String model, String at, String command, String reason) throws Exception {
		// Nothing runs after the refused command, so a.mdl is compared with the final out.mdl.
		String text = saved(model, save("a.mdl"), at, command);
		assertTrue(out, out.contains("[Error] " + reason + "\n"));
		assertEquals(read("a.mdl"), text);
	}

	@Test
	public void createType() throws Exception {
		refactor(INST, "createtype ann X", "Cannot create ann: ann already has a type", "createtype Car CarType",
				"  Node CarType { }", "  CarType Car {\n    plate : String");
		// Resets the virtual machine before loading a second, separate model.
		setUp();
		// Without a name the new type would be CarType, which already exists in Meta, so the
		// command is refused.
		refused("Model Meta@2 { Node CarType@2 { } }\nMeta Inst { Node Car { } }\n", INST, "createtype Car",
				"Cannot create CarType: CarType already exists in model Meta");
	}

	@Test
	public void createAttribType() throws Exception {
		// Car has no type, so its field cannot get one. ann is a Person, so age becomes a Person
		// field in Meta and a plain value in ann.
		refactor(INST, "createattribtype Car.plate", "Cannot create Car.plate: Car does not have a type",
				"createattribtype ann.age",
				"    @createFieldType age : int = 30;\n  }\n  Node Pet", "    age = 30;\n");
	}

	@Test
	public void extractType() throws Exception {
		// ann is typed by Person, so it cannot join the extraction. Car and Van share plate and an
		// owner reference, which move to the new Vehicle type.
		refactor(INST, "extracttype Vehicle Car ann", "Cannot extract type: Clabject ann has ontological type",
				"extracttype Vehicle Car Van",
				"  Node Vehicle {\n    @extractType plate : String = \"X1\";\n    @extractType ownerType : Person[0..*];",
				"  Vehicle Car {\n    plate = \"X1\";\n    owner : ann;", "  Vehicle Van {\n    plate = \"V2\";");
	}

	@Test
	public void pullUpAttrib() throws Exception {
		refactor(INST, "pullupattrib Car.plate", "Cannot pull up Car.plate: the source (Car) has no type",
				"pullupattrib ann.age",
				"    @pullUpFeature age : int = 30;\n  }\n  Node Pet", "    pet = rex;\n  }\n  Person bob");
	}

	@Test
	public void pullUpType() throws Exception {
		// Shop refers to Car, which has no type, so it is refused. tom becomes a Meta type
		// extending Pet, and no Pet tom clabject is left in Inst.
		String t = refactor(INST, "pulluptype Shop", "Cannot pull up Shop: the target of reference stock (Car) has no type",
				"pulluptype tom",
				"  @pullUpType\n  Node tom extends Pet { }\n}");
		assertFalse(t, t.contains("Pet tom"));
	}

	@Test
	public void pullUpTypeScansPastDataFields() throws Exception {
		// Crate has a data field before its reference. The refusal names the reference content, so
		// the data field is skipped in the scan.
		refused("Model Meta@2 { Node Pet@2 { } }\nMeta Inst { Pet cat { } Node Crate { size : int = 1; content : cat; } }\n",
				INST, "pulluptype cat", "Cannot pull up cat: the source of reference content (Crate) has no type");
	}

	@Test
	public void pushDownAttrib() throws Exception {
		// zed does not exist. Without a target, the field goes into each Person instance: ann
		// keeps the value Ann and bob gets the field with no value.
		String t = refactor(META, "pushdownattrib Person.name zed", "Cannot push down name: clabject zed cannot be found",
				"pushdownattrib Person.name",
				"  Node Person {\n    pet : Pet;", "    @pushdown name : String = \"Ann\";",
				"  Person bob {\n    @pushdown name : String;");
		setUp();
		// Naming bob pushes the field into bob only, so ann keeps just its pet value.
		has(saved(M, META, "pushdownattrib Person.name bob"), "  Person ann {\n    pet = rex;",
				"  Person bob {\n    @pushdown name : String;");
	}

	@Test
	public void pushDownType() throws Exception {
		// Pet is the target of pet, so it is refused. Pushing Person down makes it abstract in
		// Meta, turns ann and bob into its subtypes, and retypes pet to a PetRepr that rex now
		// extends.
		String t = refactor(META, "pushdowntype Pet", "Cannot push down Pet: Pet is the target of reference pet",
				"pushdowntype Person",
				"  Node ann extends Person {\n    age : int = 30;", "  Node bob extends Person { }",
				"  @pushDownType\n  abstract Node Person {\n    name : String;\n    pet : PetRepr;",
				"  Pet rex extends PetRepr {", "  abstract Pet PetRepr { }");
		assertFalse(t, t.contains("Node Person {\n    name : String;\n    pet : Pet;"));
		setUp();
		// as gives the new abstract type the name Human instead of Person.
		has(saved(M, META, "pushdowntype Person as Human"), "  Node bob extends Human { }", "  abstract Node Human {");
	}

	@Test
	public void splitClabject() throws Exception {
		// Pet has Dog as a subclabject, so it is refused. Splitting Person keeps a Person type in
		// Meta and adds an abstract Person clabject that ann extends.
		refactor(META, "splitclabject Pet", "Cannot split Pet: Pet has subclabjects", "splitclabject Person",
				"  Node Person { }", "  Person ann extends Person {\n    age : int = 30;\n  }",
				"  abstract Person Person {\n    name : String;\n    pet : PetRepr;", "  Pet rex extends PetRepr {");
		setUp();
		has(saved(M, META, "splitclabject Person as Human"), "  Person bob extends Human { }", "  abstract Person Human {");
	}

	@Test
	public void splitClabjectKeepsARepresentativePerTargetType() throws Exception {
		// K refers to both A and B, so each target type gets its own representative; x, the only
		// B, extends BRepr.
		has(saved("Model Meta@2 { Node A@2 { } Node B@2 { } Node K@2 { a : A; b : B; } }\nMeta Inst { B x { } }\n",
				META, "splitclabject K"), "    a : ARepr;\n    b : BRepr;", "  B x extends BRepr { }");
	}

	@Test
	public void stratifyPotency() throws Exception {
		// Pet's fields are split by potency: legs (potency 1) goes into PetStrat1 and chip
		// (potency 0, default 1) into PetStrat0, which PetStrat1 extends.
		refactor(META, "stratifypotency Nope", "Cannot stratify Nope: clabject not found", "stratifypotency Pet",
				"  Node Pet extends PetStrat1 { }", "  abstract Node PetStrat1@1 extends PetStrat0 {\n    legs : int;\n  }",
				"  abstract Node PetStrat0@0 {\n    chip : int = 1;");
	}

	@Test
	public void stratifyPotencyRefusesASubclabject() throws Exception {
		// Dog extends Pet, so it is refused.
		refused(M, META, "stratifypotency Dog", "Cannot stratify Dog: clabject has superclabjects");
	}

	@Test
	public void unsetAttribTypeHelpShowsTheNewName() throws Exception {
		// help lists the commands; the unsetattribtype usage line must show the new-name argument.
		has(ShellRun.run("help"), "  unsetattribtype <clabject>.<field> <new-name> : ");
	}

	@Test
	public void unsetAttribType() throws Exception {
		// age is ann's own field and has no type, so it is refused. name comes from Person, and
		// unsetting it leaves fullName as a local field holding Ann.
		refactor(INST, "unsetattribtype ann.age x", "Cannot unset ann.age: Field age has no type",
				"unsetattribtype ann.name fullName",
				"  Person ann {\n    pet = rex;\n    age : int = 30;\n    fullName : String = \"Ann\";\n  }");
	}

	@Test
	public void unsetType() throws Exception {
		// tom extends rex, so it is refused. Unsetting ann leaves a plain Node with only its own
		// age field; the name and pet values are not kept.
		refactor(INST, "unsettype tom", "Cannot unset tom: tom has supertypes", "unsettype ann",
				"  Node ann {\n    age : int = 30;\n  }");
	}

	@Test
	public void unsetTypeSoft() throws Exception {
		// rex is extended by tom, so it is refused. The soft variant keeps ann's name value,
		// copied as a local field next to age.
		refactor(INST, "unsettypesoft rex", "Cannot unset rex: rex has subtypes", "unsettypesoft ann",
				"  Node ann {\n    name : String = \"Ann\";\n    age : int = 30;\n  }");
	}

	/** The facet follows the host's pay while borne, and keeps its value once removed. */
	@Test
	public void removeFacet() throws Exception {
		String model = "Model Roles { Node Employee { salary : int = 10; } }\n"
				+ "Model Org { Node Person { pay : int; } }\n"
				+ "Org Inst { Person ann { pay = 5; } }\n";
		ShellRun.write(dir.getRoot(), "pay.eol", "for (p in Person.all) { p.pay := 9; }");
		// removefacet without a facet name is refused, and equal a.mdl and b.mdl confirm nothing
		// changed. removefacet ann job then removes the facet, and the script sets pay to 9
		// afterwards.
		String t = saved(model, "addfacet ann Roles.Employee job with salary = pay", save("a.mdl"),
				"removefacet ann", save("b.mdl"), "removefacet ann job", "eol \"" + new File(dir.getRoot(), "pay.eol") + "\"");
		has(out, "[Error] Cannot set: facet name not specified\n", "Removed facet job from clabject(s) [ann]");
		assertEquals(read("a.mdl"), read("b.mdl"));
		// The saved text must show pay 9 in ann and no remaining ann_job element.
		has(t, "  Person ann {\n    pay = 9;");
		assertFalse(t, t.contains("ann_job"));
	}
}
