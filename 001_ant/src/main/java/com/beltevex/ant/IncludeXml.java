package com.beltevex.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ant task that replaces each xi:include element in the source XML with the raw text of the file
 * its href names inside includePartsDir, then writes the result to dest.
 */
public class IncludeXml extends Task
{
	// source
	private String source = null;
	
	// parts which can to include
	private String includePartsDir = null;
		
	// where to store result
	private String dest = null;
	
	// allow overwriting existing dest
	private boolean overwrite = false;
	
	// should we be more verbose
	private boolean verbose = false;

	// Should we add comments about what was included from where into resulting file?
	private boolean addSourceComments = false;
	
	public void setSource( String sourceParameter) {
		source = sourceParameter;
	}
	
	public void setIncludePartsDir( String includePartsDirParameter) {
		includePartsDir = includePartsDirParameter;
	}

	public void setDest( String destParameter) {
		dest = destParameter;
	}

	public void setOverwrite( String overwriteParameter) {
		// Only "true" or "yes", in any case and ignoring surrounding whitespace, enable
		// overwriting; any other value disables it.
		overwrite = ("TRUE".equalsIgnoreCase( overwriteParameter.trim()) ||
				"YES".equalsIgnoreCase( overwriteParameter.trim()));
	}

	public void setOverwrite( boolean overwriteParameter) {
		overwrite = overwriteParameter;
	}

	public void setVerbose( boolean verboseParameter) {
		verbose = verboseParameter;
	}
	
	public void setAddSourceComments( boolean addSourceCommentsParameter) {
		addSourceComments = addSourceCommentsParameter;
	}
	
