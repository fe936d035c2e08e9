package elt.icd.gen.contenthandlers;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Creates the parser both content handlers use: namespace aware and validating against the W3C XML
 * Schema the handler sets afterwards, so that whitespace between elements arrives as ignorable
 * whitespace and any violation stops the parse with a SAXException.
 */
final class SaxParserHelper
{
    private SaxParserHelper()
    {
    }

    static SAXParser createSAXParser(elt.icd.gen.GeneratorConfig config, Logger logger)
            throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Validation is against a DTD unless the schema language property below switches it to W3C
        // XML Schema.
        factory.setValidating(true);
        SAXParser parser = factory.newSAXParser();
        // Must be set on the parser after it is created; the factory flags alone do not select XML
        // Schema.
        parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // Set on the reader, so it applies to every parse made through this parser.
        parser.getXMLReader().setErrorHandler(new SaxErrorHandler());
        // The check avoids building the message when trace is off.
        if (logger.isTraceEnabled())
        {
            logger.trace("Created validating SAX parser " + parser.getClass().getName() + ".");
        }
        return parser;
    }
}
