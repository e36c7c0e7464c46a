/*
 * Holds the fields of one problem ticket as strings for later reading through getters. The
 * constructor takes identity fields from its arguments and derives platform, context and system
 * descriptions from ProgramInfo, SystemInfo and AuthSettings. Numeric defaults such as severity 3
 * or timeout 6 are kept as decimal strings. ProblemType supplies the ticket kinds, their codes and
 * their localized labels in display order.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.SystemInfo;

public class ProblemReport {
	private String userName;
	private String productCode;
	private String productVersion;
	private String licenseKey;
	private String mandantId;
	private String description="";
	private String inbox=defaultInbox;
	/**
	 * The static defaults read here are initialized when the class loads, before any instance
	 * exists, so severity starts as "3" and priority and category as "1".
	 */
	private String severity=""+defaultSeverity;
	private String priority=""+defaultPriority;
	private String category=""+defaultCategory;
	private String status=defaultStatus;
	private String contextInfo="";
	private String platform="";
	private String systemInfo="";
	private String timeout=""+defaultTimeout;
	private ProblemType problemType=defaultProblemType;
	private String installationId;
	public List<File> attachments = new ArrayList<File>();

	private static int defaultRetryCount=2;
	private static int defaultTimeout=6;
	private static ProblemType defaultProblemType= ProblemType.none;
	static String deviceTag="";
	private static int defaultSeverity=3;
	private static int defaultPriority=1;
	private static int defaultCategory=1;
	static String defaultStatus="new";
	static String defaultInbox="AppInbox";
	/**
	 * Still an instance field despite its position after the statics, so each report starts with
	 * retryCount "2".
	 */
	private String retryCount=""+defaultRetryCount;

	/**
	 * Declaration order differs from the display order in getOrderedTypes, and the codes run 1, 4,
	 * 6, 7, 8 with gaps.
	 */
	public enum ProblemType {
		none(1),
		CRASH(4),
		LOGIN(6),
		MAXDEVICE(7),
		CONTENT(8);

		private static List<ProblemType> orderedTypes=null;
		private static List<String> typeLabels=null;
		private static final Map<Integer, ProblemType> byCode=new HashMap<Integer, ProblemType>();

		private int code;

		static {
			// Fills the code lookup once when the enum class initializes; codes must stay unique
			// or a later constant replaces an earlier one.
			for (ProblemType t : EnumSet.allOf(ProblemType.class)) {
				byCode.put(t.getCode(), t);
			}
		}

		ProblemType(int code) {
			this.code=code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Built on the first call and reused afterwards; getTypeLabels walks the same list, so
		 * index i in both lists names the same type.
		 */
		public static List<ProblemType> getOrderedTypes() {
			if (orderedTypes==null) {
				orderedTypes=new ArrayList<ProblemType>();
				orderedTypes.add(ProblemType.none);
				orderedTypes.add(ProblemType.CONTENT);
				orderedTypes.add(ProblemType.LOGIN);
				orderedTypes.add(ProblemType.MAXDEVICE);
				orderedTypes.add(ProblemType.CRASH);
			}
			return orderedTypes;
		}

		/**
		 * Each label comes from AuthSettings.getTextWithSuffix with the prefix ticket.problemType.
		 * and the constant name, e.g. CRASH; the list is cached, so texts fetched on the first
		 * call are returned from then on.
		 */
		public static List<String> getTypeLabels() {
			if (typeLabels==null) {
				typeLabels=new ArrayList<String>(getOrderedTypes().size());
				for (ProblemType t : getOrderedTypes()) {
					String label=AuthSettings.getTextWithSuffix("ticket.problemType.", t.name());
					typeLabels.add(label);
				}
			}
			return typeLabels;
		}

		/**
		 * Both calls to getTypeLabels return the same cached list, one to size the array and one
		 * to fill it.
		 */
		public static String[] getTypeLabelArray() {
			return getTypeLabels().toArray(new String[getTypeLabels().size()]);
		}
	}

	/**
	 * installationId has no initializer, so it is always null at this point and is taken from
	 * ProgramInfo.getUserAgent().
	 */
	public ProblemReport(String mandantId, String userName, String productCode, String licenseKey, ProblemType probleType, String issueId) {
		if (installationId==null)
			installationId=ProgramInfo.getUserAgent();

		setMandantId(mandantId);
		setUserName(userName);
		setProductCode(productCode);
		setLicenseKey(licenseKey);
		setProductVersion(productCode);
		// Platform must be set before the context info is built, because buildContextInfo reads
		// the platform field; Android is checked first, and any desktop that is not Windows
		// becomes RCP_Mac.
		setPlatform(ProgramInfo.isOtherPlatform()?"Android":SystemUtils.IS_OS_WINDOWS?"RCP_Windows":"RCP_Mac");
		setContextInfo(buildTypedContextInfo(issueId, probleType));
		// The issue id replaces the AppInbox default as inbox and also becomes the MANDANT tag of
		// the context info.
		setInbox(issueId);
		setSystemInfo(buildSystemInfo());
		setInstallationId(installationId);
		setProblemType(probleType);
	}

	/**
	 * Produces one line of label: value pairs, each ending in " | "; the capacity of 200 is only
	 * the starting buffer size.
	 */
	public String buildSystemInfo() {
		StringBuffer sb=new StringBuffer(200);
		sb.append(String.format("App: %s %s | ", ProgramInfo.getApplicationName(), ProgramInfo.getProgramVersion()));
		sb.append(String.format("Model: %s | ", SystemInfo.getInstance().getCoreDescription()));
		sb.append(String.format("Platform: %s | ", SystemInfo.getInstance().getOsArch(), ProgramInfo.is32Bit()?"32bit":"64bit"));
		sb.append(String.format("System Name: %s | ", SystemInfo.getInstance().getOsName()));
		sb.append(String.format("System Version: %s | ", SystemInfo.getInstance().getOsVersion()));
		sb.append(String.format("First install: %s | ", ProgramInfo.getFirstInstallationDate()));
		sb.append(String.format("Last install: %s | ", ProgramInfo.getLastInstallationDateString()));
		sb.append(String.format("Application starts: %d | ", ProgramInfo.getStartCount()));
		sb.append(String.format("Unique Device : %s | ", TextUtils.md5Hex(AuthSettings.getInstance().getUniqueDeviceId())));
		return sb.toString();
	}

	/**
	 * Tags appear in the fixed order MANDANT, LANGUAGE, PLATFORM, LICENSE_USR; MANDANT carries the
	 * issueId argument rather than the mandantId field, and PLATFORM is empty if setPlatform has
	 * not run yet.
	 */
	public String buildContextInfo(String issueId) {
		// context
		String contextInfo=""
				+ "[MANDANT="+issueId+"]"
				+ "[LANGUAGE="+AuthSettings.getInstance().getLanguage()+"]"
				+ "[PLATFORM="+platform+"]"
				+ "[LICENSE_USR="+AuthSettings.getInstance().getCurrentPassword()+"]"
				;
		return contextInfo;
	}

	/**
	 * Appends a tag such as [TYPE=LOGIN] after the base tags; a null type throws
	 * NullPointerException.
	 */
	public String buildTypedContextInfo(String issueId, ProblemType type) {
		return buildContextInfo(issueId)+ "[TYPE="+type.name()+"]";
	}

	public String getRetryCount() {
		return retryCount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName=userName;
	}

	public String getTimeout() {
		return timeout;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode=productCode;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion=productVersion;
	}

	public String getContextInfo() {
		return contextInfo;
	}

	public void setContextInfo(String contextInfo) {
		this.contextInfo=contextInfo;
	}

	public String getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(String systemInfo) {
		this.systemInfo=systemInfo;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey=licenseKey;
	}

	public String getMandantId() {
		return mandantId;
	}

	public void setMandantId(String mandantId) {
		this.mandantId=mandantId;
	}

	public String getSeverity() {
		return severity;
	}

	public String getDescription() {
		return description;
	}

	public String getInbox() {
		return inbox;
	}

	public void setInbox(String inbox) {
		this.inbox=inbox;
	}

	public String getPriority() {
		return priority;
	}

	public String getCategory() {
		return category;
	}

	public String getStatus() {
		return status;
	}

	public List<File> getAttachments() {
		return attachments;
	}

	/**
	 * attachments is public and can be set to null from outside, so the list is recreated before
	 * adding.
	 */
	public void addAttachment(File attachment) {
		if (attachments==null)
			attachments=new ArrayList<File>();
		attachments.add(attachment);
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId=installationId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform=platform;
	}

	public ProblemType getProblemType() {
		return problemType;
	}

	public void setProblemType(ProblemType problemType) {
		this.problemType=problemType;
	}
}
