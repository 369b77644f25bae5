/*
 * Wraps JAXP and JAXB for XSLT transforms into in-memory buffers, XSD validation of files, and
 * conversion between XML and JAXB objects. The transformToEntity overloads chain these steps. They
 * load the stylesheet from the classpath when given a resource name and transform the input. If a
 * correction is given, they parse the result into a DOM, let the XMLCorrection edit it and
 * serialise it back. Finally they unmarshal the bytes into the requested class. Every call builds
 * fresh factories and contexts, so calls share no state.
 */
package eu.quasarel.esub.builder.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLHelper
{

    /**
     * The caller reads the result with toByteArray or toString. An invalid stylesheet fails in
     * newTransformer before anything is written.
     */
    public static ByteArrayOutputStream transformXSL(Source xsl, Source xml) throws TransformerException
    {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = tFactory.newTransformer(xsl);

        transformer.transform(xml, new StreamResult(out));

        return out;
    }

    public static ByteArrayOutputStream transformXSL(String xslResource, Source xml) throws TransformerException, IOException
    {
        // The resource is looked up on the thread's context class loader and closed once the
        // transform returns. An absent resource gives a null stream, which try-with-resources
        // tolerates, so the error comes from the transformer instead.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(xslResource))
        {
            return transformXSL(new StreamSource(in), xml);
        }
    }
    
    /**
     * Validates against all given schemas combined into one Schema. Any violation throws
     * SAXException, and the file stream is closed either way.
     */
    public static void validateSchema(Path xmlSource, Source[] xsd) throws SAXException, IOException
    {
        Schema schema = getSchema(xsd);
        Validator validator = schema.newValidator();

        try(FileInputStream stream = new FileInputStream(xmlSource.toFile()))
        {
            Source source = new StreamSource(stream);

            validator.validate(source);
        }
    }

    public static Schema getSchema(Source xsd) throws SAXException
    {
        return getSchema(new Source[]
        {
            xsd
        });
    }

    public static Schema getSchema(Source[] xsd) throws SAXException
    {
        // The W3C XML Schema namespace selects XSD as the schema language.
        String schemaLang = "http://www.w3.org/2001/XMLSchema";
        SchemaFactory schemaFactory = SchemaFactory.newInstance(schemaLang);
        return schemaFactory.newSchema(xsd);
    }

    public static <T> T unmarshal(Class<T> clazz, InputStream xmlSource) throws JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // The cast is unchecked, so a result of another type surfaces as ClassCastException where
        // the caller assigns it.
        return (T) jaxbUnmarshaller.unmarshal(xmlSource);
    }

    public static void marshal(Path xmlFile, Object entity) throws JAXBException, SAXException
    {
        // The context is built from the entity's runtime class. The target file is written as
        // formatted UTF-8, replacing any previous content.
        JAXBContext jaxbContext = JAXBContext.newInstance(entity.getClass());
        Marshaller marshaller = jaxbContext.createMarshaller();

        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        marshaller.marshal(entity, xmlFile.toFile());
    }

    public static <T> T transformToEntity(Class<T> clazz, String xslResource, Source xml) throws Exception
    {
        // Same as the four-argument form with no correction step.
        return transformToEntity(clazz, xslResource, xml, null);
    }
    
    public static <T> T transformToEntity(Class<T> clazz, String xslResource, Source xml, XMLCorrection correction) throws Exception
    {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(xslResource))
        {
            Source xslDoc = new StreamSource(in);

            return transformToEntity(clazz, xslDoc, xml, correction);
        }
    }

    public static <T> T transformToEntity(Class<T> clazz, Source xslDoc, Source xml) throws Exception
    {
        return transformToEntity(clazz,xslDoc,xml,null);
    }
    
    public static <T> T transformToEntity(Class<T> clazz, Source xslDoc, Source xml, XMLCorrection correction) throws Exception
    {
        ByteArrayOutputStream xmlResult = transformXSL(xslDoc, xml);
        
        // Without a correction, the transform output is unmarshalled as is. With one, the output
        // makes a round trip through DOM so the correction can edit the nodes the stylesheet
        // produced.
        if(correction != null)
        {
            // The factory keeps its defaults, so parsing is not namespace aware, and corrections
            // see elements by qualified name.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new ByteArrayInputStream(xmlResult.toByteArray()));
            
            correction.apply(doc);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A Transformer created without a stylesheet is an identity copy, here serialising the
            // edited DOM back to bytes.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new ByteArrayOutputStream());

            transformer.transform(source, result);
            
            // The cast holds because the StreamResult was built over a ByteArrayOutputStream just
            // above.
            xmlResult = (ByteArrayOutputStream) result.getOutputStream();
        }

        return unmarshal(clazz, new ByteArrayInputStream(xmlResult.toByteArray()));
    }
}
