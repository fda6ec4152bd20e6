/*
 * Checks XMLTransformer end to end: input and stylesheet given as files or Strings, a parameter,
 * imports, the kind of result, and how parse and transform failures reach the parse log. The
 * helpers are public and static so other tests load the same resources.
 */
package com.torlarix.xsltfoengine.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class XMLTransformerTest
{
    public static String resource(String name) throws Exception
    {
        // Needs the resources to be plain files, since a File cannot be built from a URI inside a
        // jar.
        return new File(XMLTransformerTest.class.getResource("/" + name).toURI()).getPath();
    }

    public static String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(resource(name))), "UTF-8");
    }

    @Test
    public void filesWithImportAndParameter() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        transformer.setInputWithFile(resource("doc.xml"));
        transformer.setTransformWithFile(resource("text.xsl"));
        transformer.addParameter("greeting", "Hi");
        Transformation result = transformer.transform();
        // The parse log is the failure message, so a failed run shows what went wrong.
        assertEquals(transformer.getParseLog(), "Hi: [Hello]", result.getResult());
        assertTrue(result.isText());
    }

    @Test
    public void stylesheetStringImportsBesideDocumentPath() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        transformer.setInput(read("doc.xml"), resource("doc.xml"));
        // A stylesheet given as a String has no location, so its import can only resolve through
        // the document path passed with the input; no parameter is set, so the greeting reads
        // none.
        transformer.setTransform(read("text.xsl"));
        Transformation result = transformer.transform();
        assertEquals(transformer.getParseLog(), "none: [Hello]", result.getResult());
    }

    @Test
    public void resultKinds() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        transformer.setInputWithFile(resource("doc.xml"));
        transformer.setTransformWithFile(resource("fo.xsl"));
        Transformation fo = transformer.transform();
        assertTrue(fo.isFO());

        // Replacing the stylesheet keeps the input, and method html marks the result as HTML
        // rather than FO.
        transformer.setTransform("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='html'/><xsl:template match='/'><p>x</p></xsl:template></xsl:stylesheet>");
        Transformation html = transformer.transform();
        assertTrue(html.isHTML());
        assertFalse(html.isFO());
    }

    @Test
    public void malformedInputThrowsWithParserMessage() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        try
        {
            // The title element is never closed, so parsing fails here, and its line and element
            // name must reach the parse log.
            transformer.setInput("<doc><title></doc>");
            fail();
        }
        catch (Exception expected)
        {
        }
        assertTrue(transformer.getParseLog(), transformer.getParseLog().contains("line 1"));
        assertTrue(transformer.getParseLog(), transformer.getParseLog().contains("title"));
    }

    @Test
    public void transformWithoutStylesheetIsLogged() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        transformer.setInput(read("doc.xml"));
        // With no stylesheet set, transform returns null and logs exactly one line.
        assertNull(transformer.transform());
        assertEquals("XSL Transformation Document is invalid.\n", transformer.getParseLog());
    }

    @Test
    public void errorWhileTransformingIsLoggedAndCounted() throws Exception
    {
        XMLTransformer transformer = new XMLTransformer();
        transformer.setInput(read("doc.xml"));
        transformer.setTransform("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><xsl:message terminate='yes'>Stopped</xsl:message></xsl:template></xsl:stylesheet>");
        // terminate='yes' stops the transformation; its message leads the log and the error is
        // counted.
        transformer.transform();
        assertTrue(transformer.hasErrors());
        assertTrue(transformer.getParseLog(), transformer.getParseLog().startsWith("Stopped"));
    }
}
