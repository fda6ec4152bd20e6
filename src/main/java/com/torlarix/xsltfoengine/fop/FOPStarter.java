/*
 * Runs FOP from the command line: main parses the arguments into CommandLineOptions, builds this
 * starter and calls run, turning failures into exit codes. run logs a version banner made from the
 * engine, FOP and detected library versions, applies an optional base directory, then builds a
 * Driver with a PDF renderer whose producer is that banner and renders the input into the output
 * file. The debugMode setting, read once in the constructor, turns on extra logging and error
 * dumps in run and getRenderer.
 */
package com.torlarix.xsltfoengine.fop;

import com.torlarix.xsltfoengine.util.JavaSystem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.CommandLineOptions;
import org.apache.fop.apps.CommandLineStarter;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Starter;
import org.apache.fop.apps.Version;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.messaging.MessageHandler;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.render.Renderer;
import org.xml.sax.XMLReader;

/**
 * Command-line driver for FOP.
 */
 
public class FOPStarter extends CommandLineStarter
{

    /**
     * Kept next to the superclass copy so run can reach the input handler, output file and
     * renderer options.
     */
    CommandLineOptions commandLineOptions;
    /**
     * Copied from debugMode at construction, so later configuration changes are not seen.
     */
    boolean errorDump;

    /**
     * Class constructor.
     */
    public FOPStarter( CommandLineOptions commandLineOptions ) throws
        FOPException
    {
        super( commandLineOptions );
        this.commandLineOptions = commandLineOptions;

        errorDump = Configuration.getBooleanValue( "debugMode" );
    }


    /**
     * Main method
     * @param args command-line arguments
     */
    public static void main( String[] args )
    {
        // Declared outside the try so the catch blocks can delete a partly written output file; it
        // stays null if parsing the arguments fails.
        CommandLineOptions options = null;
        try
        {
            options = new CommandLineOptions( args );
            Starter starter = new FOPStarter( options );
            starter.setLogger( new ConsoleLogger( ConsoleLogger.LEVEL_INFO ) );
        	starter.run();
        }
        catch ( FOPException e )
        {
            //Known error situation
            MessageHandler.errorln( "" + e.getMessage() );
            if ( options != null )
            {
                if ( options.isDebugMode() )
                {
                    e.printStackTrace();
                }
				if(options.getOutputFile() != null)
				{
                	options.getOutputFile().delete();
				}
            }
            // FOP errors exit with code 2, a missing file with code 1.
            System.exit( 2 );
        }
        catch ( FileNotFoundException e )
        {
            //Known error situation
            MessageHandler.errorln( "" + e.getMessage() );
            if ( options != null )
            {
                if ( options.isDebugMode() )
                {
                    e.printStackTrace();
                }
				if(options.getOutputFile() != null)
				{
                	options.getOutputFile().delete();
				}
            }
            System.exit( 1 );
        }
	}
	
		
    /**
     * main driver
     *
     * @exception FOPException if there is a problem 
     */
    public void run() throws FOPException 
	{
        
        // print versions of tools
        String version = Version.getVersion();
        
        // With no engine property, FOP version V, Xalan present without a version, Xerces X and
        // BSF absent, the banner reads "Unknown [V, Xalan Present, X, ]".
        String engineVersion = System.getProperty( "com.torlarix.XSLTFOEngine.Version" );
       
        if( engineVersion == null )
        {
        		engineVersion = "Unknown";
        }
        
        StringBuffer fullVersion = new StringBuffer(engineVersion + " [" + version);
        fullVersion.append( ", ");
        Hashtable packageVersions = JavaSystem.installedPackageVersions();
        
        String packageValue = (String)packageVersions.get( "version.xalan2_2" );
        if( packageValue.equals("present-unknown-version") )
        {
        		fullVersion.append( "Xalan Present" );
        }
        else if( !packageValue.equals("not-present") )
        {
        		fullVersion.append(packageValue);
        }
        fullVersion.append(", ");
        
        packageValue = (String)packageVersions.get( "version.xerces2" );
        if( !packageValue.equals("not-present") )
        {
        		fullVersion.append(packageValue);
        }
        fullVersion.append(", ");
        
        // Only an unversioned BSF is shown, as the word BSF; a reported version or absence adds
        // nothing.
        packageValue = (String)packageVersions.get( "version.bsf" );
        if( packageValue.equals("present-unknown-version") )
        {
        		fullVersion.append( "BSF" );
        }
        
        fullVersion.append("]");
        
        log.info( fullVersion.toString() );
        
        
        // allow baseDir to be bumped; else FOP keeps the input file's folder
        String baseDir = System.getProperty( "baseDir" );
        if( baseDir != null )
        {
        		// The trailing slash lets the value serve as a directory prefix.
        		Configuration.put( "baseDir", baseDir + "/" );
        }
        
           

        // load the input handler
        // (which is always a combination...)
        XMLReader parser = commandLineOptions.getInputHandler().getParser();

        // load the renderer and build the driver
        // and put it in the format needed
        Driver driver = new Driver();
        driver.setLogger( log );
        // In debug mode, logs the working and base directories before rendering and has the driver
        // dump errors.
        if( errorDump )
        {
        	MessageHandler.logln( "current directory: " + System.getProperty( "user.dir" ) );
        	MessageHandler.logln( "base directory override: " + Configuration.getValue( "baseDir" ) );
        	driver.setErrorDump( true );    
        }
        // Closed in finally so the file is released on failure too; close errors are ignored so
        // they cannot hide the render error.
        FileOutputStream output = null;
		
        try
        {
            output = new FileOutputStream( commandLineOptions.getOutputFile() );
            Renderer renderer = getRenderer(); 
            // The banner becomes the renderer's producer string.
            renderer.setProducer( fullVersion.toString() );
            renderer.setOptions( commandLineOptions.getRendererOptions() );
            driver.setRenderer( renderer );
            driver.setOutputStream( output );

            // the driver's render function will do all the work...
            driver.render( parser, commandLineOptions.getInputHandler().getInputSource() );

        }
        catch ( Exception e )
        {
            // Non-FOP exceptions are wrapped so main reports them with exit code 2.
            if ( e instanceof FOPException )
            {
                throw (FOPException) e;
            }
            else
            {
                throw new FOPException( e );
            }
        }
        finally 
        {
            // Clean up
            if ( output != null )
            {
                try {
                    output.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
       
    /**
     * Always returns PDFRendererExt. The probe only logs when PDFRenderer lacks
     * startPageStream(PDFStream); PDFRendererExt then calls it itself at the start of every page.
     */
    Renderer getRenderer ()
    {
        try 
        {
            Class theClass = Class.forName("org.apache.fop.render.pdf.PDFRenderer");

            // if PDFStream is not present, then a java.lang.NoClassDefFoundError will be thrown (subclass of Error)
            try 
            {
                theClass.getDeclaredMethod("startPageStream", new Class[] { PDFStream.class });
            }
            catch (Throwable t) 
            {
                MessageHandler.logln("not appropriate PDFRenderer");
                if (errorDump) 
                {
                    t.printStackTrace();
                }

                return new PDFRendererExt();
            }
        }
        catch (Throwable t) 
        {
        }

        // If PDFRenderer cannot be loaded, the outer catch ignores it and the same renderer is
        // returned.
        return new PDFRendererExt();
    }

}
