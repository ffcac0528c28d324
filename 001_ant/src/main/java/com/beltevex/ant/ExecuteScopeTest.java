/*
 * Runs the task once from main on a fixed directory with keep and delete lists, printing any
 * BuildException's stack trace and then "Done".
 */
package com.beltevex.ant;

import org.apache.tools.ant.BuildException;

public class ExecuteScopeTest {
	
	public static void main(String[] args) {
		try {
			ExecuteScope executeScope = new ExecuteScope();
			
			executeScope.setDir("/tmp/openemm");
			executeScope.setKeepScopes("openemm, unknown, new");
			executeScope.setDeleteScopes("emm");
			executeScope.setLogDefaultScopes("true");
			
			executeScope.execute();
		} catch (BuildException e) {
			e.printStackTrace();
		} finally {
			System.out.println("Done");
		}
	}
}
