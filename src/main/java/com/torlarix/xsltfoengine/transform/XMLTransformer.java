package com.torlarix.xsltfoengine.transform;

import com.torlarix.xsltfoengine.xml.Parser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This is the main class that orchestrates the parsing, loading and transforming
 * or XML and XSLT files using the JAXP APIs. Here, the XML and
 * XSLT files are loaded into the parser, then processed via the transform method.
 * This class is set up as a listener and receives the errors and warnings from the
 * transformation and stores them in an error log.
 * <p> 
 * In Java, XML parsing and transformation is all handled via 'thin' wrapper classes. 
 * The JAXP package is a very generic XML transformation package, into which a specific
 * XSLT transformation implementation is plugged. The XSLT will either generate
 * formatted HTML, TEXT output, or FO output.
 * <p>
 * The FO document is formatted with specific namespaces, and so a check is performed in
 * the Transformation object. If it is an FO document, then it can be fed to the PDFTransformer
 * class in com.torlarix.xsltfoengine.transform.
 */
public class XMLTransformer implements ErrorListener, URIResolver
{
	/** Reference to the parser, used to load the XSLT and XML files */
    protected Parser _parser = null;

    /** The document object of the XML file */
    protected Document _inputDom = null;
    
    /** The document object of the XSLT file */
    protected Document _transformDom = null;
    
    /** Holds the check of the result of the transform */
    protected Transformation _transformation = null;

    /** The result of any parsing errors from the XML/XSLT files, or the 
     * transformation */
    protected StringBuffer _parseLog = null;

    /** Parse warning count; not updated by this class */
    protected int _parseWarningCount = 0;
    
    /** The collection of extra parameters to pass to the XSLT transformer */
    protected Map _parameters = null;

    /** Incremented each time an error is logged */
    protected int _errorCount = 0;

    /** Incremented each time a fatal error is logged */
    protected int _fatalErrorCount = 0;

    /** Incremented each time a warning is logged */
    protected int _warningCount = 0;
    
    /** URL for the XML file loaded from the filesystem */
    protected URL _inputURL = null;

    /** URL for the XSLT file loaded from the filesystem */
    protected URL _transformURL = null;

    /** URIResolver object used to resolve import links in the XML and XSLT files */
    protected com.torlarix.xsltfoengine.util.URIResolver _resolver = new com.torlarix.xsltfoengine.util.URIResolver();

    /**
     * This is used to specify custom parameter values to the XML transformation.
     * These values are passed to the second argument of the Transformer.setParameter
     * method. This method does no type checking.
     * @param parameters the collection of parameters to use with the transformation.
     */
    public void setParameters(Map parameters)
    {
        // The map is kept, not copied, so later addParameter() calls put into the caller's map.
        _parameters = parameters;
    }
    
    /**
     * This is used to specify custom parameter values to the XML transformation.
     * These values are passed to the second argument of the Transformer.setParameter
     * method. This method creates a generic Hashtable object, if needed, and adds the
     * parameter and value to it.
     * @param parameterName the name of parameter to set
     * @param parameterValue the value of the parameter to set
     */
    public void addParameter(String parameterName, String parameterValue)
    {
        if (_parameters == null)
            _parameters = new Hashtable();
        // Hashtable rejects null names and values with a NullPointerException.
        _parameters.put(parameterName, parameterValue);
    }
    
