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
import org.d.l;
import org.d.m;
import org.d.t;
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
 
	private l document;
	private boolean compressed;
	private DesEncrypter filter;
	private XmlElement2 root;

	public XmlDocument(File file) throws XmlException {
		this(file, null);
	}

	public XmlDocument(File file, EntityResolver entityResolver)
			throws XmlException {
		this(file, entityResolver, false, null);
	}

	public XmlDocument(File file, EntityResolver entityResolver,
			boolean compressed, DesEncrypter streamFilter) throws XmlException {
		setCompressed(compressed);
		setStreamFilter(streamFilter);

		org.d.b.b_2 builder = new org.d.b.b_2();
		if (entityResolver != null) {
			builder.a(entityResolver);
		} else {
			builder.a(emptyEntityResolver());
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);

			if (getStreamFilter() != null) {
				inputStream = getStreamFilter().newDecryptingStream(inputStream);
			}

			if (isCompressed()) {
				inputStream = new GZIPInputStream(inputStream);
 			}

			setDocument(builder.a(inputStream));
			if(getDocument() != null) {
				root = new XmlElement2(getDocument().c());
			}
		} catch (t e) {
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

	private String describeError(t e) {
		String msg = e.getLocalizedMessage();
		if (e.getCause() instanceof SAXParseException) {
			SAXParseException saxParseException = (SAXParseException) e.getCause();
			msg += ". Line " + saxParseException.getLineNumber();
			msg += " Column " + saxParseException.getColumnNumber();
			msg += " System ID: " + saxParseException.getSystemId();
		}
		return msg;
	}

	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}

	public XmlDocument(URL inputSystemId) throws XmlException {

		org.d.b.b_2 builder = new org.d.b.b_2();
		builder.a(emptyEntityResolver());
		try {
			URLConnection connection = inputSystemId.openConnection();
			new ProxyConfigurator().addProxyAuthHeader(connection);
			HttpsUtils.configureHttps(connection);
 			InputStream inputStream = connection.getInputStream();

			if (getStreamFilter() != null) {
				inputStream = getStreamFilter().newDecryptingStream(inputStream);
			}

			if (isCompressed()) {
				inputStream = new GZIPInputStream(inputStream);
 			}
			setDocument(builder.a(inputStream));
			if(getDocument() != null) {
				root = new XmlElement2(getDocument().c());
			}

		} catch (t e) {
			String msg = describeError(e);
			throw new XmlException(
					"Invalid xml structure in URL: "
							+ TextUtils.urlWithoutQuery(inputSystemId)
							+ ". Details: " + msg, e);
		} catch (IOException e) {
 			throw new XmlException(TextUtils.stripQuery(e.getLocalizedMessage()));
		}
	}


	public XmlDocument(String xmlData) throws XmlException {
		this(xmlData, null);
	}

	public XmlDocument(String xmlData, EntityResolver entityResolver)
			throws XmlException {
 		org.d.b.b_2 builder = new org.d.b.b_2();

 		builder.a(entityResolver != null ? entityResolver : emptyEntityResolver());

		try {
			setDocument(builder.a(new StringReader(xmlData)));
			if(getDocument() != null) {
				root = new XmlElement2(getDocument().c());
			}
		} catch (t e) {
			String msg = describeError(e);
			throw new XmlException(
					"Invalid xml structure in xmlData. Details: " + msg, e);
		} catch (IOException e) {
			throw new XmlException("Error reading xmlData", e);
		}
	}

	public XmlDocument(XmlElement2 root) {
		setDocument(new l(root.getDomElement()));
		this.root = root;
	}

	public static XmlDocument load(File file) throws XmlException {
		return new XmlDocument(file);
	}

	public static XmlDocument loadFiltered(File file, boolean compressed,
			DesEncrypter filter) throws XmlException {
		
		EntityResolver entityResolver = MandantConfig.getInstance();
		return new XmlDocument(file,entityResolver,compressed,filter);
	}

	public static XmlDocument loadUrl(URL url) throws XmlException {
		return new XmlDocument(url);
	}

	public static XmlDocument fromRoot(XmlElement2 xmlElement) {
		return new XmlDocument(xmlElement);
	}

	public XmlElement2 getRoot() {
		return root;
	}

	public boolean save(File file, boolean compact) {
		return saveIndented(file, compact, false);
	}

	public boolean saveIndented(File file, boolean compact, boolean format) {

		try {
			FileUtils.forceMkdir(file.getParentFile());
		} catch (IOException e) {
			logger.error("Directory for " + TextUtils.stripQuery(file.getAbsoluteFile().toString()) + " could not be created",e);

			return false;
		}
		org.d.d.b_2 outputFormat;
		if (compact) {
			outputFormat = org.d.d.b_2.b();
		} else {
			outputFormat = org.d.d.b_2.a();
		}
		outputFormat.a(format);

		org.d.d.d_2 outputter = new org.d.d.d_2(outputFormat);

		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			if (getStreamFilter() != null) {
				outputStream = getStreamFilter().newEncryptingStream(
						outputStream);
			}
			if (isCompressed()) {
				outputStream = new GZIPOutputStream(outputStream);
			}
			outputter.a(getDocument(), outputStream);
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

	public XmlElement2 selectFirst(String xpath, XmlElement2 defaultVal) {
		org.d.a.d_2 expression;

		expression = new org.d.a.d_2(xpath);
		List<m> nodes = (List<m>) getDocument().a(expression);
		if (!nodes.isEmpty()) {
			return new XmlElement2(nodes.get(0));
		} else {
			return null;
		}
 	}

	public static XmlDocument parseContent(ByteData content, int length,
			EntityResolver entityResolver) throws XmlException {
 
		return new XmlDocument(content.toString().trim(), entityResolver);
	}

	public List<XmlElement2> selectElements(String xpath,
			Map<String, String> namespaceMap) {
	    if(root != null) {
	        return root.selectElements(xpath,namespaceMap);
	    } else {
	        return new ArrayList<XmlElement2>();
	    }
	}

    public List<XmlElement2> selectAll(String xpath) {
        if(root != null) {
            return root.selectAll(xpath);
        } else {
            return new ArrayList<XmlElement2>();
        }
    }

	public l getDocument() {
		return document;
	}

	public void setDocument(l document) {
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
