/*
 * Makes XML errors and fatal errors end a parse by throwing a SAXException that carries the
 * parser's location details, while warnings are only logged at trace level.
 */
package elt.icd.gen.contenthandlers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SaxErrorHandler implements org.xml.sax.ErrorHandler
{
	private static final Logger logger = LogManager.getLogger(SaxErrorHandler.class.getCanonicalName());

	// ErrorHandler methods

    public void warning(org.xml.sax.SAXParseException exception)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Warning: " + getParseExceptionInfo(exception));
        }
    }

    /**
     * A recoverable error such as a schema-validation failure is escalated, so the parse stops
     * instead of continuing.
     */
    public void error(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException
    {
        String errorMessage = getParseExceptionInfo(exception);
        throw new org.xml.sax.SAXException(errorMessage);
    }

    public void fatalError(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException
    {
        String errorMessage = getParseExceptionInfo(exception);
        throw new org.xml.sax.SAXException(errorMessage);
    }

    // Helper function that lists parse exception information

    private String getParseExceptionInfo(org.xml.sax.SAXParseException spe)
    {
        // Builds text such as "org.xml.sax.SAXParseException; systemId: a.xml; lineNumber: 3;
        // columnNumber: 7; message". The publicId part is added without a leading separator.
        StringBuilder message = new StringBuilder(spe.getClass().getName());
        if (spe.getPublicId() != null)
            message.append("publicId: ").append(spe.getPublicId());
        if (spe.getSystemId() != null)
            message.append("; systemId: ").append(spe.getSystemId());
         // A line or column of -1 means the position is unknown, so that part is left out.
         if(spe.getLineNumber() != -1)
            message.append("; lineNumber: ").append(spe.getLineNumber());
        if (spe.getColumnNumber() != -1)
            message.append("; columnNumber: ").append(spe.getColumnNumber());

         String localMessage = spe.getLocalizedMessage();
         if (localMessage != null)
         {
             message.append("; ").append(localMessage);
         }
         return message.toString();
    }
}
