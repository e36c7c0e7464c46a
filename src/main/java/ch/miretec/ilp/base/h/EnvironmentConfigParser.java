package ch.miretec.ilp.base.h;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.app.ConfigProperty;
import ch.miretec.ilp.base.app.ConfigProperty.EnvironmentType;
import ch.miretec.ilp.base.app.ConfigProperty.TargetType;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement2;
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
		final MandantManager newEnvConfig = new MandantManager();
		XmlElement2 root = document.getRoot();
		newEnvConfig.setIdentifier(root.getChild("identifier").getText());
		newEnvConfig.setName(root.getChild("name").getText());
		newEnvConfig.setScale(root.getFloat("version", 0f));
		logger.info(String.format(Locale.ENGLISH, "Parsing environmentConfig: %s, %s, %f",
				newEnvConfig.getIdentifier(), newEnvConfig.getName(), newEnvConfig.getScale()));
		for (XmlElement2 propElement : root.getChildren("property")) {
			String key = propElement.getChild("key").getText();
			String value = propElement.getChild("value").getText();
			String envType = propElement.getAttribute("environment", (String) null);
			String targetType = propElement.getAttribute("target", (String) null);
			newEnvConfig.addProperty(value, key, EnvironmentType.fromName(envType), ConfigProperty.parseTargetType(targetType));
		}
		for (XmlElement2 serverElem : root.getChildren("resourceSync/file")) {
			String remoteFile = serverElem.getChild("remoteFile").getText();
			String localDir = serverElem.getChild("localDir").getText();
			boolean unzip = serverElem.getBoolean("unzip", Boolean.FALSE);
			boolean encrypt = serverElem.getBoolean("encrypt", Boolean.FALSE);
			boolean mergeFiles = serverElem.getBoolean("mergeFiles", Boolean.TRUE);
			String targetTypeStr = serverElem.getAttribute("target", (String) null);
			TargetType targetType = ConfigProperty.parseTargetType(targetTypeStr);
			newEnvConfig.addEntry(new ConfigEntry(remoteFile, localDir, unzip, encrypt, mergeFiles, targetType, false));
		}
		List<XmlElement2> xmlEnvs = document.selectAll("/environment/mandant");
		if (xmlEnvs.size() == 0)
			logger.warn("No mandants in xml file");
		for (XmlElement2 env : xmlEnvs) {
			String ident = env.getChild("identifier").getText();
			String name = env.getChild("name").getText();
			boolean isDefault = env.getBoolean("default", Boolean.FALSE);
			boolean isActive = env.getBoolean("incognito", Boolean.FALSE);
			MandantConfig catalog = new MandantConfig();
			catalog.setIdentifier(ident);
			catalog.setName(name);
			catalog.setDefault(isDefault);
			catalog.setActive(isActive);
			for (XmlElement2 cat : env.getChildren("catalogs/catalog")) {
				String netLayoutName = cat.getChild("file").getText();
				boolean legacy = cat.getBoolean("preload", Boolean.FALSE);
				catalog.addName(netLayoutName, legacy);
			}
			for (XmlElement2 propElement : env.getChildren("property")) {
				String key = propElement.getChild("key").getText();
				String value = propElement.getChild("value").getText();
				String envType = propElement.getAttribute("environment", (String) null);
				String targetType = propElement.getAttribute("target", (String) null);
				catalog.addProperty(value, key, EnvironmentType.fromName(envType), ConfigProperty.parseTargetType(targetType));
			}
			List<XmlElement2> xmlAgents = env.getChildren("agents/agent");
			if (xmlAgents.size() == 0)
				logger.warn("No agents in xml file");
			for (XmlElement2 agent3 : xmlAgents) {
				String ident2 = agent3.getChild("identifier").getText();
				String name2 = agent3.getChild("name").getText();
				boolean isDefault2 = agent3.getBoolean("default", Boolean.FALSE);
				CatalogItem env2 = new CatalogItem();
				env2.setIdentifier(ident2);
				env2.setName(name2);
				env2.setDefault(isDefault2);
				env2.setCatalog(catalog);
				for (XmlElement2 propElement : agent3.getChildren("property")) {
					String key = propElement.getChild("key").getText();
					String value = propElement.getChild("value").getText();
					String envType = propElement.getAttribute("environment", (String) null);
					String targetType = propElement.getAttribute("target", (String) null);
					env2.addProperty(value, key, EnvironmentType.fromName(envType), ConfigProperty.parseTargetType(targetType));
				}
				catalog.getEnvironments().put(env2.getIdentifier(), env2);
			}
			newEnvConfig.getMandants().put(catalog.getIdentifier(), catalog);
		}
		AppContext.getInstance().setMandantRegistry(newEnvConfig);

		if (AuthSettings.getInstance().getMandantId().length() == 0) { // no mandant selected yet
			MandantConfig defaultMandant = newEnvConfig.getDefaultMandant();
			CatalogItem defaultAgent = defaultMandant.getDefaultEnvironment();
            AuthSettings.getInstance().setMandantId(defaultMandant.getIdentifier());
			logger.info(
				String.format(Locale.ENGLISH, "Setting current mandant: %s and currentAgent: %s",
					defaultMandant.getIdentifier(), defaultAgent.getIdentifier())
			);
			
			AuthSettings.getInstance().setAgentId(defaultAgent.getIdentifier(), defaultMandant.getIdentifier());
		}
		logger.info(String.format("EnvironmentConfig parsed with %d mandants", xmlEnvs.size()));
	}

}