    /**
     * This loads the XML file into the parser
     * @param xmlPath the path to the XML file
     * @throws java.lang.Exception if one occurs when parsing the XML
     * @throws java.io.FileNotFoundException if the XML file is not found
     */
    public void setInputWithFile(String xmlPath) throws java.io.FileNotFoundException, Exception
    {
        getParser();
        // The path is set before parsing so relative references in the document resolve against
        // it.
        _parser.setDocumentPath(xmlPath);
        try
        {
            // Port -1 means none. This URL becomes the source's system id in transform(), so
            // relative imports resolve against the file.
            _inputURL = new URL("file", "localhost", -1, xmlPath);
            _resolver.addURL(_inputURL);
            _inputDom = _parser.parseFile(xmlPath);
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        // The parser reports failure by returning null. Its error log is copied here, and the
        // thrown Exception carries no message, so callers must read getParseLog().
        if (_inputDom == null)
        {
        	appendLog(_parser.getErrorLog());
            throw new Exception();
        }
    }

    /**
     * Loads the XML file into the parser from an internally computed String.
     * @param inputXML the XML file as a String
     * @throws java.lang.Exception if one occurs when parsing the XML
     */
    public void setInput(String inputXML) throws Exception
    {
        // No document path is set here, so the parser keeps whichever path an earlier call set.
        getParser();
        _inputDom = _parser.parseString(inputXML);
        if (_inputDom == null)
        {
        	appendLog(_parser.getErrorLog());
            throw new Exception();
        }
    }
    
    /**
     * Loads the XML file into the parser from an internally computed String, and
     * sets the documentPath to the given parameter
     * @param inputXML the XML file as a String
     * @param documentPath the path to the XML document, used to resolve any relative
     *     links to other XML or XSL files
     * @throws java.lang.Exception if one occurs when parsing the XML
     */
    public void setInput(String inputXML, String documentPath) throws Exception
    {
        getParser();
        _parser.setDocumentPath(documentPath);
        try
        {
            // Only the resolver learns this path. _inputURL is left unchanged.
            _resolver.addURL(new URL("file", "localhost", -1, documentPath));
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        _inputDom = _parser.parseString(inputXML);
        if (_inputDom == null)
        {
        	appendLog(_parser.getErrorLog());
            throw new Exception();
        }
    }
    
    /**
     * This loads the XSLT file into the parser
     * @param xsltPath the path to the XSLT file
     * @throws java.io.FileNotFoundException if the XSLT file is not found
     * @throws java.lang.Exception if one occurs when parsing the XSL
     */
    public void setTransformWithFile(String xsltPath) throws java.io.FileNotFoundException, Exception
    {
        getParser();
        _parser.setDocumentPath(xsltPath);
        try
        {
            _transformURL = new URL("file", "localhost", -1, xsltPath);
            _resolver.addURL(_transformURL);
            _transformDom = _parser.parseFile(xsltPath);
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        if (_transformDom == null)
        {
        	appendLog(_parser.getErrorLog());
            throw new Exception();
        }
    }

    /**
     * Loads the XSLT file into the parser from an internally computed String.
     * @param xslt the XSL file as a String
     * @throws java.lang.Exception if one occurs when parsing the XSLT
     */
    public void setTransform(String xslt) throws Exception
    {
        getParser();
        // There is no null check here. A failed parse shows up later as the "XSL Transformation
        // Document is invalid" message from transform().
        _transformDom = _parser.parseString(xslt);
    }

    /**
     * Uses the JAXP interfaces to perform the XSLT transformation.
     * @return a Transformation object, which holds generated output, if any.
     */
    public Transformation transform()
    {
        // The stylesheet is checked first, and only one message is logged per call. Neither case
        // touches the error counters.
        if (_transformDom == null)
        {
            appendLog("XSL Transformation Document is invalid.\n");
            return null;
        }
        if (_inputDom == null)
        {
            appendLog("XML Document to transform is invalid.\n");
            return null;
        }

        DOMSource domSource = new DOMSource(_transformDom);
        // Without a system id a DOMSource has no base, so relative xsl:import, xsl:include and
        // document() references cannot resolve.
        if (_transformURL != null)
            domSource.setSystemId(_transformURL.toString());
        
        DOMSource domXMLSource = new DOMSource(_inputDom);
        if (_inputURL != null)
            domXMLSource.setSystemId(_inputURL.toString());
        
        TransformerFactory transFactory;
        transFactory = TransformerFactory.newInstance();
        // The factory's listener covers stylesheet processing. The Transformer created below is
        // given this listener too, for the errors raised while it runs.
        transFactory.setErrorListener(this);
        // When set on the factory, the resolver is used by default for imports, includes and
        // document() calls.
        transFactory.setURIResolver(this);
        StringWriter writer = new StringWriter ();
        try
        {
            Transformer transformer;

            // A stylesheet that fails to compile throws a TransformerConfigurationException, which
            // the first catch handles.
            transformer = transFactory.newTransformer(domSource);
            transformer.setErrorListener(this);
            if (_parameters != null)
            {
                Iterator iter = _parameters.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    // Parameter names must be Strings. Any other key type throws
                    // ClassCastException, which the generic catch below logs.
                    transformer.setParameter((String)entry.getKey(), entry.getValue());
                }
            }
            StreamResult result;
    
            result = new StreamResult(writer);
            transformer.transform(domXMLSource, result);
            // Transformation reads the method and encoding output properties from this same
            // transformer.
            return new Transformation(writer.toString(), transformer);
        }
        catch (javax.xml.transform.TransformerException ex)
        {
             appendLog(ex);
        }
	    catch (java.lang.Exception e)
	    {
	        // getMessage() may be null, which appendLog(String) skips, leaving only the newline.
	        appendLog(e.getMessage());
	        appendLog("\n");
	    }
        return null;
    }

    /**
     * Appends a new String onto the StringBuffer log
     * @param s The message to append onto the log
     */
    protected void appendLog(String s)
    {
        // Null messages are dropped, so an exception without a message adds nothing.
        if (s == null)
            return;
        if (_parseLog == null)
            _parseLog = new StringBuffer(s);
        else
            _parseLog.append(s);
    }

    /**
     * Produces the exception information from a TransformerException. This method
     * calls itself if there is a TransformerException inside of it.
     * @param ex The TransformerException object to maybe recursively rip apart.
     */
    protected void appendLog(TransformerException ex)
    {
        // For an outer exception wrapping an inner one, the order is: outer message, inner
        // message, inner location, outer location. A cause of another type adds only its message,
        // with no location or stack trace.
        Throwable    cause   = ex.getCause();
        SourceLocator loc    = ex.getLocator();

        appendLog(ex.getMessage());
        appendLog("\n");
        if (cause != null)
        {
            if (cause instanceof TransformerException)
                appendLog((TransformerException)cause);
            else
            {
                if  (cause.getMessage() != null)
                {
                     appendLog(cause.getMessage());
                     appendLog("\n");
                }
            }
        }
        if (loc != null)
        {
            appendLog(loc.toString());
            appendLog("\n");
        }
    }

    protected String stackTraceToString(Throwable ex)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter  printWriter = new PrintWriter(stringWriter);

        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    protected void appendLogStackTrace(Throwable ex)
    {
        appendLog(stackTraceToString(ex));
    }

    /**
     * Returns the log of all of the parsing and transformation of the files.
     * @return The String version of the log.
     */
    public String getParseLog()
    {
        // This returns null rather than an empty string when nothing has been logged, unlike
        // AppLogger.getLogResults().
        if (_parseLog != null)
            return _parseLog.toString();
        else
            return null;
    }

    /**
     * Implementation of the TrAX ErrorListener error handler
     * @param exception the TransformerException
     */
    public void error(TransformerException exception)
    {
        // The counters are never reset, so they accumulate across every transform on this
        // instance.
        ++_errorCount;
        appendLog(exception);
    }

    /**
     * Implementation of the TrAX ErrorListener fatal error handler
     * @param exception the TransformerException
     */
    public void fatalError(TransformerException exception)
    {
        // Returning normally instead of throwing leaves it to the processor whether to go on.
        ++_fatalErrorCount;
        appendLog(exception);
    }

    /**
     * Implementation of the TrAX ErrorListener warning handler
     * @param exception the TransformerException
     */
    public void warning(TransformerException exception)
    {
        ++_warningCount;
        appendLog(exception);
    }

    public Parser getParser()
    {
        // One parser serves both the XML and the XSLT loads, so they share its document path.
        if (_parser == null)
            _parser = new Parser();
        return _parser;
    }
    
    public boolean hasErrors()
    {
        return (_errorCount > 0 || _fatalErrorCount > 0 ? true : false);
    }
    
    public int getErrorCount()
    {
        return _errorCount;
    }

    public int getFatalErrorCount()
    {
        return _fatalErrorCount;
    }

    public int getWarningCount()
    {
        return _warningCount;
    }
    
    public Source resolve(String href, String base) throws TransformerException
    {
    	// This delegates to the shared resolver, to which the set methods add file URLs.
    	return _resolver.resolve(href, base);
    }
}
