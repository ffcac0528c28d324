/*
 * Runs the MergeXml task once outside a build with fixed absolute paths, printing any build
 * failure's stack trace and printing "Done" in every case.
 */
package com.beltevex.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class MergeXmlTest
{
	public static void main( String []args) {
		try {
			( new File( "/home/user/Downloads/tiles-defs.xml")).delete();
			
			MergeXml	task = new MergeXml();
			
			task.setSource( "/home/user/workspace/emm_trunk/build/templates/template.configuration.emm.xml");
			task.setChange( "/home/user/workspace/emm_trunk/build/properties/localhost.asp.xml");
			task.setDest( "/home/user/Downloads/configuration.emm.xml");
			// Without overwrite, execute throws if the dest file already exists.
			task.setOverwrite( "true");
			task.setVerbose( true);
			task.execute();
		} catch( BuildException e) {
			e.printStackTrace();
		} finally {
			System.out.println( "Done");
		}
	}
}
