/*
 * Reads an environment XML document into a new MandantManager and installs it as the application's
 * mandant registry. The root supplies name, description and a version number, followed by
 * top-level properties and resourceSync file entries. Each /environment/mandant element becomes a
 * MandantConfig with its catalog files, properties and agents, and each agent becomes a
 * CatalogItem linked back to its mandant. After registration, if AuthSettings holds no mandant id
 * yet, the default mandant and its default environment become the current selection.
 */
package ch.miretec.ilp.base.h;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlFileLoader;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class EnvironmentConfigParser extends XmlFileLoader {
	private static Logger logger = Logger.getLogger(EnvironmentConfigParser.class);

	public EnvironmentConfigParser() {
	}

	public EnvironmentConfigParser(DesEncrypter desEncrypter) {
		super(desEncrypter);
	}

	@Override
	public void handleDocument(XmlDocument document) {
		// Built completely before it is registered, so other code never sees a half-filled
		// registry from this parse.
		final MandantManager newEnvConfig = new MandantManager();
		XmlElement root = document.getRoot();
		newEnvConfig.setName(root.selectFirst("identifier", null).getText());
		newEnvConfig.setDescription(root.selectFirst("name", null).getText());
		// The version element is read as a float, 0 when absent, and stored as the scale.
		newEnvConfig.setScale(root.getFloat("version", 0f));
		logger.info(String.format(Locale.ENGLISH, "Parsing environmentConfig: %s, %s, %f",
				newEnvConfig.getName(), newEnvConfig.getDescription(), newEnvConfig.getScale()));
		for (XmlElement propElement : root.selectChildren("property")) {
			String key = propElement.selectFirst("key", null).getText();
			String value = propElement.selectFirst("value", null).getText();
			// A missing environment or target attribute is passed on as null, and the conversion
			// calls decide what null means.
			String envType = propElement.getAttributeValue("environment", (String) null);
			String targetType = propElement.getAttributeValue("target", (String) null);
			// The value comes before the key in this call's argument order.
			newEnvConfig.putValue(value, key, EnvironmentType.fromName(envType), AppUtils.parseTargetType(targetType));
		}
		// Each resourceSync file element becomes one ConfigEntry describing a remote file, its
		// local directory and how it is handled.
		for (XmlElement serverElem : root.selectChildren("resourceSync/file")) {
			String remoteFile = serverElem.selectFirst("remoteFile", null).getText();
			String localDir = serverElem.selectFirst("localDir", null).getText();
			boolean unzip = serverElem.getBoolean("unzip", Boolean.FALSE);
			boolean encrypt = serverElem.getBoolean("encrypt", Boolean.FALSE);
			// Unlike unzip and encrypt, merging defaults to true when the element is absent.
			boolean mergeFiles = serverElem.getBoolean("mergeFiles", Boolean.TRUE);
			String targetTypeStr = serverElem.getAttributeValue("target", (String) null);
			TargetType targetType = AppUtils.parseTargetType(targetTypeStr);
			// The last argument is always false for entries read here.
			newEnvConfig.addEntry(new ConfigEntry(remoteFile, localDir, unzip, encrypt, mergeFiles, targetType, false));
		}
		// Mandants are selected by absolute path from the document, while the sections above are
		// read relative to the root.
		List<XmlElement> xmlEnvs = document.selectAll("/environment/mandant");
		if (xmlEnvs.size() == 0)
			logger.warn("No mandants in xml file");
		for (XmlElement env : xmlEnvs) {
			String ident = env.selectFirst("identifier", null).getText();
			String name = env.selectFirst("name", null).getText();
			boolean isDefault = env.getBoolean("default", Boolean.FALSE);
			// The active flag is taken from the incognito element, defaulting to false.
			boolean isActive = env.getBoolean("incognito", Boolean.FALSE);
			MandantConfig catalog = new MandantConfig();
			catalog.setName(ident);
			catalog.setDescription(name);
			// The enabled flag comes from the default element, so it marks the default mandant.
			catalog.setEnabled(isDefault);
			catalog.setActive(isActive);
			for (XmlElement cat : env.selectChildren("catalogs/catalog")) {
				String netLayoutName = cat.selectFirst("file", null).getText();
				boolean legacy = cat.getBoolean("preload", Boolean.FALSE);
				// The preload flag is stored alongside each catalog file name.
				catalog.addName(netLayoutName, legacy);
			}
			for (XmlElement propElement : env.selectChildren("property")) {
				String key = propElement.selectFirst("key", null).getText();
				String value = propElement.selectFirst("value", null).getText();
				String envType = propElement.getAttributeValue("environment", (String) null);
				String targetType = propElement.getAttributeValue("target", (String) null);
				catalog.putValue(value, key, EnvironmentType.fromName(envType), AppUtils.parseTargetType(targetType));
			}
			// A mandant without agents is only warned about and is still registered below.
			List<XmlElement> xmlAgents = env.selectChildren("agents/agent");
			if (xmlAgents.size() == 0)
				logger.warn("No agents in xml file");
			for (XmlElement agent : xmlAgents) {
				String ident2 = agent.selectFirst("identifier", null).getText();
				String name2 = agent.selectFirst("name", null).getText();
				boolean isDefault2 = agent.getBoolean("default", Boolean.FALSE);
				CatalogItem agentItem = new CatalogItem();
				agentItem.setName(ident2);
				agentItem.setDescription(name2);
				agentItem.setEnabled(isDefault2);
				// Each agent keeps a reference to its owning mandant.
				agentItem.setCatalog(catalog);
				for (XmlElement propElement : agent.selectChildren("property")) {
					String key = propElement.selectFirst("key", null).getText();
					String value = propElement.selectFirst("value", null).getText();
					String envType = propElement.getAttributeValue("environment", (String) null);
					String targetType = propElement.getAttributeValue("target", (String) null);
					agentItem.putValue(value, key, EnvironmentType.fromName(envType), AppUtils.parseTargetType(targetType));
				}
				// Agents are keyed by their identifier in the mandant's environments.
				catalog.getEnvironments().put(agentItem.getName(), agentItem);
			}
			// Mandants are keyed by their identifier in the registry.
			newEnvConfig.getMandants().put(catalog.getName(), catalog);
		}
		// The registry must be installed before the default selection below, which reads from
		// newEnvConfig.
		AppContext.getInstance().setMandantRegistry(newEnvConfig);

		// An empty mandant id means nothing is selected yet, so any existing selection is kept and
		// never overwritten by a reparse.
		if (AuthSettings.getInstance().getMandantId().length() == 0) { // no mandant selected yet
			MandantConfig defaultMandant = newEnvConfig.getDefaultMandant();
			CatalogItem defaultAgent = defaultMandant.getDefaultEnvironment();
            AuthSettings.getInstance().setMandantId(defaultMandant.getName());
			logger.info(
				String.format(Locale.ENGLISH, "Setting current mandant: %s and currentAgent: %s",
					defaultMandant.getName(), defaultAgent.getName())
			);
			
			// The agent id is stored together with the mandant name it belongs to.
			AuthSettings.getInstance().setAgentId(defaultAgent.getName(), defaultMandant.getName());
		}
		logger.info(String.format("EnvironmentConfig parsed with %d mandants", xmlEnvs.size()));
	}

}
