package com.torlarix.xsltfoengine.transform;

import com.torlarix.xsltfoengine.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.xml.sax.InputSource;

/**
 * This class does the actual processing of the FO formatted document and generates a 
 * PDF file in memory.
 */
public class PDFTransformer
{
	/** The resulting PDF in memory */
	ByteArrayOutputStream m_pdfStream = null;
	
	/** Used to get log information */
	AppLogger m_appLogger = new AppLogger();
	 
	/**
	 * Does the actual transformation using the Apache FOP (from 
	 * http://xml.apache.org/fop/).
	 * @param formattingObjects String representation of the transformed XML, which
	 *     should be in FO format.
	 */
	public void transform(String formattingObjects)
	{
	    // The logger is built lazily on first use. Counts keep accumulating across transforms
	    // until the AppLogger is reset.
	    Logger log = m_appLogger.getLogger();
		m_pdfStream = new ByteArrayOutputStream();
	    Driver driver = new Driver(new InputSource(new StringReader(formattingObjects)),
	                               m_pdfStream);
	    driver.setLogger(log);
	    driver.setRenderer(Driver.RENDER_PDF);
		try
		{	    
	        driver.run();
		}
		catch (Exception e)
		{
			// Partial output is discarded so getPDF() returns null after a failure.
			m_pdfStream = null;
			// This is logged as fatal so the AppLogger's filter counts it and hasFatalErrors()
			// becomes true.
			log.fatalError("The following fatal error occurred while generating the PDF:", e);
		}
	}
	
	/**
	 * Returns byte array representation of the PDF
	 * @return byte array of the PDF, if successfully created; else null.
	 */
	public byte[] getPDF()
	{
		// Null both before transform() runs and after a failed run.
		if (m_pdfStream != null)
			return m_pdfStream.toByteArray();
		else
			return null;
	}
	
	/**
	 * Provides access to the AppLogger object
	 * @return The AppLogger object
	 */
	public AppLogger getLog()
	{
		return m_appLogger;
	}
}
