/*
 * Runs FOPStarter as the command line does, writing a PDF into a temporary folder and checking its
 * text: the producer, a watermark drawn on each page before the content, escaping in the
 * watermark, XML plus XSL input, and images relative to the FO file. Page streams are decoded with
 * a plain Inflater, which is why run keeps only the flate filter.
 */
package com.torlarix.xsltfoengine.fop;

import static com.torlarix.xsltfoengine.transform.XMLTransformerTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlarix.xsltfoengine.transform.XMLTransformerTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.CommandLineOptions;
import org.apache.fop.configuration.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FOPStarterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the engine as main does, without System.exit, and returns the PDF as text */
    String run(String... args) throws Exception
    {
        // newFile fails if the file already exists, so run can be called once per test.
        File pdf = folder.newFile("out.pdf");
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-pdf", pdf.getPath()));
        // FOP's configuration is static; each run starts with no baseDir, as a new process does
        Configuration.put("baseDir", null);
        FOPStarter starter = new FOPStarter(new CommandLineOptions(all.toArray(new String[0])));
        starter.setLogger(new ConsoleLogger(ConsoleLogger.LEVEL_WARN));
        // Only flate, so that the test can read the page streams; FOP adds ascii-85 by default
        Configuration.put("stream-filter-list", Arrays.asList("flate"), Configuration.PDF);
        starter.run();
        // ISO-8859-1 maps each byte to one char, so pageStreams can turn the compressed streams
        // back into the same bytes.
        return new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
    }

    static List<String> pageStreams(String pdf) throws Exception
    {
        List<String> streams = new ArrayList<String>();
        // Matches every stream in the file and inflates each into at most 64 KiB, so the count
        // equals the page count only while the PDF holds no other streams.
        Matcher m = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(pdf);
        while (m.find())
        {
            Inflater inflater = new Inflater();
            inflater.setInput(m.group(1).getBytes("ISO-8859-1"));
            byte[] out = new byte[65536];
            streams.add(new String(out, 0, inflater.inflate(out), "ISO-8859-1"));
        }
        return streams;
    }

    @Test
    public void foFileBecomesPdfWithWatermarkOnEveryPage() throws Exception
    {
        System.setProperty("com.torlarix.XSLTFOEngine.Version", "Engine 2.1");
        String pdf;
        try
        {
            pdf = run("-fo", resource("two-pages.fo"));
        }
        finally
        {
            // Cleared in finally so the property does not reach later tests even when the run
            // fails.
            System.clearProperty("com.torlarix.XSLTFOEngine.Version");
        }
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf, pdf.contains("/Producer (Engine 2.1 [FOP 0.20.5, "));
        List<String> streams = pageStreams(pdf);
        assertEquals(2, streams.size());
        for (String stream : streams)
        {
            // Each page opens by saving the graphics state and starting text, and the default
            // watermark comes before the page's own text, so it is painted beneath it.
            assertTrue(stream, stream.startsWith("q\nBT\n"));
            int mark = stream.indexOf("(XSLTFOEngine Unregistered) Tj");
            assertTrue(stream, mark > 0 && mark < stream.indexOf("(Page)"));
        }
    }

    @Test
    public void watermarkTextIsEscaped() throws Exception
    {
        // In Java source this reads Draft (a\b); a PDF string literal must escape both parentheses
        // and the backslash, giving (Draft \(a\\b\)).
        System.setProperty("com.torlarix.XSLTFOEngine.Watermark", "Draft (a\\b)");
        try
        {
            for (String stream : pageStreams(run("-fo", resource("two-pages.fo"))))
                assertTrue(stream, stream.contains("(Draft \\(a\\\\b\\)) Tj"));
        }
        finally
        {
            System.clearProperty("com.torlarix.XSLTFOEngine.Watermark");
        }
    }

    @Test
    public void xmlAndXslBecomePdf() throws Exception
    {
        String pdf = run("-xml", resource("doc.xml"), "-xsl", resource("fo.xsl"));
        List<String> streams = pageStreams(pdf);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0), streams.get(0).contains("(Hello)"));
    }

    @Test
    public void relativeImageResolvesBesideFoFileWithoutBaseDir() throws Exception
    {
        // A 4 by 4 JPEG sits beside an FO file that names it by a relative src; with baseDir
        // unset, an image XObject appears in the PDF only if the src resolves against the FO
        // file's folder.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", folder.newFile("dot.jpg"));
        File fo = folder.newFile("image.fo");
        String text = XMLTransformerTest.read("two-pages.fo");
        Files.write(fo.toPath(), text.replace("Page one", "<fo:external-graphic src=\"dot.jpg\"/>").getBytes("UTF-8"));
        assertTrue(run("-fo", fo.getPath()).contains("/Subtype /Image"));
    }
}
