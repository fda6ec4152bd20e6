/*
 * Converts FO held in a String to PDF bytes in memory: a valid document gives a PDF and an
 * error-free log, a page-sequence without a flow gives no PDF and a fatal log entry.
 */
package com.torlarix.xsltfoengine.transform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PDFTransformerTest
{
    @Test
    public void foBecomesPdf() throws Exception
    {
        PDFTransformer transformer = new PDFTransformer();
        transformer.transform(XMLTransformerTest.read("two-pages.fo"));
        assertTrue(new String(transformer.getPDF(), "ISO-8859-1").startsWith("%PDF"));
        assertFalse(transformer.getLog().getLogResults(), transformer.getLog().hasErrors());
    }

    @Test
    public void rejectedFoIsLoggedAsFatal() throws Exception
    {
        PDFTransformer transformer = new PDFTransformer();
        transformer.transform("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set/>"
            + "<fo:page-sequence master-reference='none'/></fo:root>");
        // A page-sequence needs a flow, so nothing is produced and getPDF returns null.
        assertNull(transformer.getPDF());
        assertTrue(transformer.getLog().hasFatalErrors());
        assertTrue(transformer.getLog().getLogResults(),
            transformer.getLog().getLogResults().contains("No flow in page-sequence"));
    }
}
