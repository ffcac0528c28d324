package com.beltevex.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges the nodes of a change XML file into a source XML file and writes the result to dest
 */
public class MergeXml extends Task
{
	// source
	private String source = null;
	
	// we should change
	private String change = null;
		
	// where to store result
	private String dest = null;
	
	// allow overwriting existing dest
	private boolean overwrite = false;
	
	// should we be more verbose
	private boolean verbose = false;
	
	public void setSource( String sourceParameter) {
		source = sourceParameter;
	}
	
	public void setChange( String changeParameter) {
		change = changeParameter;
	}

	public void setDest( String destParameter) {
		dest = destParameter;
	}

	public void setOverwrite( String overwriteParameter) {
		overwrite = ("TRUE".equalsIgnoreCase( overwriteParameter.trim()) ||
				"YES".equalsIgnoreCase( overwriteParameter.trim()));
	}

	public void setOverwrite( boolean overwriteParameter) {
		overwrite = overwriteParameter;
	}

	public void setVerbose( boolean verboseParameter) {
		verbose = verboseParameter;
	}
	
	/**
	 * The order is fixed: check settings, parse source and change, merge into the source tree,
	 * then write that tree to dest.
	 */
	public void execute() throws BuildException {
		if( source == null || source.trim().length() == 0)
			throw new BuildException( "Missing source xml file definition");
		
		if( !( new File( source)).exists())
			throw new BuildException( "Source xml file not exists: " + source);

		if( change == null || change.trim().length() == 0)
			throw new BuildException( "Missing change xml file definition");
		
		if( !( new File( change)).exists())
			throw new BuildException( "Change xml file not exists: " + change);
		
		if( dest == null || dest.trim().length() == 0)
			throw new BuildException( "Missing dest xml file definition");

		// Unlike IncludeXml, dest is always required here; an existing dest is replaced only when
		// overwrite is set.
		if( ( new File( dest)).exists() && !overwrite)
			throw new BuildException( "Dest xml file already exists: " + dest);
		
		try {
			// Step 1: parse source xml
			Document	sourceDocument = parseXmlFile( source);
			Node		sourceRootNode = getRootNode( sourceDocument);
			
			if( sourceRootNode.getNodeType() == Node.DOCUMENT_NODE) {
				sourceRootNode = sourceRootNode.getFirstChild();
			}
			
			// Step 2: parse change xml
			Document	changeDocument = parseXmlFile( change);
			Node		changeRootNode = getRootNode( changeDocument);
			
			if( changeRootNode.getNodeType() == Node.DOCUMENT_NODE) {
				changeRootNode = changeRootNode.getFirstChild();
			}

			// Step 3: merge sourceRootNode with changeRootNode recursively (in source dom model)
			int [] result = merge( sourceRootNode, changeRootNode);
			
			// Step 4: write sourceDocument into dest xml
			if( ( new File( dest)).exists()) {
				( new File( dest)).delete();
			}
			// Dest is deleted only after both files are parsed and merged, so a failed parse or
			// merge leaves it unchanged.
			writeDocumentFile( sourceDocument, new File( dest));
			
			if( verbose) {
				// These counts come from the top-level merge call only.
				System.out.println( "MergeXml:" + "\n" +
						"Source: " + source + "\n" +
						"Change: " + change + "\n" +
						"Inserted nodes: " + result[0] + "\n" +
						"Merged nodes: " + result[1] + "\n");
			}
		} catch( Exception e) {
			throw new BuildException( "Error in MergeXml task: " + e.getMessage(), e);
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
     * Merges sourceNode's child nodes with changeNode's child nodes
     * 
     * @param sourceNode - source node in model with which we want to merge child nodes from changeNode
     * @param changeNode - used for getting child nodes which will be merged into sourceNode
     * @throws Exception 
     */
    private int[] merge( Node sourceNode, Node changeNode) throws Exception {
    	// Resulting values
    	int		insertedNodes = 0;
    	int		mergedNodes = 0;
        // Merging all chiled nodes from changeRootNode with similar nodes in sourceRootNode's child
        // nodes or inserting if no similar nodes found into sourceRootNode as new childs
        //
        NodeList changeNodeChilds = changeNode.getChildNodes();
        
        // Returns {inserted, merged}. Change children are handled in document order; text and
        // comment children are skipped, and every other node type is merged or inserted.
        for( int i = 0; i < changeNodeChilds.getLength(); i++) {
            Node changeNodeChild = changeNodeChilds.item( i);

        	// Skip text nodes and comment nodes
            if( changeNodeChild.getNodeType() == Node.TEXT_NODE || changeNodeChild.getNodeType() == Node.COMMENT_NODE)
            	continue;
            
        	// Trying to get unique child with the same name and attribute values (by pairs name=value)
        	// TODO: think about only one attribute constraint !!!!
        	String 				changeNodeChildName = changeNodeChild.getNodeName();
        	// A match needs the same name and exactly the same attribute map, e.g. <entry key="a">
        	// matches <entry key="a"> but neither <entry key="b"> nor <entry key="a" x="1">.
        	Map<String, String>	changeNodeChildAttributes = getAttributes( changeNodeChild);
        	
        	// According TODO node could be only one with the same name and attributes in specific parent node
        	Node child = getUniqueChildByNameAndAttributes( sourceNode, changeNodeChildName, changeNodeChildAttributes);
        	
            // A merge happens only when the match is unique in both source and change; otherwise a
            // deep copy is appended, so repeated change elements are all appended.
            if( child != null && getUniqueChildByNameAndAttributes( changeNode, changeNodeChildName, changeNodeChildAttributes) != null) {
        		// Merging node sourceNodeChild with node changeNodeChild
        		
        		// A matching processing instruction has no attributes or children; its data is replaced
        		if( changeNodeChild.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
        			child.setNodeValue( changeNodeChild.getNodeValue());
        			mergedNodes++;
        			continue;
        		}
        		
        		// Copying all attributes from changeNodeChild to node child
        		NamedNodeMap attributes = changeNodeChild.getAttributes();
        		
        		for( int attributeIndex = 0; attributeIndex < attributes.getLength(); attributeIndex++) {
        			Node attribute = attributes.item( attributeIndex);
                
        			( ( Element) child).setAttribute( attribute.getNodeName(), attribute.getNodeValue());
        		}
        		
        		// Check if merging child is simple node which contains only text nodes
        		if( isSimpleTextValueNode( changeNodeChild)) {
        			// Replacing node value in source document with node value in change document
        			
        			// Removing all child text nodes from node child (including empty nodes)
        			removeAllTextNodes( child);
        			
        			// adding new text node to child with new value from changeNodeChild
        			String changeNodeChildTextValue = getTextValue( changeNodeChild);
        			// Only the first text node of the change element is copied; with coalescing
        			// that is its whole text when it has only text children.
        			child.appendChild( child.getOwnerDocument().createTextNode( changeNodeChildTextValue));

        			// Counts only text value replacements, not recursive merges.
        			mergedNodes++;
        		} else {
        			// recursive merging 
        			merge( child, changeNodeChild);
        		}
        	} else {
        		// Inserting in sourceNode new child
        		Node newChild = sourceNode.getOwnerDocument().importNode( changeNodeChild, true);
            
        		// importNode makes a deep copy owned by the source document, which DOM requires
        		// before appending; the copy goes after all existing children.
        		sourceNode.appendChild( newChild);

        		insertedNodes++;
        	}
        }
        
        return new int[] { insertedNodes, mergedNodes };
    }
    
    /**
     * Get attributes map of node specified
     * @param node
     * @return
     */
    private Map<String, String> getAttributes( Node node) {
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
     * Get String value node field by first found text node
     * @param node
     * @return
     */
    private String getTextValue( Node node) {
        // Returns null when the node has no text child.
        NodeList childNodes = node.getChildNodes();
        
        for( int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item( i);

            if( child.getNodeType() == Node.TEXT_NODE) {
            	return child.getNodeValue();
            }
        }
        
        return null;
    }

    /**
     * Get child node by name and attributes with name=value pairs from given node
     * @param node
     * @param childNodeName
     * @param childNodeAttributes
     * @return found child node instance or null, if found node child is not unique by childNodeName and childNodeAttributes or not found
     */
    private Node getUniqueChildByNameAndAttributes( Node node, String childNodeName, Map<String, String> childNodeAttributes) {
        // Returns null both when no child matches and when more than one child matches.
        NodeList childNodes = node.getChildNodes();
        Node resultChildNode = null;
        
        for( int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item( i);
            Map<String,String> currentChildNodeAttributes = getAttributes( childNode);
            
            // Map equality ignores attribute order.
            if( childNode.getNodeName().equals( childNodeName) && currentChildNodeAttributes.equals( childNodeAttributes)) {
                if( resultChildNode != null) {
                	// Child node with specified name and attributes is not unique, so no reason to
                	// operate with found child node
                	resultChildNode = null;
                	// A second match already rules out uniqueness, so the scan stops here.
                	break;
                } else {
                	resultChildNode = childNode;
                }
            }
        }
        
        return resultChildNode;
    }
    
    /**
     * Check if given node instance is simple node. If it is the last xml tag which
     * contains only text node(s) or no childs at all it would be simple
     * @param node
     * @return
     * @throws Exception
     */
    private boolean isSimpleTextValueNode( Node node) throws Exception {
    	// Simple means no children or only text children; an empty element such as <a/> counts as
    	// simple, while any element or comment child makes a node complex.
    	if( node == null)
    		throw new Exception( "Invalid null node");
    	
    	NodeList nodeList = node.getChildNodes();
    	
    	if( nodeList == null || nodeList.getLength() == 0) {
    		// No chilrds - so it is simple
    		return true;
    	} else {
    		NodeList childNodes = node.getChildNodes();
    		
    		for( int i = 0; i < childNodes.getLength(); i++) {
    			Node childNode = childNodes.item( i);
    			
    			if( childNode.getNodeType() != Node.TEXT_NODE) {
    				return false;
    			}
    		}
    		
    		return true;
    	}
    }
    
    /**
     * Removing all text nodes from dom model
     * @param node
     */
    public void removeAllTextNodes( Node node){
        // Only direct text children are targeted; element children and the text inside them stay
        // in place.
        if( node.hasChildNodes()){
            NodeList childNodes = node.getChildNodes();
            
            for( int i = 0; i < childNodes.getLength(); i++){
                Node childNode = childNodes.item( i);
                if( childNode.getNodeType() == Node.TEXT_NODE){
                    node.removeChild( childNode);
                }
            }
        }
    }
    
	/**
	 * Parse text xml format file and build dom model of it
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	private Document parseXmlFile( String filePath) throws Exception {
		// Comments are kept in the parsed tree, and CDATA arrives as plain text because of
		// coalescing.
		boolean validation = false;
		boolean ignoreWhitespace = true;
		boolean ignoreComments = false;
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
			try( FileInputStream input = new FileInputStream( new File( filePath))) {
				return db.parse( input);
			}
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
		// The output reuses the encoding declared by the source document, which is null when none
		// is declared.
		String	encoding = document.getXmlEncoding();

		try( IndentedXMLStreamWriter writer = new IndentedXMLStreamWriter( new FileOutputStream( destFile), encoding, '\t')) {
			writer.write( document);
		}
	}
}
