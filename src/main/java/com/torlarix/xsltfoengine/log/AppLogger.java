package com.torlarix.xsltfoengine.log;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.avalon.framework.logger.LogKitLogger;
import org.apache.log.Hierarchy;
import org.apache.log.LogEvent;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.apache.log.filter.PriorityFilter;
import org.apache.log.format.Formatter;
import org.apache.log.format.PatternFormatter;
import org.apache.log.format.XMLFormatter;
import org.apache.log.output.io.FileTarget;
import org.apache.log.output.io.WriterTarget;

/**
 * AppLogger is used to set up and manage the Avalon logging functionality. An object
 * of AppLogger is created by those objects who plan to provide logging facilities.
 */
public class AppLogger
{
	/** The Apache Logger object */
	protected Logger m_logger = null;
	
	/** The Avalon LogKit */
	protected LogKitLogger m_logKit = null;
	
	/** The number of exceptions encountered while processing. See ErrorCountFilter */
	protected int m_errorCount = 0;
	
	/** The number of fatal exceptions encountered while processing. See ErrorCountFilter */
	protected int m_fatalErrorCount = 0;
	
	/** The number of warnings encountered while processing. See ErrorCountFilter */
	protected int m_warningCount = 0;
	
	/** The StringWriter used to hold the logging results */
	protected StringWriter m_logStream = null;
	
	/** Boolean flag used to indicate whether the log output is to be in XML or not */
	protected boolean m_logAsXML = false;
	
	/** Boolean flag used to indicate whether the log output should be saved to a file on disk */
	protected boolean m_logToFile = false;
	
	/** The file target when logging to a file, closed by reset() */
	protected FileTarget m_fileTarget = null;
	
	/**
	 * The ErrorCountFilter object subclasses the PriorityFilter object from the 
	 * Apache 'org.apache.log' library. When the log functionality is fed a log Object,
	 * the ErrorCountFilter object is sent the event to process. The original purpose
	 * of this class is to do a quick check of the log priority, and increment the necessary
	 * counts to aid in processing. 
	 */
	static class ErrorCountFilter extends PriorityFilter
	{
		/**
		 * The counters this filter raises belong to this AppLogger, so reset() on the owner clears
		 * them.
		 */
		private final AppLogger appLogger;

		/**
		 * Class constructor
		 */
		public ErrorCountFilter(AppLogger logger)
		{
			// This override never consults the ERROR threshold given here and forwards nothing. It
			// only counts, warnings included.
			super(Priority.ERROR);
			appLogger = logger;
		}
	
		/**
		 * Processes the event, incrementing the necessary counts if the priority is
		 * error, fatal error, or warning.
		 * @param event The LogEvent message
		 */
		public void processEvent(LogEvent event)
		{
			// Identity comparison relies on events carrying the shared Priority constants. DEBUG
			// and INFO are never counted, and the WARN threshold set in setLogger() keeps them out
			// anyway.
			if (event.getPriority() == Priority.ERROR)
				++appLogger.m_errorCount;
			else if (event.getPriority() == Priority.FATAL_ERROR)
				++appLogger.m_fatalErrorCount;
			else if (event.getPriority() == Priority.WARN)
				++appLogger.m_warningCount;
		}
	}
	
	/** 
	 * Resets the object. It removes the logging information and resets the count flags.
	 */
	public void reset()
	{
		// Clearing m_logger makes the next getLogger() build a fresh StringWriter and new targets.
		// The XML and file flags are kept. The file target is closed, so its file is released.
		if (m_fileTarget != null)
			m_fileTarget.close();
		m_fileTarget = null;
		m_logger = null;
		m_logStream = null;
		m_errorCount = 0;
		m_fatalErrorCount = 0;
		m_warningCount = 0;
	}
	
	/** 
	 * Gets the complete log results as a string
	 * @return The String form of the log results
	 */
	public String getLogResults()
	{
		// This is also empty when logging to a file, since nothing is written to this stream then,
		// unless the file could not be opened.
		if (m_logStream != null)
			return m_logStream.toString();
		return "";
	}
	
