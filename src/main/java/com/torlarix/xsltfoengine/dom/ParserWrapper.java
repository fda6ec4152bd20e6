/*
 * Declares a pluggable DOM parser: callers set SAX features, an error handler and an entity
 * resolver, then parse a system id or a Reader into a Document, and getDocumentInfo reports
 * whether a Text node is ignorable whitespace.
 */
package com.torlarix.xsltfoengine.dom;

import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public interface ParserWrapper  
{
    public Document parse(String sysId) throws Exception;

    public Document parse(Reader reader) throws Exception;

    public void setFeature(String featureId, boolean state) throws
        SAXNotRecognizedException,
        SAXNotSupportedException;

    public void setErrorHandler(ErrorHandler errorHandler);
    
    public void setEntityResolver(EntityResolver entityResolver);

    public DocumentInfo getDocumentInfo();

    public interface DocumentInfo
    {
        public boolean isIgnorableWhitespace(Text text);
    }

}
