package com.beltevex.ant;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM document through an XMLStreamWriter, each element on its own line and indented by
 * one indent character per depth. An element holding only text stays on one line.
 */
public class IndentedXMLStreamWriter implements AutoCloseable {

	private final OutputStream outputStream;

	private final String encoding;

	private final char indentCharacter;

	private final XMLStreamWriter writer;

	/**
	 * A null encoding, as from a source without an encoding declaration, writes UTF-8.
	 */
	public IndentedXMLStreamWriter(OutputStream outputStream, String encoding, char indentCharacter) throws XMLStreamException {
		this.outputStream = outputStream;
		this.encoding = encoding == null ? "UTF-8" : encoding;
		this.indentCharacter = indentCharacter;
		writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, this.encoding);
	}

	public void write(Document document) throws XMLStreamException {
		writer.writeStartDocument(encoding, "1.0");
		for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
			writeNode(child, 0);
		}
		writer.writeCharacters("\n");
		writer.writeEndDocument();
		writer.flush();
	}

	private void writeNode(Node node, int depth) throws XMLStreamException {
		if (isText(node)) {
			// Text beside child elements is written where it stands, without indentation.
			writeText(node);
			return;
		}
		writeIndentation(depth);
		if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
			writer.writeDTD(getDocumentTypeDeclaration((DocumentType) node));
		} else if (node.getNodeType() == Node.COMMENT_NODE) {
			writer.writeComment(node.getNodeValue());
		} else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			writer.writeProcessingInstruction(node.getNodeName(), node.getNodeValue());
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			writeElement(node, depth);
		}
	}

	private void writeElement(Node element, int depth) throws XMLStreamException {
		if (!element.hasChildNodes()) {
			writer.writeEmptyElement(element.getNodeName());
			writeAttributes(element);
			return;
		}
		writer.writeStartElement(element.getNodeName());
		writeAttributes(element);
		if (holdsOnlyText(element)) {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				writeText(child);
			}
		} else {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Whitespace-only text is the source's old layout and gives way to the indentation.
				if (!isText(child) || child.getNodeValue() == null || child.getNodeValue().trim().length() > 0) {
					writeNode(child, depth + 1);
				}
			}
			writeIndentation(depth);
		}
		writer.writeEndElement();
	}

	private void writeAttributes(Node element) throws XMLStreamException {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			writer.writeAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}

	private void writeText(Node text) throws XMLStreamException {
		// MergeXml appends a null text value for an empty change element, which writes nothing.
		if (text.getNodeValue() != null) {
			writer.writeCharacters(text.getNodeValue());
		}
	}

	private void writeIndentation(int depth) throws XMLStreamException {
		StringBuilder indentation = new StringBuilder("\n");
		for (int i = 0; i < depth; i++) {
			indentation.append(indentCharacter);
		}
		writer.writeCharacters(indentation.toString());
	}

	private static boolean isText(Node node) {
		return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
	}

	private static boolean holdsOnlyText(Node element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!isText(child)) {
				return false;
			}
		}
		return true;
	}

	private static String getDocumentTypeDeclaration(DocumentType documentType) {
		StringBuilder declaration = new StringBuilder("<!DOCTYPE ").append(documentType.getName());
		if (documentType.getPublicId() != null) {
			declaration.append(" PUBLIC \"").append(documentType.getPublicId()).append("\" \"").append(documentType.getSystemId()).append("\"");
		} else if (documentType.getSystemId() != null) {
			declaration.append(" SYSTEM \"").append(documentType.getSystemId()).append("\"");
		}
		if (documentType.getInternalSubset() != null) {
			declaration.append(" [").append(documentType.getInternalSubset()).append("]");
		}
		return declaration.append(">").toString();
	}

	/**
	 * Closes the stream that was handed in too.
	 */
	@Override
	public void close() throws Exception {
		writer.close();
		outputStream.close();
	}
}
