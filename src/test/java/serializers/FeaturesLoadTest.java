/*
 * Checks, through the shell, how .features files load against the FeatureModel meta-model. Before
 * each test, setUp writes phone.features into a fresh temporary folder. Each test runs its shell
 * commands in the order given, then checks the returned output text, the saved file or the models
 * held by the VirtualMachine singleton. The meta-model load has to come before any features load,
 * as metamodelNotLoaded shows.
 */
package serializers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.shell.ShellRun;

/**
 * Feature model files (.features) loaded from the shell, over models/FeatureModel.mdl.
 */
public class FeaturesLoadTest {

	private static final String META = "load \"" + new File("models/FeatureModel.mdl").getAbsolutePath() + "\"";

	private static final String PHONE = "FeatureModel Phone@2 {\n"
			+ "  root Phone : Calls Screen GPS? or ;\n"
			+ "  Screen : Basic Color alt ;\n"
			+ "  Media@1 : Camera MP3@1? or ;\n"
			+ "}\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Relative names in the commands, such as phone.features, are written under this same
		// folder.
		ShellRun.reset(dir.getRoot());
		ShellRun.write(dir.getRoot(), "phone.features", PHONE);
	}

	@Test
	public void loadAndSave() throws Exception {
		File saved = new File(dir.getRoot(), "out.mdl");
		String out = ShellRun.run(META, "load \"phone.features\"", "save \"" + saved.getPath() + "\"");
		// The model named after the root feature becomes the current context.
		assertTrue(out, out.contains("phone.features, context is Phone"));
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(text, text.contains("FeatureModel Phone {\n  pot = 2;\n  Feature Phone {\n    isAlt = false;\n"
				+ "    isOr = true;\n    isTop = true;\n    isOptional = false;\n    children = [Calls, Screen, GPS];"));
		assertTrue(text, text.contains("Feature Screen {\n    isAlt = true;\n    isOr = false;\n    isTop = false;\n"
				+ "    isOptional = false;\n    children = [Basic, Color];"));
		assertTrue(text, text.contains("Feature GPS {\n    isAlt = false;\n    isOr = false;\n    isTop = false;\n"
				+ "    isOptional = true;\n  }"));
		// Media is not a child of Phone, yet it is still saved as a Feature, with pot = 1 taken
		// from "Media@1".
		assertTrue(text, text.contains("Feature Media {\n    isAlt = false;\n    isOr = true;\n    isTop = false;\n"
				+ "    isOptional = false;\n    pot = 1;\n    children = [Camera, MP3];"));
		assertTrue(text, text.contains("Feature MP3 {\n    isAlt = false;\n    isOr = false;\n    isTop = false;\n"
				+ "    isOptional = true;\n    pot = 1;\n  }"));
	}

	@Test
	public void loadInsideFeaturesFile() throws Exception {
		// Loading car.features also loads phone.features through its first statement, so Phone is
		// registered while Car becomes the context.
		ShellRun.write(dir.getRoot(), "car.features", "load \"phone.features\";\nFeatureModel Car { root Car : Engine ; }\n");
		String out = ShellRun.run(META, "load \"car.features\"");
		assertTrue(out, out.contains("car.features, context is Car"));
		assertNotNull(VirtualMachine.instance().getModel("Phone").getQualifiedElement("GPS"));
	}

	@Test
	public void syntaxError() throws Exception {
		ShellRun.write(dir.getRoot(), "bad.features", "FeatureModel Bad {\n  root Bad : A B\n}\n");
		String out = ShellRun.run(META, "load \"bad.features\"");
		assertTrue(out, out.contains("[Error] Parse errors (1):\n  line 3:0"));
		// A file with parse errors registers no model.
		assertNull(VirtualMachine.instance().getModel("Bad"));
	}

	@Test
	public void metamodelNotLoaded() throws Exception {
		// Without META, FeatureModel is unknown, so Phone is never registered.
		String out = ShellRun.run("load \"phone.features\"");
		assertTrue(out, out.contains("[Error] Unknown meta-model FeatureModel (load it first)"));
		assertFalse(VirtualMachine.instance().hasModel("Phone"));
	}
}
