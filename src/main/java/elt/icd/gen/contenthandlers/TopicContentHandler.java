/*
 * Reads a topic-definition XML file with SAX into a Topics model of devices, each holding
 * publish/subscribe topics and services with their addresses, performance, QoS, methods and MAL
 * settings. The state field, plus one saved parentState to return to, sends each start tag to the
 * method that accepts children of the current element. endElement attaches each finished object to
 * its owner and restores the state. Text-only elements gather their text in a shared buffer, while
 * the contents of dds, zpb, opc and mudapi elements are written back out as an XML string instead
 * of being read. An include element starts a recursive parse of the referenced file through the
 * static parse method, and one map from path to Topics is shared across the whole tree of
 * includes.
 */
package elt.icd.gen.contenthandlers;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.model.Include;
import elt.icd.gen.model.topics.AddressUri;
import elt.icd.gen.model.topics.Device;
import elt.icd.gen.model.topics.Method;
import elt.icd.gen.model.topics.Performance;
import elt.icd.gen.model.topics.PubSubQoS;
import elt.icd.gen.model.topics.PubSubTopic;
import elt.icd.gen.model.topics.QoS;
import elt.icd.gen.model.topics.Service;
import elt.icd.gen.model.topics.ServiceQoS;
import elt.icd.gen.model.topics.TopicInterfaceDefinition;
import elt.icd.gen.model.topics.Topics;
import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each call to parse creates a new handler for one file, so included files are read by their own
 * handler instances.
 */
public class TopicContentHandler extends DefaultHandler {
	private static final Logger logger = LogManager.getLogger(TopicContentHandler.class.getName());
	
	private static final String EL_TOPICS = "topics";
	private static final String EL_DEVICE = "device";
	private static final String EL_INCLUDE = "include";
	private static final String EL_PUB_SUB = "pubsub_topic";
	private static final String EL_TOPIC_NAME = "topic_name";
	private static final String EL_TOPIC_TYPE = "topic_type";
	private static final String EL_URI = "address_uri";
	private static final String EL_QOS = "qos";
	private static final String EL_PERFORMANCE = "performance";
	private static final String EL_MAL = "mal";
	private static final String EL_DDS = "dds";
	private static final String EL_ZPB = "zpb";
	private static final String EL_OPC = "opc";
	private static final String EL_MUDAPI = "mudapi";
	private static final String EL_SERVICE = "service";
	private static final String EL_METHODS = "methods";
	private static final String EL_METHOD = "method";
	private static final String EL_IS_CONFIG = "is_configuration";
	
	private static final String ATTR_HREF = "href";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_INTERFACE = "interface";
	private static final String ATTR_RATE_HZ = "rate_hz";
	private static final String ATTR_LATENCY_MS = "latency_ms";
	private static final String ATTR_DEADLINE_MS = "deadline_ms";
	private static final String ATTR_SYNCHRONOUS = "synchronous";
	private static final String ATTR_CONNECTION_T_O_SEC = "connection_timeout_sec";
	private static final String ATTR_REPLY_T_O_SEC = "reply_timeout_sec";
	
	
	/**
	 * Holds the path of the file being parsed; it names the resulting Topics and is the base
	 * handed to FileUtils when include hrefs are resolved.
	 */
	private final File topicsFile;
	private final GeneratorConfig config;
	/**
	 * Shared by every handler in one include tree and keyed by absolute path; a null value marks a
	 * file whose parse is still under way.
	 */
	private final Map<String, Topics> includedTopicsMap;
	
	/**
	 * Created when the root element starts; getTopics returns null before that.
	 */
	private Topics topics;
	/**
	 * Devices are keyed by name and handed to topics when the root closes; a second device with
	 * the same name replaces the first in the HashMap.
	 */
	private final Map<String, Device> devices;
	/**
	 * Holds the topic or service that is currently open; startInterface sets it and it is cleared
	 * once added to the device.
	 */
	private TopicInterfaceDefinition<? extends QoS> topicDef;
	
	public TopicContentHandler(String path, GeneratorConfig config, Map<String, Topics> includedTopicsMap) {
		this.topicsFile = new File(path);
		this.config = config;
		this.includedTopicsMap = includedTopicsMap;
		this.devices = new HashMap<>();
	}
	
