package com.beltevex.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that walks the tree under dir, settles one scope per file, deletes files whose scope is
 * a delete scope and fails the build if any file ends with an unlisted or empty scope. The scope
 * comes from an inline marker first, then from scope.txt by file name, then from a scope.txt line
 * without a colon, and finally from the default scope.
 */
public class ExecuteScope extends Task {
	private String workingDirectory = null;
	private List<String> keepScopes = null;
	private List<String> deleteScopes = null;
	private List<String> logScopes = null;
	private String defaultScope = null;
	private List<String> possibleInlineScopeFileExtensions = null;
	
    private int deletedFiles = 0;
    private int createdEmptyFiles = 0;
    private int missingScopes = 0;
    private int unhandledScopes = 0;
    private int defaultScopes = 0;
    
    private boolean logDefaultScopes = false;

	Map <String, Integer> scopeStatistics = new HashMap<>();
	
	private int addedHeaderToFiles = 0;

	/**
	 * Set working directory.
	 *
	 * @param workingDirectory the working directory
	 */
	public void setDir(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Set keep scopes.
	 *
	 * @param keepScopes the keep scopes
	 */
	public void setKeepScopes(String keepScopes) {
		this.keepScopes = splitAndTrimAndLowerStringlist(keepScopes);
	}

	/**
	 * Set delete scopes.
	 *
	 * @param deleteScopes the delete scopes
	 */
	public void setDeleteScopes(String deleteScopes) {
		this.deleteScopes = splitAndTrimAndLowerStringlist(deleteScopes);
	}

	/**
	 * Set scopes to log.
	 *
	 * @param logScopes the scopes to log
	 */
	public void setLogScopes(String logScopes) {
		this.logScopes = splitAndTrimAndLowerStringlist(logScopes);
	}

	/**
	 * Set default scope.
	 *
	 * @param defaultScope the default scope
	 */
	public void setDefaultScope(String defaultScope) {
		// A blank value leaves defaultScope null, so files without a scope stay missing instead of
		// getting a blank scope.
		if (defaultScope != null && !"".equals(defaultScope.trim())) {
			this.defaultScope = defaultScope.trim();
		}
	}

	/**
	 * Set to be true to log default scopes
	 *
	 * @param logDefaultScopes true to log default scopes
	 */
	public void setLogDefaultScopes(String logDefaultScopes) {
		this.logDefaultScopes = interpretAsBoolean(logDefaultScopes);
	}


	/**
	 * Set list of inline-scope file extensions.
	 *
	 * @param possibleInlineScopeFileExtensions list of inline-scope file extensions
	 */
	public void setPossibleInlineScopeFileExtensions(String possibleInlineScopeFileExtensions) {
		this.possibleInlineScopeFileExtensions = splitAndTrimAndLowerStringlist(possibleInlineScopeFileExtensions);
	}

	/**
	 * Main execution
	 */
	@Override
	public void execute() throws BuildException {
		if (workingDirectory == null || workingDirectory.trim().length() == 0) {
			throw new BuildException("Missing 'dir' parameter");
		} else if (!new File(workingDirectory).exists()) {
			throw new BuildException("WorkingDirectory does not exists: " + workingDirectory);
		} else if (!new File(workingDirectory).isDirectory()) {
			throw new BuildException("WorkingDirectory is not a directory: " + workingDirectory);
		} else {
			try {
				workOnDirectory(null, new File(workingDirectory));

				System.out.println("Scope statistic");
				for (Map.Entry <String, Integer> entry : scopeStatistics.entrySet()) {
					String scope = entry.getKey();
					String scopeType = null;
					// This follows the same keep-before-delete order as workOnFile.
					if (keepScopes != null && keepScopes.contains(scope)) {
						scopeType = "keepScope";
					} else if (deleteScopes != null && deleteScopes.contains(scope)) {
						scopeType = "deleteScope";
					}
					System.out.println("\t" + (scope == null ? "<no scope>" : scope) + (scopeType == null ? "" : " (" + scopeType + ")") + ": " + entry.getValue());
				}
				System.out.println();
				System.out.println("Deleted files: " + deletedFiles);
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
				// This runs after deletions, so folders emptied by deleted files are removed too.
				// The walk recurses first, so empty a/b counts as 2. The root itself is never
				// deleted.
				int deletedFolders = deleteEmptySubFolders(new File(workingDirectory));
				if (deletedFolders > 0) {
					System.out.println("Deleted empty sub folders: " + deletedFolders);
				}
				
				// Headers are added after deletion and folder cleanup, so only surviving .java and
				// .sql files below src and sql receive one.
				File copyrightHeaderTextFile = new File(workingDirectory, "copyright.txt");
				if (copyrightHeaderTextFile.exists()) {
					String copyrightHeaderText;
					try (FileInputStream input = new FileInputStream(copyrightHeaderTextFile)) {
						byte[] buffer = new byte[(int) copyrightHeaderTextFile.length()];
						input.read(buffer);
						copyrightHeaderText = new String(buffer, "UTF-8");
					}
					
					addedHeaderToFiles += addHeaderToFilesOfDirectory(copyrightHeaderText, new File(workingDirectory, "src"));
					addedHeaderToFiles += addHeaderToFilesOfDirectory(copyrightHeaderText, new File(workingDirectory, "sql"));
					System.out.println("Added copyright header to files: " + addedHeaderToFiles);
				}
				
				// The build fails only after statistics, cleanup and headers are done, so the tree
				// is fully processed either way.
				if (unhandledScopes > 0) {
					throw new Exception("Unhandled scope files found: " + unhandledScopes);
				}
				if (missingScopes > 0) {
					throw new Exception("Missing scope files found: " + missingScopes);
				}
			} catch (Exception e) {
				throw new BuildException("ExecuteScope error: " + e.getMessage(), e);
			}
		}
	}
	
	private int addHeaderToFilesOfDirectory(String copyrightHeaderText, File directory) throws Exception {
		int changedFiles = 0;
		// A missing src or sql directory is skipped
		if (!directory.isDirectory()) {
			return changedFiles;
		}
		// Iterate over the files list
		for (File file : directory.listFiles()) {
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
	 * Working on a directory recursively respecting scope definitions in the directory
	 */
	private void workOnDirectory(Map<String, String> directoryScopeMapping, File directory) throws Exception {
		// This is a copy, so entries from this directory's scope.txt reach only its subtree and
		// never its siblings or parent. Entries with the same name here replace inherited ones.
		Map<String, String> scopeMapping = new HashMap<>();
		
		if (directoryScopeMapping != null) {
			scopeMapping.putAll(directoryScopeMapping);
		}
		
		File sidecarFile = new File(directory.getAbsolutePath() + "/scope.txt");
		if (sidecarFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(sidecarFile))) {
				String nextLine;
				while ((nextLine = reader.readLine()) != null) {
					// The last colon splits the line, so a file name may itself contain colons. A
					// line without a colon sets the scope for the whole directory under the null
					// key, and a blank line sets it to an empty string.
					int separatorIndex = nextLine.lastIndexOf(":");
					if (separatorIndex >= 0) {
						scopeMapping.put(nextLine.substring(0, separatorIndex).trim(), nextLine.substring(separatorIndex + 1).trim());
					} else {
						scopeMapping.put(null, nextLine.trim());
					}
				}
			}
			// The sidecar is deleted before listFiles below, so it is neither treated as a file
			// nor reported as missing a scope.
			sidecarFile.delete();
		}

		// Iterate over the files list
		for (File file : directory.listFiles()) {
			if (file.isFile()) {
				workOnFile(scopeMapping, file);
			} else {
				workOnDirectory(scopeMapping, file);
			}
		}
	}
	
	/**
	 * Working on a file considering scope definitions in the file
	 */
	private void workOnFile(Map<String, String> scopeMapping, File file) throws Exception {
		String fileName = file.getName();
		String scope = null;
		
		// See if file is a file-type giving inline-scope definitions
		boolean isPossibleInlineScopeFile = false;
		if (possibleInlineScopeFileExtensions != null) {
			for (String possibleExtension : possibleInlineScopeFileExtensions) {
				// The dot is added here and the match ignores case, so "jsp" matches "Page.JSP".
				if (fileName.toLowerCase().endsWith("." + possibleExtension.toLowerCase())) {
					isPossibleInlineScopeFile = true;
					break;
				}
			}
		}
		
		// Get inline-scope from file
		String headContent = null;
		if (isPossibleInlineScopeFile) {
			// An inline marker is found only within the first five lines.
			headContent = readFirstLinesOfFile(file, 5);
			scope = getScope(headContent);
			
			// Remove line with "-*- ... -*-" from file if a scope is found defined
			if (scope != null && !"".equals(scope.trim())) {
				removeScopeLinesFromFile(file);
			}
		}
		
		// Get scope from scope file if not defined inline
		if (scope == null) {
			scope = scopeMapping.get(fileName);
		}
		
		// Apply global scope definition if file has no scope set
		if (scope == null) {
			scope = scopeMapping.get(null);
		}
		
		// Handle default scope
		if (defaultScope != null && (scope == null || "".equals(scope))) {
			scope = defaultScope;
			defaultScopes++;
			if (logDefaultScopes) {
				System.out.println("Default scope '" + scope + "' for file '" + file.getAbsolutePath() + "'");
			}
		}
		
		// The keep, delete and log lists were lowercased in their setters, so sidecar and default
		// scopes must be lowered here to match.
		scope = scope == null ? null : scope.trim().toLowerCase();
		
		// Add the current scope to statistics
		if (!scopeStatistics.containsKey(scope)) {
			scopeStatistics.put(scope, 0);
		}
		scopeStatistics.put(scope, scopeStatistics.get(scope) + 1);
		
		// Deal with scope-handling
		if (keepScopes != null && keepScopes.contains(scope)) {
			// Keep files with a keep-scope
			if (logScopes != null && logScopes.contains(scope)) {
				System.out.println("Log scope '" + scope + "' for file '" + file.getAbsolutePath() + "'");
			}
		} else if (deleteScopes != null && deleteScopes.contains(scope)) {
			// Delete files with a delete-scope
			file.delete();
			deletedFiles++;
			if (logScopes != null && logScopes.contains(scope)) {
				System.out.println("Log scope '" + scope + "' (deleteScope) for file '" + file.getAbsolutePath() + "'");
			}
			// headContent is set only for files with an inline-scope extension, so createEmpty
			// works only for those. It replaces the deleted file with a zero-length one.
			if (headContent != null) {
				Map<String, String> scopeParameters = getScopeParameters(headContent);
				if ("true".equalsIgnoreCase(scopeParameters.get("createEmpty"))) {
					file.createNewFile();
					createdEmptyFiles++;
				}
			}
		} else if (scope != null && !"".equals(scope.trim())) {
			// Keep files with unhandled scope
			unhandledScopes++;
			System.out.println("Unhandled scope '" + scope + "' for file '" + file.getAbsolutePath() + "'");
		} else {
			// Keep files with missing scope
			missingScopes++;
			System.out.println("Missing scope for file '" + file.getAbsolutePath() + "'");
		}
	}
	
	/**
	 * Remove all lines surrounded by "-*-...-*-" signs from file (limited to first 5 lines)
	 */
	private void removeScopeLinesFromFile(File file) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		boolean removedLine = false;
		for (int lineIndex = 0; lineIndex < 5 && lineIndex < lines.size(); lineIndex++) {
			String line = lines.get(lineIndex);
			int markerIndex = line.indexOf("-*-");
			if (markerIndex >= 0) {
				markerIndex = line.indexOf("-*-", markerIndex + 3);
				if (markerIndex >= 0) {
					// Line contains two "-*-" markers, so remove it
					lines.remove(lineIndex);
					// Stepping back re-examines the line that moved into this slot. The limit of
					// five counts positions in the shortened list, so after one removal the
					// original sixth line is also examined.
					lineIndex--;
					removedLine = true;
				}
			}
		}
		
		// The file is rewritten only when a marker line was removed. The rewrite ends every line
		// with "\n", including the last.
		if (removedLine) {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
				for (String line : lines) {
					writer.write(line + "\n");
				}
			}
		}
	}
	
	/**
	 * Insert a given text at a given line into a file
	 */
	private void insertTextInFile(File file, int atLine, String text) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		
		// The whole header is one list element holding its own line breaks, and it becomes the
		// first line written.
		lines.add(atLine, text);
		
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			for (String line : lines) {
				writer.write(line + "\n");
			}
		}
	}
	
	/**
	 * Retrieve the inline-scope definition found in text
	 */
	private String getScope(String text) {
		String scope = null;
		int scopeStart = text.indexOf("-*-");
		if (scopeStart >= 0) {
			int scopeEnd = text.indexOf("-*-", scopeStart + 3);
			if (scopeEnd >= 0) {
				String scopeContent = text.substring(scopeStart + 3, scopeEnd).trim();
				for (String scopeContentItem : scopeContent.split(";")) {
					// Exactly one colon is required, so an item whose value contains a colon is
					// ignored.
					String[] scopeContentItemParts = scopeContentItem.trim().split(":");
					if (scopeContentItemParts.length == 2) {
						String name = scopeContentItemParts[0].trim();
						if ("scope".equalsIgnoreCase(name)) {
							return scopeContentItemParts[1].trim().toLowerCase();
						}
					}
				}
			}
		}
		return scope;
	}
	
	/**
	 * Retrieve all inline-scope parameters found in text
	 */
	private Map<String, String> getScopeParameters(String text) {
		Map<String, String> parameters = new HashMap<>();
		int scopeStart = text.indexOf("-*-");
		if (scopeStart >= 0) {
			int scopeEnd = text.indexOf("-*-", scopeStart + 3);
			if (scopeEnd >= 0) {
				String scopeContent = text.substring(scopeStart + 3, scopeEnd).trim();
				for (String scopeContentItem : scopeContent.split(";")) {
					String[] scopeContentItemParts = scopeContentItem.trim().split(":");
					if (scopeContentItemParts.length == 2) {
						String name = scopeContentItemParts[0].trim();
						String value = scopeContentItemParts[1].trim();
						parameters.put(name, value);
					}
				}
			}
		}
		return parameters;
	}
	
	/**
	 * Return first lines of file
	 *
	 * @param file             the file to read
	 * @param numberOfLines    number of lines to read from the file
	 * 
	 * @return first lines of the file joined by line breaks, up to numberOfLines lines
	 */
	private static String readFirstLinesOfFile(File file, int numberOfLines) throws Exception {
		StringBuilder content = new StringBuilder();
			
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			int linesRead = 0;
			while ((line = reader.readLine()) != null && linesRead < numberOfLines) {
				if (content.length() > 0) {
					content.append("\n");
				}
				content.append(line);
				linesRead++;
			}
		}

		return content.toString();
	}
	
	/**
	 * Split comma, semicolon, vertical-bar or space-separated list in a string into a list
	 * 
	 * @param stringList    contain the list to be split into a list
	 * 
	 * @return the split list of trimmed lower case non-empty items, null if stringList is null
	 */
	private static List<String> splitAndTrimAndLowerStringlist(String stringList) {
		if (stringList == null) {
			return null;
		} else {
			List<String> returnList = new ArrayList<>();
			// For example, "Keep, internal;X|y" gives [keep, internal, x, y]. The empty parts from
			// adjacent separators are dropped.
			for (String part : stringList.split(",|;|\\|| ")) {
				if (part != null && !"".equals(part.trim())) {
					returnList.add(part.trim().toLowerCase());
				}
			}
			return returnList;
		}
	}
	
	/**
	 * Interpret string as boolean
	 */
	public static boolean interpretAsBoolean(String text) {
		// Only these words count as true, and "1" and "+" must match exactly. Null and anything
		// else give false.
		if (text != null && ("true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "allowed".equalsIgnoreCase(text) || "1".equals(text) || "+".equals(text) || "enabled".equalsIgnoreCase(text) || "active".equalsIgnoreCase(text))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Delete all empty sub folders in folder (and all empty sub-sub-folders etc.)
	 * 
	 * @return number of deleted empty folders
	 */
	public static int deleteEmptySubFolders(File folder) {
		int deletedFolders = 0;
		
		// Iterate over the subFiles list to find folders to deal with
		for (File subFile : folder.listFiles()) {
			if (subFile.isDirectory()) {
				deletedFolders += deleteEmptySubFolders(subFile);
				if (subFile.listFiles().length == 0) {
					subFile.delete();
					deletedFolders++;
				}
			}
		}
		
		return deletedFolders;
	}

	
}
