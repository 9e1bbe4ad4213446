/*
 * Loads an Org instance with ann (30) and bob (17) and adds a law facet through the shell. It then
 * changes the model with an EOL script and checks, after verify, which employees bear the facet.
 */
package drarovik.at3rdx.shell.commands.facets;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.shell.ShellRun;

/**
 * addlawfacet from the shell: the facet is given to the instances its query selects, existing
 * or new, and taken away at verify from those it no longer selects.
 */
public class AddAllLawFacetsTest {

	private static final String MODELS = "Model Lib { Node Named { label : String; } }\n"
			+ "Model Org { Node Employee { name : String; age : int; } }\n"
			+ "Org staff {\n"
			+ "  Employee ann { name = \"Ann\"; age = 30; }\n"
			+ "  Employee bob { name = \"Bob\"; age = 17; }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() {
		dir = tmp.getRoot();
		ShellRun.reset(dir);
	}

	@Test
	public void givesAndTakesAwayALawFacet() throws Exception {
		// change.eol adds Dan, aged 50, and lowers ann's age to 10. show.eol prints each employee
		// together with whether it bears the adult facet.
		ShellRun.write(dir, "change.eol", "var d = new Employee; d.name := \"Dan\"; d.age := 50; ann.age := 10;",
				"show.eol", "for (e in Employee.all) { (e.name + \" \" + e.getFacet(\"adult\").isDefined()).println(); }");
		String out = ShellRun.load(dir, MODELS,
				"addlawfacet $self.age >= 18$ Org.Employee Lib.Named adult with label = name",
				"eol \"change.eol\"", "verify", "eol \"show.eol\"");
		// When the law is added only ann is 18 or older. After the script and verify, ann no
		// longer qualifies and Dan, created later, does.
		assertTrue(out, out.contains("Law facet adult added to Employee, given to [ann]"));
		assertTrue(out, out.contains("Ann false\nBob false\nDan true\n"));
	}
}