	@Override
	public void startDocument() {
	    if (logger.isTraceEnabled()) {
	    	logger.trace("Starting parsing a document.");
	    }
	}
	
	@Override
	public void endDocument() {
	    if (logger.isTraceEnabled()) {
	    	logger.trace("Ended parsing the document.");
	    }
	}
	
	public Topics getTopics() {
		return topics;
	}
	
	/**
	 * Records which element's children the handler expects next. TOPIC_NAME, TOPIC_TYPE and
	 * ADDRESS_URI are text-only, so a child tag there reaches the default branch of startElement
	 * and throws.
	 */
	private enum ParsingState {
		ROOT,
		DEVICE,
		TOPIC_INTERFACE,
		SERVICE,
		PUB_SUB,
		TOPIC_NAME,
		TOPIC_TYPE,
		ADDRESS_URI,
		MAL,
		METHODS,
		METHOD
	}
	
	/**
	 * This class only tests whether malConfig is null; the closing tag, not this value, picks
	 * which MAL setter receives the text.
	 */
	private enum MalImplementation {
		DDS,
		ZPB,
		OPC,
		MUDPI
	}
	
	private ParsingState state = ParsingState.ROOT;
	/**
	 * Holds one saved state to return to when a nested element closes; it is one level deep, so
	 * each element that sets it must close before another overwrites it.
	 */
	private ParsingState parentState;
	private Device currentDevice;
	/**
	 * Text buffer, null when no element that collects text is open.
	 */
	private StringBuilder characters;
	/**
	 * Non-null while a dds, zpb, opc or mudapi element is open, which switches start and end
	 * handling to copying tags as text.
	 */
	private MalImplementation malConfig;
	private Method method;
	/**
	 * Counts the open elements inside captured MAL content whose names are also MAL element names,
	 * so their end tags are not taken for the end of the capture.
	 */
	private int nestedMal;

	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (state) {
			case ROOT :
				startRoot(uri, localName, qName, attributes);
				break;
				
			case DEVICE :
				startDevice(uri, localName, qName, attributes);
				break;
				
			case TOPIC_INTERFACE :
				startInterface(uri, localName, qName, attributes);
				break;
				
			case SERVICE :
				parseService(uri, localName, qName, attributes);
				break;
				
			case PUB_SUB :
				parsePubSub(uri, localName, qName, attributes);
				break;	

			// A mal element can sit inside either a pubsub_topic or a service, so parentState
			// decides which parser handles its children.
			case MAL :
				if (parentState == ParsingState.PUB_SUB) {
					parsePubSub(uri, localName, qName, attributes);
				} else {
					parseService(uri, localName, qName, attributes);
				}
				break;

			case METHODS :
				startMethod(uri, localName, qName, attributes);
				break;

			case METHOD :
				parseMethod(uri, localName, qName, attributes);
				break;

			// Reached in the TOPIC_NAME, TOPIC_TYPE and ADDRESS_URI states, so any child tag
			// inside those elements aborts the parse.
			default : 
				throw new RuntimeException("unexpected state: " + state);
		}
	}
	
	private void startRoot(String uri, String localName, String qName, Attributes attributes) {
		// Only a topics root is accepted; after it, the next level expects include or device
		// children.
		if (EL_TOPICS.equals(localName)) {
			topics = new Topics(this.topicsFile.getPath());
			state = ParsingState.DEVICE;
		} else {
			throw new RuntimeException("unexpected element: " + localName);
		}
	}
	
	private boolean isNestedMal(String localName) {
		return EL_MAL.equals(localName) 
				|| EL_DDS.equals(localName)
				|| EL_ZPB.equals(localName)
				|| EL_OPC.equals(localName)
				|| EL_MUDAPI.equals(localName);
	}
	
	/**
	 * Writes the start tag back as text using qName, escaping &, < and double quotes in attribute
	 * values; characters() appends the text between tags. For example, an attribute id="a<b" is
	 * written as id="a&lt;b".
	 */
	private void appendXmlStart(String localName, String qName, Attributes attributes) {
		if (isNestedMal(localName)) {
			nestedMal++;
		}
		characters.append('<').append(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			characters.append(' ').append(attributes.getQName(i));
			characters.append("=\"").append(attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		}
		characters.append('>');
	}
	
	/**
	 * Returns false only for a MAL-named end tag at depth zero, which closes the captured element
	 * itself and so falls through to the switch in endElement. Example: in <dds><dds/></dds> the
	 * inner start raises nestedMal to 1 and its end lowers it to 0 and writes </dds>. The outer
	 * end then returns false, so the stored string is <dds><dds></dds></dds>.
	 */
	private boolean appendXmlEnd(String localName, String qName) {
		if (nestedMal > 0 && isNestedMal(localName)) {
			--nestedMal;
			characters.append("</").append(qName).append('>');
			return true;
		} else if (!isNestedMal(localName)) {
			characters.append("</").append(qName).append('>');
			return true;
		}
		return false;
	}
	
	/**
	 * Delegates resolution to FileUtils, relative to this file and config; startDevice treats a
	 * null result as a missing include.
	 */
	protected File findXmlFile(String href) {
		return FileUtils.findXmlFile(logger, href, topicsFile, config);
	}
	
	private void startDevice(String uri, String localName, String qName, Attributes attributes) {
		// Includes and devices may come in any order, because a closing device returns the state
		// to DEVICE.
		switch (localName) {
			case EL_INCLUDE : {
				// The href is used both to find the file and, unchanged, as the Include recorded
				// on topics.
				String value = attributes.getValue(ATTR_HREF);
				
				File file = findXmlFile(value);
				
				if (null != file) {
					String absolutePath = file.getAbsolutePath();
					
					if (logger.isTraceEnabled()) {
				    	logger.trace("Found '" + absolutePath + "'.");
				    }
					
					// Each resolved file is parsed at most once per map. The entry is reserved
					// before its own parse, so a file that includes it back stops there.
					if (!includedTopicsMap.containsKey(absolutePath)) {
						try {
							includedTopicsMap.put(absolutePath, null);
							// A new handler parses the included file with the same map, so its own
							// nested includes are reserved and filled in the same way.
							Topics topics = parse(absolutePath, config, includedTopicsMap);
							includedTopicsMap.put(absolutePath, topics);
						} catch (Throwable e) {
							throw new RuntimeException("Failed to parse include file '" + value + "'!", e);
						}
					} else if (logger.isTraceEnabled()) {
				    	logger.trace("File '" + absolutePath + "' already parsed.");
				    }
					// Recorded even when the file was parsed before, so each including file lists
					// its own includes.
					this.topics.addInclude(new Include(value));
				} else {
				    throw new RuntimeException("Missing include '" + value + "'!");
				}		
				break;
			}
			case EL_DEVICE : {
				String value = attributes.getValue(ATTR_NAME);
				// The device stays open until its end tag, when endElement stores it under its
				// name.
				currentDevice = new Device(value);
				state = ParsingState.TOPIC_INTERFACE;
				break;
			}
			default : 
				throw new RuntimeException("unexpected element: " + localName);
		}
	}
	
	private void startInterface(String uri, String localName, String qName, Attributes attributes) {
		
		switch (localName) {
			case EL_PUB_SUB :
				state = ParsingState.PUB_SUB;
				topicDef = new PubSubTopic();
				break;
				
			case EL_SERVICE :
				state = ParsingState.SERVICE;
				// A service takes its name and interface from attributes, while a pubsub_topic is
				// given its name later by a topic_name child.
				topicDef = new Service(attributes.getValue(ATTR_NAME), attributes.getValue(ATTR_INTERFACE));
				break;
	
			default : 
				throw new RuntimeException("unexpected element: " + localName);
		}
	}
	
	private void startMethod(String uri, String localName, String qName, Attributes attributes) {
		if (EL_METHOD.equals(localName)) {
			state = ParsingState.METHOD;
			method = new Method(attributes.getValue(ATTR_NAME));
		} else {
			throw new RuntimeException("unexpected element: " + localName);
		}
	}
	
	private void parsePubSub(String uri, String localName, String qName, Attributes attributes) {
		// While a MAL implementation element is open, each child tag is copied as text instead of
		// being read.
		if (malConfig != null) {
			appendXmlStart(localName, qName, attributes);
		} else {
			switch (localName) {
				case EL_URI :
					// Each text element starts a fresh buffer and saves the current state, so that
					// its end tag can return to it.
					characters = new StringBuilder();
					parentState = state;
					state = ParsingState.ADDRESS_URI;
					break;
				case EL_TOPIC_NAME :
					characters = new StringBuilder();
					parentState = state;
					state = ParsingState.TOPIC_NAME;
					break;
				case EL_TOPIC_TYPE :					
					characters = new StringBuilder();
					parentState = state;
					state = ParsingState.TOPIC_TYPE;
					break;
				case EL_PERFORMANCE : 
					// If rate_hz or latency_ms is missing or not a number, parseDouble or
					// parseLong throws and the parse stops.
					topicDef.setPerformance(new Performance(Double.parseDouble(attributes.getValue(ATTR_RATE_HZ)), 
							Long.parseLong(attributes.getValue(ATTR_LATENCY_MS)),
							StringUtils.parseBoolean(attributes.getValue(ATTR_SYNCHRONOUS))));
					break;
				case EL_QOS : 
					((PubSubTopic)topicDef).setQos(new PubSubQoS(Double.parseDouble(attributes.getValue(ATTR_LATENCY_MS)),
							Double.parseDouble(attributes.getValue(ATTR_DEADLINE_MS))));
					break;
				// The mal element only changes state; its dds, zpb, opc or mudapi children then
				// arrive through the MAL branch of startElement.
				case EL_MAL : 
					parentState = state;
					state = ParsingState.MAL;
					break;
				case EL_DDS : 
					// The buffer starts empty, and the dds tags themselves are added back when the
					// element closes.
					characters = new StringBuilder();
					malConfig = MalImplementation.DDS;
					break;	
				case EL_ZPB : 
					characters = new StringBuilder();
					malConfig = MalImplementation.ZPB;
					break;					
				case EL_OPC : 
					characters = new StringBuilder();
					malConfig = MalImplementation.OPC;
					break;					
				case EL_MUDAPI : 
					characters = new StringBuilder();
					malConfig = MalImplementation.MUDPI;
					break;	
				default : 
					throw new RuntimeException("unexpected element parsing <pubsub_topic>: " + localName);
		}
		}
	}

	/**
	 * Handles address, performance and MAL as parsePubSub does, but qos here carries connection
	 * and reply timeouts and methods opens a list of methods; topic_name and topic_type are
	 * rejected.
	 */
	private void parseService(String uri, String localName, String qName, Attributes attributes) {
		if (malConfig != null) {
			appendXmlStart(localName, qName, attributes);
		} else {
			switch (localName) {
				case EL_URI :
					characters = new StringBuilder();
					parentState = state;
					state = ParsingState.ADDRESS_URI;
					break;
				case EL_PERFORMANCE : 
					topicDef.setPerformance(new Performance(Double.parseDouble(attributes.getValue(ATTR_RATE_HZ)), 
							Long.parseLong(attributes.getValue(ATTR_LATENCY_MS)),
							StringUtils.parseBoolean(attributes.getValue(ATTR_SYNCHRONOUS))));
					break;
				case EL_QOS :
					((Service)topicDef).setQos(new ServiceQoS(Double.parseDouble(attributes.getValue(ATTR_CONNECTION_T_O_SEC)),
							Double.parseDouble(attributes.getValue(ATTR_REPLY_T_O_SEC))));
					parentState = null;
					break;
				case EL_METHODS :
					parentState = state;
					// The state returns to SERVICE when methods closes, through the parentState
					// saved here.
					state = ParsingState.METHODS;
					break;				
				case EL_MAL : 
					parentState = state;
					state = ParsingState.MAL;
					break;
				case EL_DDS : 
					characters = new StringBuilder();
					malConfig = MalImplementation.DDS;
					break;	
				case EL_ZPB : 
					characters = new StringBuilder();
					malConfig = MalImplementation.ZPB;
					break;					
				case EL_OPC : 
					characters = new StringBuilder();
					malConfig = MalImplementation.OPC;
					break;					
				case EL_MUDAPI : 
					characters = new StringBuilder();
					malConfig = MalImplementation.MUDPI;
					break;	
				default : 
					throw new RuntimeException("unexpected element parsing <service>: " + localName);
		}
		}
	}
	
	private void parseMethod(String uri, String localName, String qName, Attributes attributes) {
		// A non-null buffer means is_configuration is open, and that element may not contain child
		// tags.
		if (characters != null) {
			throw new RuntimeException("unexpected element parsing method <is_configuration>: " + localName);
		}
		switch (localName) {
			case EL_PERFORMANCE : 
				method.setPerformance(new Performance(Double.parseDouble(attributes.getValue(ATTR_RATE_HZ)), 
						Long.parseLong(attributes.getValue(ATTR_LATENCY_MS)),
						StringUtils.parseBoolean(attributes.getValue(ATTR_SYNCHRONOUS))));
				break;
			case EL_QOS :
				method.setQos(new ServiceQoS(Double.parseDouble(attributes.getValue(ATTR_CONNECTION_T_O_SEC)),
						Double.parseDouble(attributes.getValue(ATTR_REPLY_T_O_SEC))));
				break;
			case EL_IS_CONFIG :				
				// The buffer collects the boolean text, which endElement parses and then clears.
				characters = new StringBuilder();
				break;
			default : 
				throw new RuntimeException("unexpected element parsing <method>: " + localName);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		switch (state) {
			case TOPIC_NAME :
			case TOPIC_TYPE :
			case ADDRESS_URI :
			case MAL :
			case METHOD :
				characters.append(ch, start, length);
				break;

			default : 
				break;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Captured MAL content is closed first, and only end tags it does not consume reach the
		// switch. End tags with no case, such as include, performance and qos, change nothing.
		if ((malConfig != null) && appendXmlEnd(localName, qName)) {
			return;
		} 
		switch (localName) {
			case EL_TOPICS : 
				this.state = ParsingState.ROOT;
				// Devices are handed over only after the whole file has been read.
				topics.addIncludedDevices(devices);
				break;
			case EL_DEVICE : 
				devices.put(currentDevice.getName(), currentDevice);
				currentDevice = null;
				this.state = ParsingState.DEVICE;
				break; 
				
			case EL_PUB_SUB :
			case EL_SERVICE :
				state = ParsingState.TOPIC_INTERFACE;
				// The interface joins the device only once it is complete, after its children have
				// set the URI, QoS and MAL settings.
				currentDevice.addInterface(topicDef);
				topicDef = null;
				break;
				
			case EL_URI :
				// The URI text element returns to the PUB_SUB or SERVICE state it was opened from.
				topicDef.setUri(new AddressUri(characters.toString()));
				state = parentState;
				parentState = null;
				characters = null;
				break;
			case EL_TOPIC_NAME :
				((PubSubTopic)topicDef).setTopicName(characters.toString());
				state = parentState;
				parentState = null;
				characters = null;
				break;
			case EL_TOPIC_TYPE :
				((PubSubTopic)topicDef).setTopicType(characters.toString());
				state = parentState;
				parentState = null;
				characters = null;
				break;				
			case EL_MAL :
				// A nonzero nestedMal here means depth tracking did not return to zero; the count
				// is logged and then reset.
				if ((nestedMal > 0) && logger.isErrorEnabled()) {
					logger.error("Incorrectly detecting MAL config nested elements.");
				}
				state = parentState;
				parentState = null;
				nestedMal = 0;
				break;
				
			case EL_METHODS :
				state = parentState;
				parentState = null;
				break;
			case EL_METHOD :
				state = ParsingState.METHODS;
				((Service)topicDef).getMethods().add(method);
				method = null;
				break;
				
			case EL_DDS :
				if ((nestedMal > 0) && logger.isErrorEnabled()) {
					logger.error("Incorrectly detecting MAL config nested elements.");
				}
				// The opening and closing dds tags were never captured, so they are put back
				// around the buffered content.
				topicDef.getMalConfiguration().setDds("<dds>" + characters.toString() + "</dds>");
				characters = null;
				malConfig = null;
				nestedMal = 0;
				break;
			case EL_ZPB :
				if ((nestedMal > 0) && logger.isErrorEnabled()) {
					logger.error("Incorrectly detecting MAL config nested elements.");
				}
				topicDef.getMalConfiguration().setZpb("<zpb>" + characters.toString() + "</zpb>");
				characters = null;
				malConfig = null;
				nestedMal = 0;
				break;
			case EL_OPC :
				if ((nestedMal > 0) && logger.isErrorEnabled()) {
					logger.error("Incorrectly detecting MAL config nested elements.");
				}
				topicDef.getMalConfiguration().setOpc("<opc>" + characters.toString() + "</opc>");
				characters = null;
				malConfig = null;
				nestedMal = 0;
				break;
			case EL_MUDAPI :
				if ((nestedMal > 0) && logger.isErrorEnabled()) {
					logger.error("Incorrectly detecting MAL config nested elements.");
				}
				topicDef.getMalConfiguration().setMudApi("<mudapi>" + characters.toString() + "</mudapi>");
				characters = null;
				malConfig = null;
				nestedMal = 0;
				break;
				
			case EL_IS_CONFIG :
				// The text is read with StringUtils.parseBoolean, and the buffer is cleared so
				// that parseMethod accepts further children.
				method.setConfiguration(StringUtils.parseBoolean(characters.toString()));
				characters = null;
				break;
		}
	}
	
	/**
	 * Entry point for a top-level file. A fresh map collects every included file and is attached
	 * to the result, so callers can reach included Topics by absolute path.
	 */
	public static Topics parse(String path, GeneratorConfig config) throws IOException, ParserConfigurationException, SAXException {
		final Map<String, Topics> includedTopicsMap = new HashMap<>();
		
		Topics topics = parse(path, config, includedTopicsMap);
		topics.setIncludedTopicsMap(includedTopicsMap);
		return topics;
	}
	
	/**
	 * Called directly for includes, so they share the caller's map.
	 */
	public static Topics parse(String path, GeneratorConfig config, Map<String, Topics> includedTopicsMap) 
		throws IOException, ParserConfigurationException, SAXException {
		
		if (logger.isInfoEnabled()) {
			logger.info("Parsing '" + path + "'...");
		}
		try (InputStream stream = new java.io.FileInputStream(path)) {
		    SAXParser parser = SaxParserHelper.createSAXParser(config, logger);
		    String schemaName = "schemas/icd_topic_definition.xsd";
			
			// The schema is looked up on the classpath, first at schemas/ and then at
			// resources/schemas/; if neither is found, the file is parsed with no schemaSource
			// set.
			InputStream resourceAsStream = TopicContentHandler.class.getClassLoader()
					.getResourceAsStream(schemaName);
			
			if (null == resourceAsStream) {
				String schemaPath = "resources/" + schemaName;
				resourceAsStream = IcdTypeContentHandler.class.getClassLoader()
						.getResourceAsStream(schemaPath);
				if (null != resourceAsStream) {
					schemaName = schemaPath;
				}
			}
			if (null != resourceAsStream) {
				try {
					// If the parser rejects the schemaSource property, the failure is logged only
					// at trace level and parsing goes on.
					parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", resourceAsStream);	
					if (logger.isInfoEnabled()) {
						logger.info("Using schema URL: " 
								+ TopicContentHandler.class.getClassLoader().getResource(schemaName));
					}
				} catch (final Throwable e) {
					if (logger.isTraceEnabled()) {
						logger.trace("Failed to locate schema!", e);
					}
				}
		    }
		    
		    // create XML reader
		    XMLReader xmlReader = parser.getXMLReader();
		    // assign our own ContentHandler
		    TopicContentHandler handler = new TopicContentHandler(path, config, includedTopicsMap);
		    // A new handler per file keeps the state machine fresh for each parse.
		    xmlReader.setContentHandler(handler);
		    
		    // read XML file
		    xmlReader.parse(new InputSource(stream));
		    if (null != resourceAsStream) {
		    	// The schema stream is closed here, while try-with-resources closes the file
		    	// stream.
		    	resourceAsStream.close();
		    }
		    if (logger.isInfoEnabled()) {
				logger.info("File '" + path + "' successfully parsed.");
			}
		    // Returns the model built by this handler; included files are reached through the
		    // shared map and the recorded Include entries.
		    return handler.getTopics();
		}
	}
}