	/**
	 * Gets the Avalon Logger Object
	 * @return The Avalon Logger Object
	 */
	public org.apache.avalon.framework.logger.Logger getLogger()
	{
		if (m_logger == null)
		{
			// The stream must exist before setLogger(), because the WriterTarget is bound to it
			// there.
			m_logStream = new StringWriter();
			setLogger();
		}
		return m_logKit;
	}
	
	/**
	 * Sets the log format type and sets up the log targets 
	 */
	protected void setLogger()
	{
		// The default hierarchy is process-wide, so every AppLogger configures the same "foeditor"
		// logger. The targets from the latest setLogger() call apply to all of them.
		Hierarchy logHierarchy = Hierarchy.getDefaultHierarchy();
	    Formatter formatter = null;
	    
	    // Plain text output unless XML output is requested
		if (!m_logAsXML)
		    formatter = new PatternFormatter ("[%{priority}]: %{message}\n%{throwable}");
		else
		{
		    // set up the XML formatter
		    XMLFormatter xmlFormatter = new XMLFormatter ();
		    xmlFormatter.setPrintPriority (true);
		    xmlFormatter.setPrintMessage (true);
		    xmlFormatter.setPrintException (true);

		    // set up the formatter
		    formatter = xmlFormatter;
		}
	    // set up a target
	    LogTarget target = null;
	    if (!m_logToFile)
	    	target = new WriterTarget (m_logStream, formatter);
	    else
	    {	
			try
			{
		    	// The path is relative to the working directory. Append is false, so the file is
		    	// truncated on each setup.
		    	File targetfile = new File ("FOEditor.log");
				target = m_fileTarget = new FileTarget (targetfile, false, formatter);
			}
			catch (IOException ioex)
			{
				// Without the file, the log is kept in memory as when not logging to a file.
				ioex.printStackTrace();
				target = new WriterTarget (m_logStream, formatter);
			}
	    }

	    // Finally, set the logger
		m_logger = logHierarchy.getLoggerFor("foeditor");
		// Each event goes both to the output target and to the counting filter.
		m_logger.setLogTargets(new LogTarget[] { target, new ErrorCountFilter(this) });
		// Only WARN, ERROR and FATAL_ERROR events reach the targets, so only these are written and
		// counted.
		m_logger.setPriority(Priority.WARN);
		
		// Create the LogKit
		m_logKit = new LogKitLogger(m_logger);
	}
	
	/**
	 * Returns boolean flag if there were any errors while processing
	 * @return true if there were errors or fatal errors, else false
	 */
	public boolean hasErrors()
	{
		// A fatal error counts here, though getErrorCount() excludes fatals.
		return (m_errorCount > 0 || m_fatalErrorCount > 0 ? true : false);
	}
	
	/**
	 * Returns boolean flag if there were any fatal errors while processing
	 * @return true if there were fatal errors, else false
	 */
	public boolean hasFatalErrors()
	{
		return m_fatalErrorCount > 0 ? true : false;
	}
	
	/**
	 * Returns number of fatal errors in the entire log
	 * @return Number of fatal errors recorded
	 */
	public int getFatalErrorCount()
	{
		return m_fatalErrorCount;
	}
	
	/**
	 * Returns boolean flag if there were any warnings while processing
	 * @return true if there were warnings, else false
	 */
	public boolean hasWarnings()
	{
		return m_warningCount > 0 ? true : false;
	}
	
	/**
	 * Returns number of warnings in the entire log
	 * @return Number of warnings recorded
	 */
	public int getWarningCount()
	{
		return m_warningCount;
	}
	
	/**
	 * Returns number of errors (regular, non-fatal) in the entire log
	 * @return Number of errors recorded
	 */
	public int getErrorCount()
	{
		return m_errorCount;
	}
}
