/*
 * Parses XML from a file, a string or a stream into a DOM once, when the object is built, and then
 * answers XPath queries against that document. Each constructor stores the source stream and then
 * calls initObjects, which has to run before read can return anything.
 */
package com.telvetro.openoz.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XPathReader {


	private Document xmlDocument;

	private XPath xPath;
	
	private InputStream is;
	public XPathReader(File xmlFile)throws IOException{
		is = new FileInputStream(xmlFile);
		initObjects();
	}
	
	/**
	 * The string is turned into bytes with the platform's default charset before parsing.
	 */
	public XPathReader(String xmlString)throws IOException {
		is = new ByteArrayInputStream(xmlString.getBytes());
		initObjects();
	 }
	
	public XPathReader(InputStream is)throws IOException {
		this.is = is;
		initObjects();
	}

	private void initObjects() throws IOException { 
		 try {
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 try {
				 // Do not resolve external entities
				 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 } catch (ParserConfigurationException e) {
				 // Parser does not support these features; keep its defaults
			 }
			 xmlDocument = factory.newDocumentBuilder().parse(is);
				xPath = XPathFactory.newInstance().newXPath();
		 } catch (IOException e) {
			// I/O errors pass through unchanged, while any other failure, such as malformed XML or
			// parser setup, is wrapped into an IOException that carries only its message.
			throw e; 
		 }catch (Throwable e){
			 throw new IOException(e.getMessage());
		 }
		 
	}

	/**
	 * Compiles expr on every call and evaluates it with the given result type; for example,
	 * XPathConstants.NODESET yields a NodeList. A bad expression returns null after printing the
	 * stack trace.
	 */
	public Object read(String expr, QName returnType){ 
		if(xPath == null || xmlDocument == null) return null;
		XPathExpression xPathExpression= null; 
		try {
			xPathExpression = xPath.compile(expr);
			return xPathExpression.evaluate(xmlDocument, returnType);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

}
