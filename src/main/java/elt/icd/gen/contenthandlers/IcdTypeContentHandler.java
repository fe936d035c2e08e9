/*
 * Parses an ICD type-definition XML file with SAX into a model Module, creating packages,
 * structures, unions, enums, exceptions, interfaces, methods and constants as their start tags
 * arrive. startElement first echoes each tag into the module's content description, then hands the
 * tag to a handler chosen by a ParsingState that records what kind of element encloses it.
 * endElement echoes the closing tag, moves the state back out and clears the matching working
 * field. A stack of open packages gives the scope for looking up named types, while activeElement,
 * activeMethod and caseDiscriminator hold what child elements are added to. An include element
 * starts a recursive parse through the static parse method, and every level shares one map of
 * parsed files keyed by absolute path.
 */
package elt.icd.gen.contenthandlers;

import elt.icd.gen.ModelException;
import elt.icd.gen.model.Array;
import elt.icd.gen.model.Blob;
import elt.icd.gen.model.EnumType;
import elt.icd.gen.model.Include;
import elt.icd.gen.model.Interface;
import elt.icd.gen.model.Member;
import elt.icd.gen.model.Method;
import elt.icd.gen.model.Parameter;
import elt.icd.gen.model.StandaloneType;
import elt.icd.gen.model.Structure;
import elt.icd.gen.model.Timestamp;
import elt.icd.gen.model.Type;
import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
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
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as both the SAX content handler and the lexical handler, so it sees XML comments as well as
 * elements. One instance serves one file, and its module is only complete once the parser has
 * returned.
 */
public class IcdTypeContentHandler extends DefaultHandler implements LexicalHandler
{
	private static final Logger logger = LogManager.getLogger(IcdTypeContentHandler.class.getName());

    private final String moduleName;
    /**
     * Base location used by findXmlFile to resolve include hrefs relative to the file being
     * parsed.
     */
    private final java.io.File moduleFile;
    private final elt.icd.gen.GeneratorConfig config;
    /**
     * Shared by the parse of a file and every nested include parse, mapping an absolute path to
     * its parsed module, or to an empty placeholder module while that file is still being parsed.
     */
    private final Map<String, elt.icd.gen.model.Module> includedModuleMap;

    /**
     * resolveType returns these same two instances whenever an attribute names "blob" or
     * "timestamp", so every use within one file refers to one object.
     */
    private final Blob blob;
    private final Timestamp timestamp;


    /**
     * moduleName is used both as the module's name and as the file path that include resolution
     * starts from.
     */
    public IcdTypeContentHandler(String moduleName, elt.icd.gen.GeneratorConfig config, Map<String, elt.icd.gen.model.Module> includedModuleMap)
    {
        this.moduleName = moduleName;
        this.moduleFile = new java.io.File(moduleName);
        this.config = config;
        this.includedModuleMap = includedModuleMap;

        // container module for the built-in MAL types (Blob, Timestamp)
        elt.icd.gen.model.Module malTypes = new elt.icd.gen.model.Module("malTypes", new HashMap<>());

        // The built-in types sit in a chain of packages elt, mal, types that belongs to a separate
        // module named malTypes, not to the module being parsed.
        elt.icd.gen.model.Package eltPack = new elt.icd.gen.model.Package(malTypes, "elt");
        elt.icd.gen.model.Package malPack = new elt.icd.gen.model.Package(eltPack, "mal");
        elt.icd.gen.model.Package typePack = new elt.icd.gen.model.Package(malPack, "types");
        blob = new Blob(typePack, "Blob");
        timestamp = new Timestamp(typePack, "Timestamp");
    }

    // LexicalHandler

    @Override
    public void startDTD(String name, String publicId, String systemId) throws org.xml.sax.SAXException
    {
    }

    @Override
    public void endDTD() throws org.xml.sax.SAXException
    {
    }

    @Override
    public void startEntity(String name) throws org.xml.sax.SAXException
    {
    }

    @Override
    public void endEntity(String name) throws org.xml.sax.SAXException
    {
    }

    @Override
    public void startCDATA() throws org.xml.sax.SAXException
    {
    }

    @Override
    public void endCDATA() throws org.xml.sax.SAXException
    {
    }

    /**
     * Copies each XML comment back out with its delimiters and a newline, so comments stay in the
     * content description between the tags around them, in document order.
     */
    @Override
    public void comment(char[] ch, int start, int length) throws org.xml.sax.SAXException
    {
        module.appendToContentDescription("<!--" + new String(ch, start, length) + "-->\n");
    }

