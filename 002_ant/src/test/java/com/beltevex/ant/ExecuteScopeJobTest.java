package com.beltevex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteScopeJobTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File tree;

	private void write(String path, String content) throws Exception {
		File file = new File(tree, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(tree, path).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the task from a build file that declares it by taskdef.
	 */
	private void executeScope() throws Exception {
		File buildFile = temporaryFolder.newFile("build.xml");
		Files.writeString(buildFile.toPath(), "<project default=\"run\"><taskdef name=\"executescope\" classname=\"" + ExecuteScope.class.getName() + "\"/>"
				+ "<target name=\"run\"><executescope dir=\"" + tree + "\" keepScopes=\"public\" deleteScopes=\"internal\""
				+ " defaultScope=\"public\" possibleInlineScopeFileExtensions=\"jsp\"/></target></project>", StandardCharsets.UTF_8);
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget("run");
	}

	@Test
	public void testAppliesScopes() throws Exception {
		tree = temporaryFolder.newFolder("tree");
		write("copyright.txt", "Copyright Example");
		write("src/A.java", "class A {}\n");
		write("src/B.java", "class B {}\n");
		write("src/scope.txt", "B.java: internal\n");
		write("sql/create.sql", "select 1;\n");
		write("web/page.jsp", "-*- scope: internal; createEmpty: true -*-\n<p>secret</p>\n");
		write("web/index.jsp", "-*- scope: public -*-\n<p>hello</p>\n");
		write("internal/scope.txt", "internal\n");
		write("internal/notes.txt", "notes\n");
		executeScope();

		assertEquals("/*\nCopyright Example\n*/\n\nclass A {}\n", read("src/A.java"));
		assertEquals("/*\nCopyright Example\n*/\n\nselect 1;\n", read("sql/create.sql"));
		assertFalse(new File(tree, "src/B.java").exists());
		assertFalse(new File(tree, "src/scope.txt").exists());
		assertEquals("<p>hello</p>\n", read("web/index.jsp"));
		assertEquals("", read("web/page.jsp"));
		assertFalse(new File(tree, "internal").exists());
	}

	@Test
	public void testCopyrightHeaderWithoutSqlDirectory() throws Exception {
		tree = temporaryFolder.newFolder("tree");
		write("copyright.txt", "Copyright Example");
		write("src/A.java", "class A {}\n");
		executeScope();
		assertEquals("/*\nCopyright Example\n*/\n\nclass A {}\n", read("src/A.java"));
	}

	@Test
	public void testUnhandledScopeFailsTheBuild() throws Exception {
		tree = temporaryFolder.newFolder("tree");
		write("odd.txt", "odd\n");
		write("scope.txt", "odd.txt: strange\n");
		try {
			executeScope();
			fail("an unhandled scope must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unhandled scope files found: 1"));
		}
		assertTrue(new File(tree, "odd.txt").exists());
	}
}
