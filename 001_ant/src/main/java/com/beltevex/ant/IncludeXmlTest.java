/*
 * Runs the IncludeXml task once outside a build with fixed absolute paths, printing any build
 * failure's stack trace and printing "Done" in every case.
 */
package com.beltevex.ant;

import org.apache.tools.ant.BuildException;

public class IncludeXmlTest {

	public static void main( String []args) {
		try {
			IncludeXml	task = new IncludeXml();
			
			task.setSource( "/home/user/webapps/ROOT/WEB-INF/classes/emm.license.xml");
			task.setIncludePartsDir( "/media/ssd/workspace/licences_trunk/featurePackageDefinitions");
			task.setDest( "/home/user/webapps/ROOT/WEB-INF/classes/emm.license_included.xml");
			// The string overload accepts "true" or "yes" in any case, so an existing dest file is
			// replaced instead of rejected.
			task.setOverwrite( "true");
			task.setVerbose( true);
			task.setAddSourceComments( true);
			task.execute();
		} catch( BuildException e) {
			e.printStackTrace();
		} finally {
			System.out.println( "Done");
		}
	}
}
