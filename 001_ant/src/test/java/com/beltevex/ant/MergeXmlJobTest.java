package com.beltevex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeXmlJobTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File file = new File(temporaryFolder.getRoot(), name);
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		return file;
	}

	private void mergeXml(File dest) throws Exception {
		File source = write("source.xml", "<?xml version=\"1.0\"?>\n<properties>\n  <entry key=\"a\">old</entry>\n  <entry key=\"b\">kept</entry>\n"
				+ "  <group name=\"g\">\n    <entry key=\"c\">old c</entry>\n  </group>\n</properties>\n");
		File change = write("change.xml", "<properties>\n  <entry key=\"a\">new &amp; better</entry>\n"
				+ "  <group name=\"g\">\n    <entry key=\"c\">new c</entry>\n    <entry key=\"d\" type=\"int\">4</entry>\n  </group>\n</properties>\n");
		AntBuild.run(temporaryFolder.getRoot(), MergeXml.class, "<task source=\"" + source + "\" change=\"" + change + "\" dest=\"" + dest + "\"/>");
	}

	@Test
	public void testMergesChangeIntoSource() throws Exception {
		File dest = new File(temporaryFolder.getRoot(), "dest.xml");
		mergeXml(dest);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n\t<entry key=\"a\">new &amp; better</entry>\n\t<entry key=\"b\">kept</entry>\n"
				+ "\t<group name=\"g\">\n\t\t<entry key=\"c\">new c</entry>\n\t\t<entry key=\"d\" type=\"int\">4</entry>\n\t</group>\n</properties>\n",
				Files.readString(dest.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void testRefusesExistingDestWithoutOverwrite() throws Exception {
		File dest = write("dest.xml", "<old/>");
		try {
			mergeXml(dest);
			fail("an existing dest without overwrite must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Dest xml file already exists"));
		}
		assertEquals("<old/>", Files.readString(dest.toPath(), StandardCharsets.UTF_8));
	}
}
