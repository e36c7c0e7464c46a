package ch.miretec.ilp.base.xml;

import ch.miretec.ilp.base.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Local resource resolver, looks up the dtd, maps the public identifier and
 * looks up the system file within the classpath. The mapping is specified in a
 * xml file.
 */
public class LocalEntityResolver implements EntityResolver {

	private static final Logger log = Logger.getLogger(LocalEntityResolver.class);

	/**
	 * Created eagerly, so the mappings are loaded once when the class is initialized.
	 */
	private static final LocalEntityResolver INSTANCE = new LocalEntityResolver();

	/**
	 * Filled only in the constructor and only read afterwards; if loading fails it stays empty or
	 * partly filled, and the failure is only logged.
	 */
	private final Map<String, String> mappings = new HashMap<String, String>();

	/**
	 * Loads the mappings from local-entity-resolver.xml.
	 */
	private LocalEntityResolver() {
		try {
			SAXBuilder builder = new SAXBuilder();

			// The mapping file's own DTD is always read from the classpath next to this class,
			// whatever ids it declares.
			EntityResolver entityResolver = new EntityResolver() {
				@Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(getClass().getResourceAsStream("local-entity-resolver.dtd"));
                }
			};
			builder.setEntityResolver(entityResolver);

			ListIterator<Element> iterator = builder.build(getClass()
			        .getResourceAsStream("local-entity-resolver.xml")).getRootElement()
			        .getChild("dtd-mappings").getChildren("dtd-mapping").listIterator();

			while (iterator.hasNext()) {
				Element mapping = iterator.next();
				String publicId = mapping.getAttributeValue("public-id");
				String localFile = mapping.getAttributeValue("local-file");

				// Entries missing either attribute are skipped. For a duplicate public-id, the
				// later entry wins.
				if (publicId != null && localFile != null) {
					mappings.put(publicId, localFile);
					if (log.isDebugEnabled()) {
					}
				}
			}
		} catch (IOException e) {
			log.error("IOException while loading the local entity resolver DTD mappings: "
			        + e.getMessage());
		} catch (JDOMException jdomEx) {
			log.error("JDOM Exception while loading the local entity resolver DTD mappings: "
			        + jdomEx.getMessage());
		}
	}

	/**
	 * @return Singleton instance of the LocalEntityResolver
	 */
	public static LocalEntityResolver getInstance() {
		return INSTANCE;
	}

	/**
	 * Resolve the publicId specified with the systemId provided.
	 *
	 * @param publicId
	 *            to resolve, will be compared to mapped IDs
	 * @param systemId
	 *            may be used if mapping is not specified.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	        throws SAXException, IOException {
		try {
			// Keys are never null, so a null publicId always falls back to the systemId lookup.
			String localFile = mappings.get(publicId);
			if (localFile != null) {
				return new InputSource(getClass().getResourceAsStream(localFile));
			} else {
				// The fallback looks up the systemId's file name relative to this class's package.
				String resourceName = TextUtils.getFileName(systemId);
				InputStream resourceStream = getClass().getResourceAsStream(resourceName);
				if (resourceStream != null) {
					return new InputSource(resourceStream);
				} else {
					log.warn("Tried to resolve publicId: " + publicId
					        + " with systemId: " + systemId);
				}
			}
		} catch (Exception e) {
			log.error("Could not resolve local file with publicId: "
			        + publicId + " with systemId: " + systemId, e);
		}

		// Returning null tells the SAX parser to resolve the systemId itself.
		return null;
	}
}
