package com.torlarix.xsltfoengine.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves the hrefs of xsl:import, xsl:include and document() to files. An href is looked up
 * against its base first, then against each URL added with addURL, in the order added, so that a
 * stylesheet with no location of its own can still reach the files beside its documents.
 */
public class URIResolver implements javax.xml.transform.URIResolver
{
    /** The file URLs of the documents loaded so far */
    protected Vector _urls = new Vector();

    /**
     * Adds a URL to resolve hrefs against when the base does not hold them.
     * @param url the URL of an XML or XSLT document
     */
    public void addURL(URL url)
    {
        _urls.add(url);
    }

    /**
     * Resolves the href to an existing file.
     * @param href the href to resolve
     * @param base the base URL given by the processor, may be null
     * @return a Source with the file's system id, or null to leave it to the processor
     */
    public Source resolve(String href, String base) throws TransformerException
    {
        if (base != null)
        {
            Source source = resolveFile(href, base);
            if (source != null)
                return source;
        }
        for (int i = 0; i < _urls.size(); i++)
        {
            Source source = resolveFile(href, _urls.elementAt(i).toString());
            if (source != null)
                return source;
        }
        return null;
    }

    /**
     * Returns the Source of the href relative to the base, if that names an existing file
     */
    protected Source resolveFile(String href, String base)
    {
        try
        {
            URL url = new URL(new URL(base), href);
            if ("file".equals(url.getProtocol()) && new File(url.getPath()).isFile())
                return new StreamSource(url.toString());
        }
        catch (MalformedURLException ex) { }
        return null;
    }
}
