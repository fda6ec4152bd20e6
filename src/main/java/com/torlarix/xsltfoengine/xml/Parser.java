package com.torlarix.xsltfoengine.xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * A namespace aware DOM parser over JAXP. A failed parse returns null, and its messages are then
 * read from getErrorLog().
 */
public class Parser implements ErrorHandler
{
    /** The path that relative references in the documents resolve against */
    protected String _documentPath = null;

    /** The warnings and errors of the latest parse */
    protected StringBuffer _errorLog = new StringBuffer();

    /**
     * Sets the path that relative references (DTD, external entities) resolve against. It stays
     * until set again.
     * @param documentPath the path to the document
     */
    public void setDocumentPath(String documentPath)
    {
        _documentPath = documentPath;
    }

    /**
     * Parses an XML file. Relative references resolve against the file itself.
     * @param filePath the path to the file
     * @return the Document, or null if the parse fails
     */
    public Document parseFile(String filePath)
    {
        return parse(new InputSource(toURL(filePath)));
    }

    /**
     * Parses XML held in a String.
     * @param xml the XML document
     * @return the Document, or null if the parse fails
     */
    public Document parseString(String xml)
    {
        InputSource source = new InputSource(new StringReader(xml));
        if (_documentPath != null)
            source.setSystemId(toURL(_documentPath));
        return parse(source);
    }

    /**
     * Returns the messages of the latest parse, with their line and column.
     * @return The messages, one per line
     */
    public String getErrorLog()
    {
        return _errorLog.toString();
    }

    protected Document parse(InputSource source)
    {
        _errorLog = new StringBuffer();
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(this);
            return builder.parse(source);
        }
        catch (SAXParseException ex)
        {
            // Already logged by fatalError()
        }
        catch (Exception ex)
        {
            _errorLog.append(ex.toString() + "\n");
        }
        return null;
    }

    protected String toURL(String path)
    {
        return new File(path).toURI().toString();
    }

    public void warning(SAXParseException exception)
    {
        appendLog("Warning", exception);
    }

    public void error(SAXParseException exception)
    {
        appendLog("Error", exception);
    }

    public void fatalError(SAXParseException exception) throws SAXParseException
    {
        appendLog("Fatal Error", exception);
        throw exception;
    }

    protected void appendLog(String kind, SAXParseException exception)
    {
        _errorLog.append(kind + " at line " + exception.getLineNumber() + ", column "
            + exception.getColumnNumber() + ": " + exception.getMessage() + "\n");
    }
}
