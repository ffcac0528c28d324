package com.beltevex.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant calls the setX methods for the matching task attributes (dir, keepScopes, deleteScopes and
 * so on) before it calls execute.
 */
public class ExecuteScope extends Task {

	private String workingDirectory = null;

	/**
	 * Lowercased scope names whose files are left in place; null means the attribute was not
	 * given, so no scope counts as kept.
	 */
	private List<String> keepScopes = null;

	private List<String> deleteScopes = null;

	/**
	 * Scopes whose kept or deleted files get a log line on standard output.
	 */
	private List<String> logScopes = null;

	/**
	 * Trimmed and never blank once set; it is lowercased only later, in workOnFile.
	 */
	private String defaultScope = null;

	// The extension of the file, without "." (for example like "jsp")
	private List<String> possibleInlineScopeFileExtensions = null;

	/**
	 * Also incremented in check-only mode, where it counts the files that would be deleted.
	 */
	private int deletedFiles = 0;

	private int createdEmptyFiles = 0;

	private int missingScopes = 0;

	private int unhandledScopes = 0;

	private int defaultScopes = 0;

	private boolean logDefaultScopes = false;

	/**
	 * When true, no file is deleted, rewritten or created; ".svn" folders and "scope.txt" files
	 * are skipped instead of being classified.
	 */
	private boolean checkOnly = false;

	/**
	 * Number of files per normalized scope; the null key collects files that ended up with no
	 * scope at all.
	 */
	Map<String, Integer> scopeStatistics = new HashMap<String, Integer>();

