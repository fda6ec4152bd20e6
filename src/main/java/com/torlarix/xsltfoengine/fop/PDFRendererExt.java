package com.torlarix.xsltfoengine.fop;

import org.apache.fop.apps.FOPException;
import org.apache.fop.messaging.MessageHandler;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.render.pdf.PDFRenderer;

/**
 * PDF renderer that draws a watermark on every page unless the engine is registered.
 */
public class PDFRendererExt extends PDFRenderer
{

    public PDFRendererExt()
    {
		try 
		{
			Class theClass = Class.forName("org.apache.fop.render.pdf.PDFRenderer");
			try 
			{
				theClass.getDeclaredMethod( "startPageStream", new Class[] { PDFStream.class } );
			}
			catch ( Throwable t )
			{
				MessageHandler.logln( "not appropriate PDFRenderer" );
				// PDFRenderer.renderPage opens each page's content stream with makeStream(), so
				// the document hands each new stream to startPageStream before the page's own
				// content. stopRenderer puts a plain PDFDocument back after the document.
				pdfDoc = new PDFDocument()
				{
					public PDFStream makeStream()
					{
						PDFStream stream = super.makeStream();
						startPageStream( stream );
						return stream;
					}
				};
			}
		}
		catch ( Throwable t )
		{
		}
    }
    
    public void startPageStream(PDFStream pdfStream)
    {
        
        String registeredValue = System.getProperty( "com.torlarix.XSLTFOEngine.Registered" );
        String watermarkValue = System.getProperty( "com.torlarix.XSLTFOEngine.Watermark" );
        
        // preload the "Helvetica" font used for the watermark
        try 
        {
            this.fontInfo.fontLookup("Helvetica", "normal", "normal");
        }
        catch (FOPException e) 
        {
        }
        
        // A watermark is drawn unless the property is set to something other than exactly "false".
        if( registeredValue == null || registeredValue.equals("false") )
        {
            // q and Q save and restore the graphics state, so the grey fill and rotation do not
            // leak into the page content. BT and ET bracket the text object.
            pdfStream.add( "q\n" );
            pdfStream.add( "BT\n" );
            // 48-point text with character spacing 0.25 and word spacing 2.5, moved 70 units and
            // filled 75% grey.
            pdfStream.add( "/F1 48 Tf\n" );
            pdfStream.add( "70 0 Td\n" );
            pdfStream.add( "0.25 Tc\n" );
            pdfStream.add( "2.5 Tw\n" );
            pdfStream.add( "0.75 g\n");
            // Rotates by 45 degrees, since cos 45 and sin 45 are both about 0.7071.
            pdfStream.add( "0.7071 0.7071 -0.7071 0.7071 0 0 cm\n" );
            
            if( watermarkValue == null )
            {
                pdfStream.add( "(XSLTFOEngine Unregistered) Tj\n" );
            }
            else
            {
                addWatermark( pdfStream, watermarkValue );
            }
            
            pdfStream.add( "ET\n" );
            pdfStream.add( "Q\n" );
        }        
        
    }
    
	private void addWatermark( PDFStream pdfStream, String watermarkText )
	{
		pdfStream.add( "(" );
        // escape parens and backslashes inside the PDF string literal
        if ( watermarkText.indexOf('(') == -1 && watermarkText.indexOf(')') == -1
             && watermarkText.indexOf('\\') == -1 ) 
        {
            pdfStream.add( watermarkText );
        }
        else
        {
            int len = watermarkText.length();
            StringBuffer buf = new StringBuffer(len);
            for ( int i = 0; i < len; i++ ) 
            {
                char ch = watermarkText.charAt(i);
                if ( ch == '(' || ch == ')' || ch == '\\' ) 
                {
                    buf.append('\\');
                }
                buf.append(ch);
            }
            pdfStream.add(buf.toString());
        }
        pdfStream.add( ") Tj\n" );
	}

}
