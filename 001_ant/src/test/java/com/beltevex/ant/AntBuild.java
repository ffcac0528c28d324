package com.beltevex.ant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs one task the way a build file does: declared by taskdef, its attributes set in the file.
 */
final class AntBuild {

	static void run(File folder, Class<?> taskClass, String taskElement) throws Exception {
		File buildFile = new File(folder, "build.xml");
		Files.writeString(buildFile.toPath(), "<project default=\"run\">\n"
				+ "\t<taskdef name=\"task\" classname=\"" + taskClass.getName() + "\"/>\n"
				+ "\t<target name=\"run\">" + taskElement + "</target>\n"
				+ "</project>\n", StandardCharsets.UTF_8);
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget("run");
	}
}
