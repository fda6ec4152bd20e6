package com.torlarix.xsltfoengine.transform;

import com.torlarix.xsltfoengine.xml.Parser;

import javax.xml.transform.Transformer;

import org.w3c.dom.Document;

/**
 * This class is to identify the results of a transformation, and to specify what kind 
 * of result came from the transformation. 
 */
public class Transformation
{
	/** The XSL-FO namespace */
    public static final String NAMESPACE_XSLFO = "http://www.w3.org/1999/XSL/Format";

    private String                _method;
    private String                _result;
    private String                _encoding;
    private Document              _dom = null;

    public Transformation(String result, Transformer transformer)
    {
        // These values are read once, at construction. The is* checks call equals on _method, so
        // it must be non-null.
        _method         = transformer.getOutputProperty("method");  // OutputKeys.METHOD
        _encoding       = transformer.getOutputProperty("encoding");
        _result         = result;
    }

    /**
     * Returns the String version of the XML result.
     * @return The XML result as a String.
     */
    public String getResult()
    {
        return _result;
    }

    /**
     * Identifies whether this class is a HTML based XML document
     * @return true if it is HTML, else false
     */
    public boolean isHTML()
    {
        return _method.equals("html");
    }

    /**
     * Identifies whether this class is an XML document
     * @return true if it is XML, else false
     */
    public boolean isXML()
    {
        return _method.equals("xml");
    }

    /**
     * Identifies whether this class is a plain text document
     * @return true if it is plain text, else false
     */
    public boolean isText()
    {
        return _method.equals("text");
    }

    /**
     * Identifies if the class is a FO formatted file. This is needed to 
     * identify when viewing the output from the XSL transformation if it is 
     * going to be a regular HTML/XML document, or being fed into the FO 
     * (PDF conversion) processor.
     * @return true if the document is FO, else false
     */
    public boolean isFO()
    {
        // Only "xml" output can be FO, so HTML and text results are never parsed.
        if (!isXML())
            return false;
        
        // The parsed document is cached. If parsing fails, _dom stays null and the next call
        // parses again.
        if (_dom == null)
        {
	        Parser parser = new Parser();
	        try
	        {
	            _dom = parser.parseString(_result);
	            // A root element with no namespace makes equals throw. The catch then falls
	            // through to the check below, which returns false.
	            String namespaceURI = _dom.getDocumentElement().getNamespaceURI();            
	            return namespaceURI.equals(NAMESPACE_XSLFO);
	        }
	        catch (Exception e) { }
        }
        // The result was already parsed by an earlier call
        return _dom != null && NAMESPACE_XSLFO.equals(_dom.getDocumentElement().getNamespaceURI());
    }

    /**
     * Returns the encoding type of the XML document
     * @return The encoding type as a String
     */
    public String getEncoding()
    {
        return _encoding;
    }

    /**
     * Returns the method type (ex: text, html, XML)
     * @return The method as a String
     */
    public String getMethod()
    {
        return _method;
    }
}