    // ContentHandler

    @Override
    public void startDocument()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Starting parsing a document.");
        }

        // A new Module is created at the start of every document, and the include map is passed on
        // to it; getModule returns this object after parsing.
        module = new elt.icd.gen.model.Module(moduleName, includedModuleMap);
    }

    @Override
    public void endDocument()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Ended parsing the document.");
        }
    }

    /**
     * Returns the innermost open package, or null when no package element is open; lookups for
     * nonBasic types, base types, extends and throws all go through it.
     */
    public elt.icd.gen.model.Package getCurrentPackage()
    {
        return packageStack.isEmpty() ? null : packageStack.getLast();
    }


    /**
     * One package is pushed for each package start tag and popped at its end tag, so the last
     * entry is always the innermost open package.
     */
    private final Deque<elt.icd.gen.model.Package> packageStack = new ArrayDeque<>();
    /**
     * Holds the struct, union, enum, interface or exception whose children are being read; each
     * child handler casts it to the class that matches the current state.
     */
    private StandaloneType activeElement;
    private elt.icd.gen.model.Module module;

    public elt.icd.gen.model.Module getModule()
    {
        return module;
    }

    /**
     * Reads the common pair of attributes: "type" for the kind and "nonBasicTypeName" for a
     * user-defined type name.
     */
    private Type resolveType(Attributes attributes)
    {
        return resolveType(attributes, "type", "nonBasicTypeName");
    }

    /**
     * Maps the type keyword to a model type, then wraps it in an Array if arrayDimensions is
     * present. For example, type="long" with arrayDimensions="[2,3]" gives a fixed-size Array of
     * long with dimensions {2,3}. arrayDimensions="(10)" instead gives a bounded variable-size
     * array of 10. Whichever attribute names are passed in, the dimensions are always read from
     * "arrayDimensions".
     */
    private Type resolveType(Attributes attributes, String typeAttrName, String nonBasicTypeNameAttrName)
    {
        Type type;

        String typeAttr = attributes.getValue(typeAttrName);
        switch (typeAttr)
        {
            case "void":
                type = elt.icd.gen.model.Void.INSTANCE;
                break;
            case "timestamp":
                type = timestamp;
                break;
            case "blob":
                type = blob;
                break;
            // A user-defined type must already be defined and visible through the current package,
            // or parsing stops with "unknown type".
            case "nonBasic":
            {
                String typeName = attributes.getValue(nonBasicTypeNameAttrName);

                type = getCurrentPackage().lookup(typeName);
                if (type == null)
                {
                    throw new RuntimeException("unknown type: " + typeName);
                }
                break;
            }
            default:
            {
                // Integer.parseInt(null) throws NumberFormatException, so a string whose
                // stringMaxLength is missing or not a number is built without a maximum length.
                if (typeAttr.equals("string"))
                {
                    try
                    {
                        int maxLength = Integer.parseInt(attributes.getValue("stringMaxLength"));
                        type = elt.icd.gen.model.PrimitiveType.getPrimitiveType(typeAttr, maxLength);
                    }
                    catch (NumberFormatException e)
                    {
                        type = elt.icd.gen.model.PrimitiveType.getPrimitiveType(typeAttr);
                    }
                }
                else
                {
                    // Any other keyword is passed as it stands to PrimitiveType.getPrimitiveType.
                    type = elt.icd.gen.model.PrimitiveType.getPrimitiveType(typeAttr);
                }
                break;
            }
        }

        String arrayDimensions = attributes.getValue("arrayDimensions");
        // If the attribute is missing, empty or only whitespace, the element type is returned
        // unwrapped.
        if (arrayDimensions != null)
        {
            arrayDimensions = arrayDimensions.trim();
            if (!arrayDimensions.isEmpty())
            {
                boolean fixedSized;
                char first = arrayDimensions.charAt(0);
                char last = arrayDimensions.charAt(arrayDimensions.length() - 1);
                // The outer pair of brackets is the only thing that separates fixed-size ("[...]")
                // from bounded variable-size ("(...)"). Mixed or missing brackets are rejected.
                if (first == '[' && last == ']')
                {
                    fixedSized = true;
                }
                else if (first == '(' && last == ')')
                {
                    fixedSized = false;
                }
                else
                {
                    throw new RuntimeException("arrayDimensions must start/end with the'[]' (fixed-size array) or '()' (bounded variable-size array) brackets");
                }
                // remove first and last
                arrayDimensions = arrayDimensions.substring(1, arrayDimensions.length() - 1);

                // Each comma-separated piece must be a plain integer. Spaces inside the brackets
                // are not trimmed, so "[2, 3]" makes parseInt throw NumberFormatException.
                int[] dimensions = Arrays.stream(arrayDimensions.split(",")).mapToInt(Integer::parseInt).toArray();

                type = new Array(type, dimensions, fixedSized);
            }
        }
        return type;
    }

    /**
     * Records what kind of element encloses the current tag, and so which start handler gets its
     * children.
     */
    enum ParsingState
    {
        ROOT,
        MODULE,
        PACKAGE,
        STRUCTURE,
        UNION,
        ENUM,
        EXCEPTION,
        INTERFACE
    }

    private ParsingState state = ParsingState.ROOT;
    /**
     * The value from the latest caseDiscriminator element. It is attached to each union member
     * that follows and is cleared when the enclosing case element ends.
     */
    private String caseDiscriminator;
    /**
     * The method that following argument elements are added to. It is set when a method element
     * starts and cleared when it ends.
     */
    private Method activeMethod;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // The echo happens before dispatch, so the tag is recorded even when its handler then
        // throws.
        module.appendToContentDescription("<" + qName);
        int numberOfAttributes = attributes.getLength();
        for (int i = 0; i < numberOfAttributes; i++)
        {
            String attrName = attributes.getQName(i);
            // Attributes whose qualified name contains "xsi:" are left out of the echoed tag.
            if (!attrName.contains("xsi:"))
            {
                module.appendToContentDescription(" " + attrName + "=\"" + attributes.getValue(i) + "\"");
            }
        }
        module.appendToContentDescription(">\n");

        // Unknown tags are rejected in every state except PACKAGE, whose handler ignores them.
        switch (state)
        {
            case ROOT:
                startRoot(uri, localName, qName, attributes);
                break;
            case MODULE:
                startModule(uri, localName, qName, attributes);
                break;
            case PACKAGE:
                startPackage(uri, localName, qName, attributes);
                break;
            case STRUCTURE:
                startStructure(uri, localName, qName, attributes);
                break;
            case UNION:
                startUnion(uri, localName, qName, attributes);
                break;
            case ENUM:
                startEnum(uri, localName, qName, attributes);
                break;
            case EXCEPTION:
                startException(uri, localName, qName, attributes);
                break;
            case INTERFACE:
                startInterface(uri, localName, qName, attributes);
                break;
            default:
                throw new RuntimeException("unexpected state: " + state);
        }
    }

    private void startRoot(String uri, String localName, String qName,
            Attributes attributes)
    {
        // The document element must be "types". Anything else fails at once.
        if ("types".equals(localName))
        {
            state = ParsingState.MODULE;
        }
        else
        {
            throw new RuntimeException("unexpected element: " + localName);
        }
    }

    private void startModule(String uri, String localName, String qName,
            Attributes attributes)
    {
        switch (localName)
        {
            case "include":
            {
                String href = attributes.getValue("href");
                // The href is resolved by FileUtils against this module's file and the generator
                // configuration. A null result means the include could not be found.
                java.io.File file = findXmlFile(href);
                if (file == null)
                {
                    throw new RuntimeException("Missing include '" + href + "'!");
                }
                else
                {
                    String absolutePath = file.getAbsolutePath();
                    if (!includedModuleMap.containsKey(absolutePath))
                    {
                        try
                        {
                            // The recursive parse shares the map, so includes nested in the
                            // included file are also deduplicated. An empty module holds the
                            // entry meanwhile, so a file that includes this one back stops here.
                            includedModuleMap.put(absolutePath, new elt.icd.gen.model.Module(absolutePath, includedModuleMap));
                            elt.icd.gen.model.Module includedModule = parse(absolutePath, config, includedModuleMap);
                            // Replaces the placeholder with the fully parsed module once the
                            // nested parse returns.
                            includedModuleMap.put(absolutePath, includedModule);

                            // The included file's description is merged into this one only when it
                            // is parsed for the first time here. An already-known path adds
                            // nothing.
                            this.module.appendToContentDescription(includedModule.getContentDescription());
                        }
                        catch (Throwable t)
                        {
                            // Any failure in the nested parse, including a missing schema or a
                            // model error, is rethrown with the href that caused it.
                            throw new RuntimeException("Failed to parse include file '" + href + "'!", t);
                        }
                    }
                    else if (logger.isTraceEnabled())
                    {
                        logger.trace("File '" + absolutePath + "' already parsed.");
                    }
                    // The include is recorded on this module whether or not the file had to be
                    // parsed again.
                    Include include = new Include(href);
                    this.module.addInclude(include);
                }
                break;
            }

            case "package":
            {
                String packageName = attributes.getValue("name");
                // A top-level package gets the module as its parent, while nested packages get the
                // enclosing package (see startPackage).
                packageStack.addLast(new elt.icd.gen.model.Package(this.module, packageName));
                state = ParsingState.PACKAGE;
                break;
            }

            default:
                throw new RuntimeException("unexpected element: " + localName);
        }
    }

    /**
     * Protected so that a subclass can change how include files are located.
     */
    protected java.io.File findXmlFile(String file)
    {
        return FileUtils.findXmlFile(logger, file, this.moduleFile, this.config);
    }

    private void startPackage(String uri, String localName, String qName,
            Attributes attributes)
    {
        switch (localName)
        {
            case "package":
            {
                String packageName = attributes.getValue("name");
                // A nested package stays in state PACKAGE and is parented by the package that
                // encloses it.
                packageStack.addLast(new elt.icd.gen.model.Package(getCurrentPackage(), packageName));
                break;
            }
            case "struct":
            {
                String name = attributes.getValue("name");

                Structure structure;
                String baseTypeName = attributes.getValue("baseType");
                // A base type must already be defined and must itself be a Structure. Any other
                // kind of type ends parsing.
                if (baseTypeName != null)
                {
                    StandaloneType baseType = getCurrentPackage().lookup(baseTypeName);
                    if (baseType == null)
                    {
                        throw new RuntimeException("unknown type: " + baseTypeName);
                    }
                    if (baseType instanceof Structure)
                    {
                        structure = new Structure(getCurrentPackage(), name, (Structure)baseType);
                    }
                    else
                    {
                        throw new RuntimeException("Structure '" + name + "' base type is not a structure.");
                    }
                }
                else
                {
                    structure = new Structure(getCurrentPackage(), name);
                }

                // Tracing is switched on only when the "trace" attribute parses as true through
                // StringUtils.parseBoolean.
                if (StringUtils.parseBoolean(attributes.getValue("trace")))
                {
                    structure.enableTrace();
                }

                // Struct members that follow go to this structure until its end tag resets the
                // state to PACKAGE.
                state = ParsingState.STRUCTURE;
                activeElement = structure;
                break;
            }
            case "union":
            {
                String name = attributes.getValue("name");

                elt.icd.gen.model.Union union = new elt.icd.gen.model.Union(getCurrentPackage(), name);

                state = ParsingState.UNION;
                activeElement = union;
                break;
            }
            case "enum":
            {
                String name = attributes.getValue("name");

                EnumType enumType = new EnumType(getCurrentPackage(), name);

                state = ParsingState.ENUM;
                activeElement = enumType;
                break;
            }
            case "interface":
            {
                String name = attributes.getValue("name");

                Interface i = new Interface(getCurrentPackage(), name);

                state = ParsingState.INTERFACE;
                activeElement = i;
                break;
            }
            case "exception":
            {
                String name = attributes.getValue("name");

                elt.icd.gen.model.Exception exception = new elt.icd.gen.model.Exception(getCurrentPackage(), name);

                state = ParsingState.EXCEPTION;
                activeElement = exception;
                break;
            }

            // A constant takes its type from the same type and arrayDimensions attributes as
            // members, and its value string is passed on unparsed. This handler keeps no reference
            // to the Constant it creates.
            case "const":
            {
                String name = attributes.getValue("name");
                Type type = resolveType(attributes);
                String value = attributes.getValue("value");
                new elt.icd.gen.model.Constant(getCurrentPackage(), name, type, value);
                break;
            }

            // Other elements directly inside a package are not modelled, but they are still echoed
            // into the content description.
            default:
                break;
        }
    }

    private void startStructure(String uri, String localName, String qName,
            Attributes attributes)
    {
        if ("member".equals(localName))
        {
            String name = attributes.getValue("name");
            Type type = resolveType(attributes);
            // Marks the member as a key when the "key" attribute parses as true.
            boolean key = StringUtils.parseBoolean(attributes.getValue("key"));

            Member member = new Member(name, type, key);
            ((Structure)activeElement).addMember(member);
        }
        else
        {
            throw new RuntimeException("unexpected element: " + localName);
        }
    }

    private void startUnion(String uri, String localName, String qName,
            Attributes attributes)
    {
        switch (localName)
        {
            case "discriminator":
            {
                Type type = resolveType(attributes);
                ((elt.icd.gen.model.Union)activeElement).setDiscriminator(type);
                break;
            }
            case "caseDiscriminator":
                caseDiscriminator = attributes.getValue("value");
                break;
            // The case element itself carries nothing; its discriminator value arrives in a
            // separate caseDiscriminator child.
            case "case":
                break;

            case "member":
            {
                String name = attributes.getValue("name");
                Type type = resolveType(attributes);

                // The member's type is resolved before this check, so an unknown type is reported
                // before a missing case value.
                if (caseDiscriminator == null)
                {
                    throw new RuntimeException("undefined case discriminator");
                }

                Member member = new Member(name, type, this.caseDiscriminator);
                ((elt.icd.gen.model.Union)activeElement).addMember(member);
                break;
            }

            default:
                throw new RuntimeException("unexpected element: " + localName);
        }
    }

    private void startException(String uri, String localName, String qName,
            Attributes attributes)
    {
        if ("member".equals(localName))
        {
            String name = attributes.getValue("name");
            Type type = resolveType(attributes);

            Member member = new Member(name, type);
            ((elt.icd.gen.model.Exception)activeElement).addMember(member);
        }
        else
        {
            throw new RuntimeException("unexpected element: " + localName);
        }
    }

    private void startEnum(String uri, String localName, String qName,
            Attributes attributes)
    {
        if ("enumerator".equals(localName))
        {
            String name = attributes.getValue("name");
            ((EnumType)activeElement).addEnumerator(name);
        }
        else
        {
            throw new RuntimeException("unexpected element: " + localName);
        }
    }

    private void startInterface(String uri, String localName, String qName,
            Attributes attributes)
    {
        switch (localName)
        {
            // The extended interface must already be defined and must be an Interface.
            case "extends":
            {
                String interfaceName = attributes.getValue("interfaceName");
                StandaloneType baseInterfaceType = getCurrentPackage().lookup(interfaceName);
                if (baseInterfaceType == null)
                {
                    throw new RuntimeException("undefined Interface type: " + interfaceName);
                }
                if (baseInterfaceType instanceof Interface)
                {
                    ((Interface)activeElement).addExtends((Interface)baseInterfaceType);
                }
                else
                {
                    throw new RuntimeException("'" + interfaceName + "' is not Interface type");
                }
                break;
            }
            // A "throws" name must refer to an Exception that is already defined. A missing
            // methodType or "two-way" means TWOWAY, "ami" means AMI, and anything else is
            // rejected.
            case "method":
            {
                String name = attributes.getValue("name");
                String methodTypeString = attributes.getValue("methodType");
                String throwName = attributes.getValue("throws");
                StandaloneType throwParameterType = null;
                if (throwName != null)
                {
                    throwParameterType = getCurrentPackage().lookup(throwName);
                    if (throwParameterType == null)
                    {
                        throw new RuntimeException("undefined Exception type: " + throwName);
                    }
                    else if (!(throwParameterType instanceof elt.icd.gen.model.Exception))
                    {
                        throw new RuntimeException("'" + throwName + "' is not Exception type");
                    }
                }
                Method.MethodType methodType;
                if (methodTypeString == null || methodTypeString.equals("two-way"))
                {
                    methodType = Method.MethodType.TWOWAY;
                }
                else if (methodTypeString.equals("ami"))
                {
                    methodType = Method.MethodType.AMI;
                }
                else
                {
                    throw new RuntimeException("unknown method type; " + methodTypeString);
                }
                // The return type uses the returnType and nonBasicReturnTypeName attributes, but
                // any arrayDimensions attribute on the method still turns it into an array.
                Type returnType = resolveType(attributes, "returnType", "nonBasicReturnTypeName");

                try
                {
                    Method method = new Method(name, returnType, (elt.icd.gen.model.Exception)throwParameterType, methodType);
                    ((Interface)activeElement).addMethod(method);
                    // Set only after the method has been added, so arguments never attach to a
                    // method that the interface refused.
                    activeMethod = method;
                }
                catch (ModelException e)
                {
                    // The model error is wrapped with the method name and the interface's full C++
                    // name, keeping the original as the cause.
                    throw new ModelException("Failed to add method " + name + " to interface " + activeElement.getCppFullName(), e);
                }
                break;
            }
            case "argument":
            {
                String name = attributes.getValue("name");
                // The argument's type is resolved before the activeMethod check, so a type error
                // wins over a misplaced argument.
                Type type = resolveType(attributes);
                if (activeMethod == null)
                {
                    throw new RuntimeException("method element expected");
                }
                try
                {
                    Parameter parameter = new Parameter(name, type);

                    activeMethod.addParameter(parameter);
                }
                catch (ModelException e)
                {
                    throw new ModelException("Failed to add parameter " + name + " to method " + activeMethod.getName() + "of " + activeElement.getCppFullName(), e);
                }
                break;
            }

            default:
                throw new RuntimeException("unexpected element: " + localName);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        module.appendToContentDescription("</" + qName + ">\n");

        // The closing tag is echoed first, and tags not listed below change no state.
        switch (localName)
        {
            // A "module" end tag returns the state to ROOT.
            case "module":
                state = ParsingState.ROOT;
                break;
            case "package":
                // Closing the outermost package drops back to MODULE, and closing a nested one
                // keeps PACKAGE.
                packageStack.removeLast();

                state = packageStack.isEmpty() ? ParsingState.MODULE : ParsingState.PACKAGE;
                break;
            case "struct":
            case "union":
            case "enum":
            case "interface":
            case "exception":
                // Ending any top-level type returns to package level, so stale casts on the next
                // child element cannot happen.
                state = ParsingState.PACKAGE;
                activeElement = null;
                break;

            case "method":
                activeMethod = null;
                break;

            case "case":
                // Clearing here makes a member in a later case without its own caseDiscriminator
                // fail.
                caseDiscriminator = null;
                break;
        }
    }

    /**
     * Entry point for a top-level file. It starts with an empty include map, so no file counts as
     * already parsed.
     */
    public static elt.icd.gen.model.Module parse(String moduleName, elt.icd.gen.GeneratorConfig config)
            throws IOException, ParserConfigurationException, SAXException
    {
    	return parse(moduleName, config, new HashMap<>());
    }

    /**
     * Opens the file, creates a SAX parser through SaxParserHelper, attaches the type-definition
     * schema if it is on the classpath, and parses with a new handler. It returns that handler's
     * module. Runtime exceptions thrown by the handler propagate out of parser.parse to the
     * caller.
     */
    public static elt.icd.gen.model.Module parse(String moduleName, elt.icd.gen.GeneratorConfig config, Map<String, elt.icd.gen.model.Module> includedModuleMap)
            throws IOException, ParserConfigurationException, SAXException
    {
    	if (logger.isInfoEnabled())
            logger.info("Parsing '" + moduleName + "'...");

        try (java.io.InputStream inputStream = new java.io.FileInputStream(moduleName))
        {
            SAXParser saxParser = SaxParserHelper.createSAXParser(config, logger);

            // The schema is looked up as a class-loader resource, first under its plain path and
            // then under a "resources/" prefix.
            String schemaName = "schemas/icd_type_definition.xsd";
            // try the plain resource path first
            java.io.InputStream schemaStream = IcdTypeContentHandler.class.getClassLoader().getResourceAsStream(schemaName);
            // else try under "resources/"
            if (schemaStream == null)
            {
                schemaName = "resources/" + schemaName;
                schemaStream = IcdTypeContentHandler.class.getClassLoader().getResourceAsStream(schemaName);
            }
            if (schemaStream != null)
            {
                try
                {
                    // Uses the JAXP schemaSource property to pass the schema as a stream. If
                    // setting it fails, this is only traced and parsing goes on without that
                    // schema.
                    saxParser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", schemaStream);
                    if (logger.isInfoEnabled())
                    {
                        java.net.URL url = IcdTypeContentHandler.class.getClassLoader().getResource(schemaName);
                        logger.info("Using schema URL: " + url);
                    }
                }
                catch (Throwable t)
                {
                    if (logger.isTraceEnabled())
                        logger.trace("Failed to locate schema!", t);
                }
            }
            
            XMLReader parser = saxParser.getXMLReader();
            IcdTypeContentHandler contentHandler = new IcdTypeContentHandler(moduleName, config, includedModuleMap);
            // Registering the handler as lexical handler is what makes comment() receive XML
            // comments; the content handler alone does not get them.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);
            parser.setContentHandler(contentHandler);
            parser.parse(new InputSource(inputStream));
            if (schemaStream != null)
                schemaStream.close();

            if (logger.isInfoEnabled())
                logger.info("File '" + moduleName + "' successfully parsed.");
            // The module returned is the one built by the handler for this file, not an entry in
            // includedModuleMap.
            return contentHandler.getModule();
        }
    }
}
