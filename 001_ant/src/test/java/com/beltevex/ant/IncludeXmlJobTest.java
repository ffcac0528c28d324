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

public class IncludeXmlJobTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File write(String path, String content) throws Exception {
		File file = new File(temporaryFolder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		return file;
	}

	private void includeXml(File source, File dest, String extraAttributes) throws Exception {
		AntBuild.run(temporaryFolder.getRoot(), IncludeXml.class, "<task source=\"" + source + "\" includePartsDir=\""
				+ new File(temporaryFolder.getRoot(), "parts") + "\" dest=\"" + dest + "\" " + extraAttributes + "/>");
	}

	@Test
	public void testIncludesPartsWithSourceComments() throws Exception {
		File source = write("source.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns:xi=\"http://www.w3.org/2001/XInclude\">\n"
				+ "    <name>a &amp; b</name>\n    <features>\n        <xi:include href=\"one.txt\"/>\n    </features>\n"
				+ "    <xi:include href=\"sub/two.txt\"/>\n</config>\n");
		write("parts/one.txt", "first part");
		write("parts/sub/two.txt", "second part");
		File dest = new File(temporaryFolder.getRoot(), "dest.xml");
		includeXml(source, dest, "addSourceComments=\"true\"");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns:xi=\"http://www.w3.org/2001/XInclude\">\n"
				+ "\t<name>a &amp; b</name>\n\t<features>\n\t\t<!--one.txt-->\nfirst part\n\t</features>\n"
				+ "\t<!--sub/two.txt-->\nsecond part\n</config>\n", Files.readString(dest.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void testRefusesMissingPartAndExistingDest() throws Exception {
		File source = write("source.xml", "<config><xi:include href=\"missing.txt\"/></config>");
		new File(temporaryFolder.getRoot(), "parts").mkdir();
		try {
			includeXml(source, new File(temporaryFolder.getRoot(), "dest.xml"), "");
			fail("a missing part must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("File to include does not exist"));
		}
		File dest = write("existing.xml", "<old/>");
		try {
			includeXml(source, dest, "");
			fail("an existing dest without overwrite must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Dest xml file already exists"));
		}
		assertEquals("<old/>", Files.readString(dest.toPath(), StandardCharsets.UTF_8));
	}
}