	public void execute() throws BuildException {
		if( source == null || source.trim().length() == 0)
			throw new BuildException( "Missing source xml file definition");
		
		if( !( new File( source)).exists())
			throw new BuildException( "Source xml file not exists: " + source);
		
		if( !( new File( source)).isFile())
			throw new BuildException( "Source xml file is not a file: " + source);
		
		if( includePartsDir == null || includePartsDir.trim().length() == 0)
			throw new BuildException( "Missing includePartsDir definition");
		
		if( !( new File( includePartsDir)).exists())
			throw new BuildException( "includePartsDir not exists: " + includePartsDir);
		
		if( !( new File( includePartsDir)).isDirectory())
			throw new BuildException( "includePartsDir is not a directory: " + includePartsDir);

		// With no dest, the source file itself becomes the target, which is allowed only when
		// overwrite is set.
		if( dest == null || dest.trim().length() == 0) {
			if( !overwrite)
				throw new BuildException( "Missing dest xml file definition or overwrite setting");
			
			dest = source;
		} else {
			// An existing dest is accepted only with overwrite, and it must then be a regular
			// file.
			if( ( new File( dest)).exists()) {
				if( overwrite) {
					if( !( new File( dest)).isFile())
						throw new BuildException( "Dest xml file is not a file: " + dest);
				} else
					throw new BuildException( "Dest xml file already exists: " + dest);
			}
		}
		
		try {
			// Step 1: parse source xml
			Document	sourceDocument = parseXmlFile( source);
			Node		sourceRootNode = getRootNode( sourceDocument);
			
			if( sourceRootNode.getNodeType() == Node.DOCUMENT_NODE) {
				sourceRootNode = sourceRootNode.getFirstChild();
			}

			// Step 2: parse array of xml nodes to include and modify source xml nodes to them (in source dom model)
			int includedFiles = include( sourceRootNode, includePartsDir);
			
			// Step 3: write sourceDocument into dest xml
			if( ( new File( dest)).exists()) {
				( new File( dest)).delete();
			}
			// The old dest is deleted only after parsing and including finish in memory, so when
			// dest equals source the source is fully read before it is replaced.
			writeDocumentFile( sourceDocument, new File( dest));
			
			if( verbose) {
				System.out.println( "IncludeXml:" + "\n" +
						"Source: " + source + "\n" +
						"Dest: " + dest + "\n" +
						"IncludePartsDir: " + includePartsDir + "\n" +
						"Included files: " + includedFiles + "\n");
			}
		} catch( Exception e) {
			// Any failure becomes a BuildException with the cause attached, so Ant stops the build
			// and reports it.
			throw new BuildException( "Error in IncludeXml task: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Get root node of document
	 * 
	 * @param document
	 * @return
	 */
	private Node getRootNode( Document document) {
		return document.getDocumentElement();
	}
	
	/**
	 * Modifies dom model of source document according including some parts from include parts dir
	 * (if string or file to include not found, throws exception)
	 * @param sourceNode
	 * @return number of included sub files
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
    private int include( Node sourceNode, String includePartsDir) throws Exception {
    	// Resulting value
		int	includedFiles = 0;
		
		// Retrieving source node's childs
		NodeList sourceNodeChilds = sourceNode.getChildNodes();
    	
    	// Looking through all source node's childs to find node with
    	// name "xi:include" with attribute "href"
		for( int i = 0; i < sourceNodeChilds.getLength(); i++) {
			Node sourceNodeChild = sourceNodeChilds.item( i);

			// Matching uses the literal qualified name, so an include element written with a
			// different prefix is not recognised.
			if( "xi:include".equals( sourceNodeChild.getNodeName())) {
				// Found node "xi:include" with attribute "href"
				// value of href attribute is file name relative to includePartsDir
				String fileNameToInclude = getAttributes( sourceNodeChild).get( "href");
				
				// Check file to include name
				if( fileNameToInclude == null || fileNameToInclude.trim().length() == 0)
					throw new Exception( "Empty href parameter for include found");
				
				// href is joined to includePartsDir by plain concatenation, e.g. dir "parts" and
				// href "a/b.xml" give "parts/a/b.xml" on Unix.
				File fileToInclude = new File( includePartsDir + File.separator + fileNameToInclude);
				// Check, if file to include exists
				if( !fileToInclude.exists())
					throw new Exception( "File to include does not exist: " + fileToInclude.getAbsolutePath());
				if( !fileToInclude.isFile())
					throw new Exception( "File to include is not a file: " + fileToInclude.getAbsolutePath());

				// Read text data to include from file
				String				dataToInclude;
				try( FileInputStream inputStream = new FileInputStream( fileToInclude)) {
					ByteArrayOutputStream	dataBytes = new ByteArrayOutputStream();
					byte					buffer[] = new byte[1024];
					int						readBytes;

					while( ( readBytes = inputStream.read( buffer)) >= 0) {
						dataBytes.write( buffer, 0, readBytes);
					}
					
					// The file is always decoded as UTF-8, whatever encoding the source document
					// declares.
					dataToInclude = new String( dataBytes.toByteArray(), StandardCharsets.UTF_8);
				}
				
				// The included content becomes one text node, not parsed nodes, and the leading
				// newline starts it on a new line.
				Node newIncludeNode = sourceNodeChild.getOwnerDocument().createTextNode( "\n" + dataToInclude);

				if( addSourceComments) {
					Node	newCommentNode = sourceNodeChild.getOwnerDocument().createComment( fileNameToInclude);
					// The comment holds the href value and is placed before the include element,
					// so it sits just before the included text.
					sourceNodeChild.getParentNode().insertBefore( newCommentNode, sourceNodeChild);
				}
				
				sourceNodeChild.getParentNode().replaceChild( newIncludeNode, sourceNodeChild);

				includedFiles++;
			}
			
			// Counts add up across all depths, so the total covers nested include elements too.
			includedFiles += include( sourceNodeChild, includePartsDir);
		}
    	
		return includedFiles;
    }
    	
    /**
     * Get attributes map of node specified
     * @param node
     * @return
     */
    private Map<String, String> getAttributes( Node node) {
        // Non-element nodes have no attribute map, and an empty map is returned for them.
        Map<String, String> 	returnMap = new HashMap<String, String>();
        NamedNodeMap 			attributes = node.getAttributes();
        
        if( attributes != null) {
        	for( int i = 0; i < attributes.getLength(); i++) {
        		returnMap.put( attributes.item( i).getNodeName(),
        				attributes.item( i).getNodeValue());
        	}
        
        	return returnMap;
        } else {
        	return returnMap;
        }
    }
        
	/**
	 * Parse text xml format file and build dom model of it
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	private Document parseXmlFile( String filePath) throws Exception {
		boolean validation = false;
		boolean ignoreWhitespace = true;
		boolean ignoreComments = false;
		// Comments stay in the tree, and coalescing turns CDATA into text merged with adjacent
		// text.
		boolean putCDATAIntoText = true;
		boolean createEntityRefs = false;

		DocumentBuilderFactory	dbf = DocumentBuilderFactory.newInstance();
		
		dbf.setValidating( validation);
		dbf.setIgnoringComments( ignoreComments);
		dbf.setIgnoringElementContentWhitespace( ignoreWhitespace);
		dbf.setCoalescing( putCDATAIntoText);
		dbf.setExpandEntityReferences( !createEntityRefs);
		// Do not resolve external entities
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder	db = null;

		try {
			db = dbf.newDocumentBuilder();
			return db.parse( new FileInputStream( new File( filePath)));
		} catch( Exception e) {
			throw e;
		}
	}

	/**
	 * Writes dom model representation of xml data to file which specidies in arguments
	 * @param document
	 * @param destFile
	 * @throws Exception
	 */
	private void writeDocumentFile( Document document, File destFile) throws Exception {
		// The output reuses the encoding from the source XML declaration, which is null when none
		// is declared.
		String	encoding = document.getXmlEncoding();

		try( IndentedXMLStreamWriter writer = new IndentedXMLStreamWriter( new FileOutputStream( destFile), encoding, '\t')) {
			writer.write( document);
		}
	}
}
