/*
 * Checks an XML file against an XML Schema file and reports the result as a boolean, logging I/O
 * and parse failures instead of throwing them. The path overload wraps both strings in File
 * objects and delegates. The File overload compiles the schema, makes a validator, turns off
 * external DTD access where supported, and then streams the document through it. The logger comes
 * from the logger manager unless the constructor is given one.
 */
package com.platform.perf.commons.xml;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xml.utils.DefaultErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {

    private static MessageUtil msgUtil     = new MessageUtil("com/platform/perf/commons/Resources");
    private Logger      logger = LoggerManager.getLogger(XmlHelper.class.getName());

    public XmlHelper() {

    }

    public XmlHelper(Logger logger) {
        this.logger = logger;
    }

    public boolean validate(String xml, String schema) {
        return validate(new File(xml), new File(schema));
    }

    public boolean validate(File xml, File schema) {
        FileInputStream xmlStream = null;
        try {
            // This is the W3C XML Schema namespace, so the schema file must be an XSD.
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            schemaFactory.setErrorHandler(new DefaultErrorHandler());
            // A schema that cannot be read or compiled throws here and ends with false from the
            // catch blocks below.
            Schema schemaXSD = schemaFactory.newSchema(schema);
            Validator validator = schemaXSD.newValidator();
            try {
                // Keep the validated document from loading external DTDs and entities
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (SAXException ignored) {
                // property not supported by this validator implementation
            }
            xmlStream = new FileInputStream(xml);
            SAXSource saxSource = new SAXSource(new InputSource(xmlStream));
            // With no error handler on the validator, the first validation error is thrown as a
            // SAXException, so reaching the next line means the document is valid.
            validator.validate(saxSource);
            return true;

        } catch (IOException ex) {
            // The message names the XML file even when the schema file caused the failure.
            logger.error(msgUtil.getMessage("perf.file.parse.error", xml.getAbsolutePath()), ex);
            return false;
        } catch (SAXException ex) {
            logger.error(msgUtil.getMessage("perf.file.parse.error", xml.getAbsolutePath()), ex);
            return false;
        } finally {
            // The stream is still null when the failure came before the file was opened.
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException ignored) {
                    // nothing useful to do on close failure
                }
            }
        }

    }

}
