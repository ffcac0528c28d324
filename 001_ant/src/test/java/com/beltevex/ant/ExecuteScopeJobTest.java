package com.beltevex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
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
	 * Inline scopes in .jsp files, a scope.txt entry per file and one for a directory, and files
	 * left to the default scope.
	 */
	private void writeTree() throws Exception {
		tree = temporaryFolder.newFolder("tree");
		write("copyright.txt", "Copyright Example");
		write("scope.txt", "copyright.txt: public\n");
		write("src/pkg/A.java", "class A {}\n");
		write("src/pkg/B.java", "class B {}\n");
		write("src/pkg/scope.txt", "B.java: internal\n");
		write("sql/create.sql", "select 1;\n");
		write("web/page.jsp", "<%-- -*- scope: internal; createEmpty: true -*- --%>\n<p>secret</p>\n");
		write("web/index.jsp", "<p>first</p>\n<%-- -*- scope: public -*- --%>\n<p>hello</p>\n");
		write("internal/scope.txt", "internal\n");
		write("internal/notes.txt", "notes\n");
	}

	private void executeScope(String extraAttributes) throws Exception {
		AntBuild.run(temporaryFolder.getRoot(), ExecuteScope.class, "<task dir=\"" + tree + "\" keepScopes=\"public\" deleteScopes=\"internal\""
				+ " possibleInlineScopeFileExtensions=\"jsp\" " + extraAttributes + "/>");
	}

	private Map<String, String> readTree() throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(tree.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				files.put(tree.toPath().relativize(path).toString(), path.toFile().isFile() ? read(tree.toPath().relativize(path).toString()) : "<dir>");
			}
		}
		return files;
	}

	@Test
	public void testAppliesScopesAndCopyrightHeaders() throws Exception {
		writeTree();
		executeScope("defaultScope=\"Public\"");

		String header = "/*\nCopyright Example\n*/\n\n";
		assertEquals(header + "class A {}\n", read("src/pkg/A.java"));
		assertEquals(header + "select 1;\n", read("sql/create.sql"));
		assertFalse(new File(tree, "src/pkg/B.java").exists());
		assertEquals("<p>first</p>\n<p>hello</p>\n", read("web/index.jsp"));
		assertEquals("<%-- This file was left empty intentionally. --%>\n", read("web/page.jsp"));
		assertFalse(new File(tree, "internal").exists());
		assertFalse(new File(tree, "scope.txt").exists());
		assertFalse(new File(tree, "src/pkg/scope.txt").exists());
		assertEquals("Copyright Example", read("copyright.txt"));
	}

	@Test
	public void testCopyrightHeadersWithoutSqlFolder() throws Exception {
		writeTree();
		Files.delete(new File(tree, "sql/create.sql").toPath());
		Files.delete(new File(tree, "sql").toPath());
		executeScope("defaultScope=\"public\"");
		assertEquals("/*\nCopyright Example\n*/\n\nclass A {}\n", read("src/pkg/A.java"));
	}

	@Test
	public void testCheckOnlyChangesNothing() throws Exception {
		writeTree();
		Map<String, String> before = readTree();
		executeScope("defaultScope=\"public\" checkOnly=\"true\"");
		assertEquals(before, readTree());
	}

	@Test
	public void testUnhandledAndMissingScopesFailAfterTheWork() throws Exception {
		writeTree();
		write("other/odd.txt", "odd\n");
		write("other/scope.txt", "odd.txt: strange\n");
		try {
			executeScope("");
			fail("unhandled and missing scopes must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unhandled scope files found: 1"));
		}
		assertFalse(new File(tree, "src/pkg/B.java").exists());
		assertTrue(new File(tree, "other/odd.txt").exists());
		assertEquals("<p>first</p>\n<p>hello</p>\n", read("web/index.jsp"));
	}
}
