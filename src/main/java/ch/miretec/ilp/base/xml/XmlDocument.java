/*
 * Holds a JDOM document and a wrapper around its root element, built by parsing a file, a URL or a
 * string, or from an existing element, and written back with saveIndented. File reading and saving
 * share the compressed flag and the stream filter: reading decrypts and then gunzips, while
 * writing gzips inside encryption, so a saved file reads back with the same settings. Parse
 * failures become XmlException, carrying line and column where known; saving reports failure only
 * through its boolean result.
 */
package ch.miretec.ilp.base.xml;

import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.HttpsUtils;
import ch.miretec.ilp.base.text.ProxyConfigurator;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * 
 * Services for reading, parsing and writing xml.
 * 
 */
public class XmlDocument {
	private static Logger logger = Logger.getLogger(XmlDocument.class);
 
	private Document document;
	private boolean compressed;
	private DesEncrypter filter;
	private XmlElement root;

	public XmlDocument(File file) throws XmlException {
		this(file, null);
	}

	public XmlDocument(File file, EntityResolver entityResolver)
			throws XmlException {
		this(file, entityResolver, false, null);
	}

	public XmlDocument(File file, EntityResolver entityResolver,
			boolean compressed, DesEncrypter streamFilter) throws XmlException {
		// The flag and filter are stored first because the stream chain below, and any later save,
		// read them through the getters.
		setCompressed(compressed);
		setStreamFilter(streamFilter);

		SAXBuilder builder = new SAXBuilder();
		if (entityResolver != null) {
			builder.setEntityResolver(entityResolver);
		} else {
			builder.setEntityResolver(emptyEntityResolver());
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);

			// Order matters: decryption must wrap the raw file and gunzip must wrap the decrypted
			// bytes, the inverse of the chain saveIndented builds.
			if (getStreamFilter() != null) {
				inputStream = getStreamFilter().newDecryptingStream(inputStream);
			}

			if (isCompressed()) {
				inputStream = new GZIPInputStream(inputStream);
 			}

			setDocument(builder.build(inputStream));
			if(getDocument() != null) {
				root = new XmlElement(getDocument().getRootElement());
			}
		} catch (JDOMException e) {
			String msg = describeError(e);
			throw new XmlException(
					"Invalid xml structure in file: " + file + ". Details: "
							+ msg, e);
		} catch (IOException e) {
			throw new XmlException("Error reading file: " + file, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.warn("Could not close inputStream of: " + file);
				}
			}
		}
 	}

	private String describeError(JDOMException e) {
		String msg = e.getLocalizedMessage();
		if (e.getCause() instanceof SAXParseException) {
			SAXParseException saxParseException = (SAXParseException) e.getCause();
			msg += ". Line " + saxParseException.getLineNumber();
			msg += " Column " + saxParseException.getColumnNumber();
			msg += " System ID: " + saxParseException.getSystemId();
		}
		return msg;
	}

	/**
	 * Each call returns a resolver that answers every external entity or DTD reference with empty
	 * text, so parsing never reads the referenced system ID.
	 */
	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}

	public XmlDocument(URL inputSystemId) throws XmlException {

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(emptyEntityResolver());
		try {
			URLConnection connection = inputSystemId.openConnection();
			// Proxy and HTTPS settings must be applied before getInputStream, which is what opens
			// the connection.
			new ProxyConfigurator().addProxyAuthHeader(connection);
			HttpsUtils.configureHttps(connection);
 			InputStream inputStream = connection.getInputStream();
			try {

			if (getStreamFilter() != null) {
				inputStream = getStreamFilter().newDecryptingStream(inputStream);
			}

			if (isCompressed()) {
				inputStream = new GZIPInputStream(inputStream);
 			}
			setDocument(builder.build(inputStream));
			} finally {
				inputStream.close();
			}
			if(getDocument() != null) {
				root = new XmlElement(getDocument().getRootElement());
			}

		} catch (JDOMException e) {
			String msg = describeError(e);
			throw new XmlException(
					"Invalid xml structure in URL: "
							+ TextUtils.urlWithoutQuery(inputSystemId)
							+ ". Details: " + msg, e);
		} catch (IOException e) {
 			// The message is passed through TextUtils.stripQuery, and no cause is attached.
 			throw new XmlException(TextUtils.stripQuery(e.getLocalizedMessage()));
		}
	}


	public XmlDocument(String xmlData) throws XmlException {
		this(xmlData, null);
	}

	public XmlDocument(String xmlData, EntityResolver entityResolver)
			throws XmlException {
 		SAXBuilder builder = new SAXBuilder();

 		builder.setEntityResolver(entityResolver != null ? entityResolver : emptyEntityResolver());

		try {
			setDocument(builder.build(new StringReader(xmlData)));
			if(getDocument() != null) {
				root = new XmlElement(getDocument().getRootElement());
			}
		} catch (JDOMException e) {
			String msg = describeError(e);
			throw new XmlException(
					"Invalid xml structure in xmlData. Details: " + msg, e);
		} catch (IOException e) {
			throw new XmlException("Error reading xmlData", e);
		}
	}

	public XmlDocument(XmlElement root) {
		// The wrapped element becomes the document root without being copied, so it must not
		// already have a parent; JDOM rejects an attached element. Changes made through either
		// object are seen by both.
		setDocument(new Document(root.getDomElement()));
		this.root = root;
	}

	public static XmlDocument load(File file) throws XmlException {
		return new XmlDocument(file);
	}

	public static XmlDocument loadFiltered(File file, boolean compressed,
			DesEncrypter filter) throws XmlException {
		
		// Files loaded this way resolve entities through LocalEntityResolver rather than the empty
		// resolver that load uses.
		EntityResolver entityResolver = LocalEntityResolver.getInstance();
		return new XmlDocument(file,entityResolver,compressed,filter);
	}

	public static XmlDocument loadUrl(URL url) throws XmlException {
		return new XmlDocument(url);
	}

	public static XmlDocument fromRoot(XmlElement xmlElement) {
		return new XmlDocument(xmlElement);
	}

	public XmlElement getRoot() {
		return root;
	}

	public boolean save(File file, boolean compact) {
		return saveIndented(file, compact, false);
	}

	/**
	 * compact picks compact over pretty output; format only turns on expanding empty elements,
	 * writing <a></a> instead of <a/>.
	 */
	public boolean saveIndented(File file, boolean compact, boolean format) {

		try {
			// The parent directory is created first; when that fails, nothing is written and false
			// is returned.
			FileUtils.forceMkdir(file.getParentFile());
		} catch (IOException e) {
			logger.error("Directory for " + TextUtils.stripQuery(file.getAbsoluteFile().toString()) + " could not be created",e);

			return false;
		}
		Format outputFormat;
		if (compact) {
			outputFormat = Format.getCompactFormat();
		} else {
			outputFormat = Format.getPrettyFormat();
		}
		outputFormat.setExpandEmptyElements(format);

		XMLOutputter outputter = new XMLOutputter(outputFormat);

		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			// The file stream is wrapped in encryption first and gzip second, so data is
			// compressed before it is encrypted.
			if (getStreamFilter() != null) {
				outputStream = getStreamFilter().newEncryptingStream(
						outputStream);
			}
			if (isCompressed()) {
				outputStream = new GZIPOutputStream(outputStream);
			}
			outputter.output(getDocument(), outputStream);
			return true;
		} catch (FileNotFoundException e) {
			logger.error(
					"File " + TextUtils.stripQuery(file.getAbsoluteFile().toString())
							+ " not found to write xml document", e);
		} catch (IOException e) {
			logger.error(
					"Could not write to " + TextUtils.stripQuery(file.getAbsoluteFile().toString())
							+ " to output xml document", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.warn("Could not close file: " + file, e);
				}
			}
		}

		return false;
	}

	/**
	 * ElementFilter treats the string as an element name, and Document.getContent looks only at
	 * the document's top-level content. The result is therefore the root when its name matches,
	 * and otherwise defaultVal. For a root <book>, selectFirst("book", d) returns it and
	 * selectFirst("title", d) returns d.
	 */
	public XmlElement selectFirst(String xpath, XmlElement defaultVal) {
		ElementFilter expression;

		expression = new ElementFilter(xpath);
		List<Element> nodes = getDocument().getContent(expression);
		if (!nodes.isEmpty()) {
			return new XmlElement(nodes.get(0));
		} else {
			return defaultVal;
		}
 	}

	public static XmlDocument parseContent(ByteData content, int length,
			EntityResolver entityResolver) throws XmlException {
 
		// The content is decoded through ByteData.toString and trimmed, because an XML declaration
		// preceded by whitespace would fail to parse.
		return new XmlDocument(content.toString().trim(), entityResolver);
	}

	public List<XmlElement> selectElements(String xpath,
			Map<String, String> namespaceMap) {
	    // Without a root, a new empty list is returned, so callers can iterate without a null
	    // check.
	    if(root != null) {
	        return root.selectChildren(xpath,namespaceMap);
	    } else {
	        return new ArrayList<XmlElement>();
	    }
	}

    public List<XmlElement> selectAll(String xpath) {
        if(root != null) {
            return root.selectChildren(xpath);
        } else {
            return new ArrayList<XmlElement>();
        }
    }

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public DesEncrypter getStreamFilter() {
		return filter;
	}

	public void setStreamFilter(DesEncrypter filter) {
		this.filter = filter;
	}
}