	public void setDir(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * For example, "openemm, unknown, new" becomes [openemm, unknown, new].
	 */
	public void setKeepScopes(String keepScopes) {
		this.keepScopes = splitAndTrimAndLowerStringlist(keepScopes);
	}

	public void setDeleteScopes(String deleteScopes) {
		this.deleteScopes = splitAndTrimAndLowerStringlist(deleteScopes);
	}

	public void setLogScopes(String logScopes) {
		this.logScopes = splitAndTrimAndLowerStringlist(logScopes);
	}

	/**
	 * A null or blank value leaves any earlier default unchanged instead of clearing it.
	 */
	public void setDefaultScope(String defaultScope) {
		if (defaultScope != null && !"".equals(defaultScope.trim())) {
			this.defaultScope = defaultScope.trim();
		}
	}

	public void setLogDefaultScopes(String logDefaultScopes) {
		this.logDefaultScopes = interpretAsBoolean(logDefaultScopes);
	}

	public void setPossibleInlineScopeFileExtensions(String possibleInlineScopeFileExtensions) {
		this.possibleInlineScopeFileExtensions = splitAndTrimAndLowerStringlist(possibleInlineScopeFileExtensions);
	}
	
	public void setCheckOnly(String checkOnlyString) {
		this.checkOnly = interpretAsBoolean(checkOnlyString);
	}

	@Override
	public void execute() throws BuildException {

		// Checking preconditions. Stopping via "throw new BuildException(...)".
		if (workingDirectory == null || workingDirectory.trim().length() == 0) {
			throw new BuildException("Missing 'dir' parameter");
		}
		if (!new File(workingDirectory).exists()) {
			throw new BuildException("WorkingDirectory does not exists: " + workingDirectory);
		}
		if (!new File(workingDirectory).isDirectory()) {
			throw new BuildException("WorkingDirectory is not a directory: " + workingDirectory);
		}

		// Start working:
		try {

			// Go through the whole directory tree
			workOnDirectory(null, new File(workingDirectory));

			System.out.println("Scope statistic" + (checkOnly ? " (CheckOnly)" : ""));
			// HashMap gives no iteration order, so the order of the statistic lines can vary from
			// run to run.
			for(Map.Entry<String, Integer> scopeStatistic : scopeStatistics.entrySet()) {
				String scope = scopeStatistic.getKey();
				String scopeType = null;
				// Keep is tested before delete, the same precedence workOnFile uses, so a scope
				// listed in both is reported as keepScope.
				if (keepScopes != null && keepScopes.contains(scope)) {
					scopeType = "keepScope";
				} else if (deleteScopes != null && deleteScopes.contains(scope)) {
					scopeType = "deleteScope";
				}
				System.out.println("\t" + (scope == null ? "<no scope>" : scope) + (scopeType == null ? "" : " (" + scopeType + ")") + ": " + scopeStatistic.getValue());
			}
			System.out.println();
			
			// At the end: Reporting:
			if (!checkOnly || deletedFiles > 0) {
				System.out.println("Deleted files: " + deletedFiles);
			}
			if (createdEmptyFiles > 0) {
				System.out.println("Created empty files: " + createdEmptyFiles);
			}
			if (unhandledScopes > 0) {
				System.out.println("Unhandled scope files: " + unhandledScopes);
			}
			if (missingScopes > 0) {
				System.out.println("Missing scope files: " + missingScopes);
			}
			if (defaultScopes > 0) {
				System.out.println("Default scope files found: " + defaultScopes);
			}
			if (!checkOnly) {
				// Pruning runs after the walk because deleted files and removed sidecar files can
				// leave folders empty.
				int deletedFolders = deleteEmptySubFolders(new File(workingDirectory));
				if (deletedFolders > 0) {
					System.out.println("Deleted empty sub folders: " + deletedFolders);
				}
				File copyrightHeaderTextFile = new File(workingDirectory, "copyright.txt");
				if (copyrightHeaderTextFile.exists()) {
					String copyrightHeaderText;
					try (FileInputStream fis = new FileInputStream(copyrightHeaderTextFile)) {
						byte[] data = new byte[(int) copyrightHeaderTextFile.length()];
						fis.read(data);
						// The header text is decoded as UTF-8, the same charset insertTextInFile
						// uses to write the files.
						copyrightHeaderText = new String(data, StandardCharsets.UTF_8);
					}
					// Headers are added only below 'src' and 'sql' under the working directory; a
					// missing one is skipped.
					addedHeaderToFiles += addHeaderToFilesOfDirectory(copyrightHeaderText, new File(workingDirectory, "src"));
					addedHeaderToFiles += addHeaderToFilesOfDirectory(copyrightHeaderText, new File(workingDirectory, "sql"));
					System.out.println("Added copyright header to files: " + addedHeaderToFiles);
				}
			}
			// These failures are raised only after reporting and, outside check-only mode, after
			// all deletions and header insertion, so the tree is already changed when the build
			// fails.
			if (unhandledScopes > 0) {
				throw new Exception("Unhandled scope files found: " + unhandledScopes);
			}
			if (missingScopes > 0) {
				throw new Exception("Missing scope files found: " + missingScopes);
			}

		} catch (Exception e) {
			// The exceptions thrown just above are also caught here and rethrown with the
			// "ExecuteScope error: " prefix.
			throw new BuildException("ExecuteScope error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Accumulates the counts from the 'src' and 'sql' passes.
	 */
	private int addedHeaderToFiles = 0;
	
	/**
	 * Recurses through the folder and returns how many .java and .sql files (matched
	 * case-insensitively) got the header. A path that is not a directory, such as a missing 'src',
	 * yields 0.
	 */
	private int addHeaderToFilesOfDirectory(String copyrightHeaderText, File folder) throws Exception {
		int changedFiles = 0;
		if (!folder.isDirectory()) {
			return changedFiles;
		}
		for(File file : folder.listFiles()) {
			if (file.isFile()) {
				if (file.getName().toLowerCase().endsWith(".java")) {
					insertTextInFile(file, 0, "/*\n" + copyrightHeaderText + "\n*/\n");
					changedFiles++;
				} else if (file.getName().toLowerCase().endsWith(".sql")) {
					insertTextInFile(file, 0, "/*\n" + copyrightHeaderText + "\n*/\n");
					changedFiles++;
				}
			} else {
				changedFiles += addHeaderToFilesOfDirectory(copyrightHeaderText, file);
			}
		}
		return changedFiles;
	}

	/**
	 * The mapping passed in comes from the parent and is copied, so a sidecar's entries reach this
	 * folder and its subfolders but never its siblings.
	 */
	private void workOnDirectory(Map<String, String> directoryScopeMapping, File directory) throws Exception {

		if (checkOnly && ".svn".equals(directory.getName())) {
			return;
		}
		
		Map<String, String> scopeMapping = new HashMap<>();
		if (directoryScopeMapping != null) {
			scopeMapping.putAll(directoryScopeMapping);
		}

		// Read sidecar Scope file
		File sidecarFile = new File(directory.getAbsolutePath() + "/scope.txt");
		if (sidecarFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(sidecarFile, StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					// lastIndexOf lets file names contain colons: "a:b.jsp: emm" maps "a:b.jsp" to
					// "emm". A line without a colon sets the directory-wide fallback under the
					// null key, and a blank line sets that fallback to "".
					int scopePosition = line.lastIndexOf(":");
					if (scopePosition >= 0) {
						scopeMapping.put(line.substring(0, scopePosition).trim(), line.substring(scopePosition + 1).trim());
					} else {
						scopeMapping.put(null, line.trim());
					}
				}
			}
			// The sidecar is deleted before listFiles runs, so outside check-only mode it is never
			// classified as a file itself.
			if (!checkOnly) {
				sidecarFile.delete();
			}
		}

		for (File file : directory.listFiles()) {
			if (file.isFile()) {
				workOnFile(scopeMapping, file);

			} else {
				workOnDirectory(scopeMapping, file);
			}
		}
	}

	/**
	 * Scope precedence is the inline marker, then the sidecar entry for this exact file name, then
	 * the inherited null-key fallback, then defaultScope.
	 */
	private void workOnFile(Map<String, String> scopeMapping, File sourceFile) throws Exception {
		String fileName = sourceFile.getName();
		if (checkOnly && ("scope.txt".equals(fileName))) {
			return;
		}
		// First, check for inline scope definition:
		String scope = null;
		boolean isPossibleInlineScopeFile = false;
		if (possibleInlineScopeFileExtensions != null) {
			for (String possibleInlineScopeFileExtension : possibleInlineScopeFileExtensions) {
				// The test ignores case, so "Index.JSP" matches the extension "jsp".
				if (fileName.toLowerCase().endsWith("." + possibleInlineScopeFileExtension.toLowerCase())) {
					isPossibleInlineScopeFile = true;
					break;
				}
			}
		}

		String headContent = null;
		if (isPossibleInlineScopeFile) {
			// Read the first lines for inline scope definition
			headContent = readFirstLinesOfFile(sourceFile, 5);
			scope = getScope(headContent);

			// Marker lines are stripped only when a non-blank scope was found; headContent is kept
			// for the createEmpty check further down.
			if (scope != null && !"".equals(scope.trim())) {
				if (!checkOnly) {
					// Remove the inline scope lines from the file
					removeScopeLinesFromFile(sourceFile);
				}
			}
		}

		if (scope == null) {
			// The sidecar lookup compares the exact, case-sensitive file name.
			scope = scopeMapping.get(fileName);
		}
		if (scope == null) {
			scope = scopeMapping.get(null);
		}

		if (defaultScope != null) {
			// An empty scope, for example from a sidecar line "name.jsp:", also receives the
			// default.
			if (scope == null || "".equals(scope)) {
				// Default scope:
				scope = defaultScope;
				defaultScopes++;
				if (logDefaultScopes) {
					System.out.println("Default scope '" + scope + "' for file '" + sourceFile.getAbsolutePath() + "'");
				}
			}
		}
		
		// Lowercasing makes the statistics and the list lookups agree with the lowercased keep,
		// delete and log lists.
		scope = scope == null ? null : scope.trim().toLowerCase();
		
		if (!scopeStatistics.containsKey(scope)) {
			scopeStatistics.put(scope, 0);
		}
		scopeStatistics.put(scope, scopeStatistics.get(scope) + 1);
		
		// A scope listed in both keepScopes and deleteScopes is kept.
		if (keepScopes != null && keepScopes.contains(scope)) {
			if (logScopes != null && logScopes.contains(scope)) {
				System.out.println("Log scope '" + scope + "' for file '" + sourceFile.getAbsolutePath() + "'");
			}
		} else if (deleteScopes != null && deleteScopes.contains(scope)) {
			if (!checkOnly) {
				sourceFile.delete();
			}
			deletedFiles++;
			if (logScopes != null && logScopes.contains(scope)) {
				System.out.println("Log scope '" + scope + "' (deleteScope) for file '" + sourceFile.getAbsolutePath() + "'");
			}
			// headContent is non-null only for files with an inline-scope extension, so
			// createEmpty can only come from an inline marker. Its key is case-sensitive, while
			// the "true" value is compared ignoring case.
			if (headContent != null) {
				Map<String, String> scopeParameters = getScopeParameters(headContent);
				if ("true".equalsIgnoreCase(scopeParameters.get("createEmpty")) && !checkOnly) {
					sourceFile.createNewFile();
					
					String emptyContent = "";
					// JSP and JSPF files get a JSP comment so they are not zero bytes; any other
					// file stays empty.
					if (sourceFile.getName().toLowerCase().endsWith(".jspf") || sourceFile.getName().toLowerCase().endsWith(".jsp")) {
						emptyContent = "<%-- This file was left empty intentionally. --%>\n";
					}
					
					try (FileOutputStream fos = new FileOutputStream(sourceFile)) {
						fos.write(emptyContent.getBytes(StandardCharsets.UTF_8));
					}
					createdEmptyFiles++;
				}
			}
		} else {
			// The scope is in neither list; a non-blank scope counts as unhandled and a null or
			// empty one as missing, and both make execute fail.
			if (scope != null && !"".equals(scope.trim())) {
				unhandledScopes++;
				System.out.println("Unhandled scope '" + scope + "' for file '" + sourceFile.getAbsolutePath() + "'");
			} else {
				missingScopes++;
				System.out.println("Missing scope for file '" + sourceFile.getAbsolutePath() + "'");
			}
		}
	}

	/**
	 * Any line holding two "-*-" markers is removed, whatever its content, and the file is
	 * rewritten with "\n" endings only when something was removed.
	 */
	private void removeScopeLinesFromFile(File sourceFile) throws Exception {
		// Read all lines of file
		List<String> contentLines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				contentLines.add(line);
			}
		}

		// Remove those of the first 5 lines that contain a Scope entry enclosed in "-*-"
		boolean changedContent = false;
		for (int i = 0; i < 5 && i < contentLines.size(); i++) {
			String line = contentLines.get(i);
			int beginPosition = line.indexOf("-*-");
			if (beginPosition >= 0) {
				int endPosition = line.indexOf("-*-", beginPosition + 3);
				if (endPosition >= 0) {
					contentLines.remove(i);
					// Stepping i back rechecks the line that moved into the gap, so the window
					// counts only kept lines. If the first two lines carry markers, both go and
					// the next five lines are still checked.
					i--;
					changedContent = true;
				}
			}
		}

		// Write changes to file, if changed
		if (changedContent) {
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(sourceFile, StandardCharsets.UTF_8))) {
				for (String line : contentLines) {
					bw.write(line + "\n");
				}
			}
		}
	}

	/**
	 * line must be between 0 and the current line count or List.add throws; 0 also works on an
	 * empty file. The file is rewritten with "\n" after every element.
	 */
	private void insertTextInFile(File sourceFile, int line, String text) throws Exception {
		// Read all lines of file
		List<String> contentLines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8))) {
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				contentLines.add(inputLine);
			}
		}

		// Insert text
		contentLines.add(line, text);

		// Write changes to file
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(sourceFile, StandardCharsets.UTF_8))) {
			for (String outputLine : contentLines) {
				bw.write(outputLine + "\n");
			}
		}
	}

	/**
	 * Only the first marker pair is used, and it may span lines because headContent joins them
	 * with "\n". "-*- scope: EMM; createEmpty: true -*-" yields "emm". An item with a second colon
	 * splits into three parts and is ignored.
	 */
	private String getScope(String headContent) {
		String scope = null;
		// Check for inline scope definition (starting with "-*-")
		int beginScopePosition = headContent.indexOf("-*-");
		if (beginScopePosition >= 0) {
			int endScopePosition = headContent.indexOf("-*-", beginScopePosition + 3);
			if (endScopePosition >= 0) {
				String scopeContent = headContent.substring(beginScopePosition + 3, endScopePosition).trim();
				for (String scopeContentItem : scopeContent.split(";")) {
					String[] scopeContentItemParts = scopeContentItem.trim().split(":");
					if (scopeContentItemParts.length == 2) {
						String name = scopeContentItemParts[0].trim();
						if ("scope".equalsIgnoreCase(name)) {
							scope = scopeContentItemParts[1].trim().toLowerCase();
							break;
						}
					}
				}
			}
		}
		return scope;
	}

	/**
	 * Uses the same parsing as getScope but keeps every name:value item, names unchanged and the
	 * later duplicate winning. The example above gives {scope=EMM, createEmpty=true}.
	 */
	private Map<String, String> getScopeParameters(String headContent) {
		Map<String, String> scopeParameters = new HashMap<>();
		// Check for inline scope definition (starting with "-*-")
		int beginScopePosition = headContent.indexOf("-*-");
		if (beginScopePosition >= 0) {
			int endScopePosition = headContent.indexOf("-*-", beginScopePosition + 3);
			if (endScopePosition >= 0) {
				String scopeContent = headContent.substring(beginScopePosition + 3, endScopePosition).trim();
				for (String scopeContentItem : scopeContent.split(";")) {
					String[] scopeContentItemParts = scopeContentItem.trim().split(":");
					if (scopeContentItemParts.length == 2) {
						String name = scopeContentItemParts[0].trim();
						String value = scopeContentItemParts[1].trim();
						scopeParameters.put(name, value);
					}
				}
			}
		}
		return scopeParameters;
	}

	/**
	 * Lines are joined with "\n" and no trailing newline; an empty file gives "".
	 */
	private static String readFirstLinesOfFile(File sourceFile, int maximumNumberOfLines) throws Exception {
		StringBuilder headContent = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8))) {
			String line;
			int count = 0;
			while ((line = br.readLine()) != null && count < maximumNumberOfLines) {
				if (headContent.length() > 0) {
					headContent.append("\n");
				}
				headContent.append(line);
				count++;
			}
		}
		return headContent.toString();
	}

	/**
	 * Returning null for null input keeps "not configured" distinct from an empty list. The regex
	 * splits on comma, semicolon, pipe or space, so ", " produces an empty token, which is
	 * dropped.
	 */
	private static List<String> splitAndTrimAndLowerStringlist(String stringList) {
		if (stringList == null) {
			return null;
		}
		List<String> returnList = new ArrayList<String>();
		for (String part : stringList.split(",|;|\\|| ")) {
			if (part != null && !"".equals(part.trim())) {
				returnList.add(part.trim().toLowerCase());
			}
		}
		return returnList;
	}

	/**
	 * Any other value, including null, is false; "1" and "+" must match exactly.
	 */
	public static boolean interpretAsBoolean(String value) {
		if (value != null) {
			if (
					"true".equalsIgnoreCase(value)
					|| "yes".equalsIgnoreCase(value)
					|| "on".equalsIgnoreCase(value)
					|| "allowed".equalsIgnoreCase(value)
					|| "1".equals(value)
					|| "+".equals(value)
					|| "enabled".equalsIgnoreCase(value)
					|| "active".equalsIgnoreCase(value)
					) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches and deletes all empty sub folders of a directory.
	 *
	 */
	public static int deleteEmptySubFolders(File folder) {
		int deletedFolders = 0;
		for (File subFile : folder.listFiles()) {
			if (subFile.isDirectory()) {
				deletedFolders += deleteEmptySubFolders(subFile);
				// Children are pruned first, so a folder that held only empty folders is empty by
				// now and goes in the same pass; the starting folder itself is never deleted.
				if (subFile.listFiles().length == 0) {
					subFile.delete();
					deletedFolders++;
				}
			}
		}
		return deletedFolders;
	}
}
