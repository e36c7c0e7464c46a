package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class AppUtils {

    /**
     * Not final, but the two base URLs below are concatenated once at class initialization, so
     * reassigning this later leaves them unchanged.
     */
    public static String assetServerPlaceholder = "{assetServer}";

	public static final String environmentsBaseUrl = assetServerPlaceholder +  "/pub/environments/";
	public static final String catalogBaseUrl = assetServerPlaceholder +  "/pub/catalog/";

    private static Logger log = Logger.getLogger(AppUtils.class);

    public static final String[] folderTypes = new String[] { "book", "mandant" , "common"};

    /**
     * Matching ignores case, and both AND and Android map to Android; any other code, null
     * included, yields TARGET_TYPE_ALL instead of an error.
     */
    public static TargetType parseTargetType(String typeCode) {
        if ("IOS".equalsIgnoreCase(typeCode)){
            return TargetType.TARGET_TYPE_IOS;
        } else if ("RCP".equalsIgnoreCase(typeCode)){
            return TargetType.TARGET_TYPE_RCP;
        } else if ("AND".equalsIgnoreCase(typeCode) || "Android".equalsIgnoreCase(typeCode)){
            return TargetType.TARGET_TYPE_ANDROID;
        } else if ("MAC".equalsIgnoreCase(typeCode)){
            return TargetType.TARGET_TYPE_MAC;
        } else if ("WIN".equalsIgnoreCase(typeCode)){
            return TargetType.TARGET_TYPE_WIN;
        } else {
            return TargetType.TARGET_TYPE_ALL;
        }
    }

    /**
     * Returns null after logging if the host URL cannot be parsed.
     */
    public static URL getBaseUrl() {
        URL baseUrl = null;
        try {
            baseUrl = new URL(getHostUrl());
        } catch (MalformedURLException e) {
            log.error("Could not create base url.", e);
        }
        return baseUrl;
    }

    public static String getBundleUrl() {
        return getHostUrl() + "bundle/";
    }

    public static String getHostUrl() {
        return ProgramInfo.isOtherPlatform() ? "http://localhost/" : "http://localhost:" + AuthSettings.getInstance().getJettyPort() + "/";
    }


    public static String getNoteUrl() {
        return getHostUrl() + "note/";
    }

    public static String normalizeUrl(String url) {
        String newUrl = url.replace("ilp://","http://");

        String localHost = "http://localhost:" + AuthSettings.getInstance().getJettyPort() + "/";

        if (newUrl.startsWith("http://localhost/")) {
            newUrl = newUrl.replace("http://localhost/", "http://");
        }else if (newUrl.startsWith(localHost)) {
            newUrl = newUrl.replace(localHost, "http://");
        } else if (newUrl.startsWith("http://localhost/")) {
            newUrl = newUrl.replace("http://localhost/", "http://");
        }
        // Runs after the branches, so any remaining portless localhost prefix anywhere in the text
        // is also removed.
        newUrl = newUrl.replace("http://localhost/", "http://");
        return newUrl;
    }

    /**
     * The host is normalized first, then HTML entities such as &amp; are unescaped, and percent
     * escapes such as %20 are decoded last.
     */
    public static String cleanUrl(String url) {
        String newUrl = url;
        newUrl = normalizeUrl(newUrl);
        newUrl = StringEscapeUtils.unescapeHtml4(newUrl);
        newUrl = TextUtils.urlDecode(newUrl);
        return newUrl;
    }

    /**
     * Only absolute http or https URLs count, and any URL whose text after the scheme starts with
     * localhost is treated as internal.
     */
    public static boolean isExternalUrl(String url) {
        return (url.startsWith("http://") || url.startsWith("https://")) && !(url.startsWith("http://localhost") || url.startsWith("https://localhost"));
    }

    public static String resolveUrl(String longHref) {
        String jettyUrl = longHref.replace("http://bundle/", AppUtils.getBundleUrl());
        if (!ProgramInfo.isOtherPlatform()) {
            int port = AuthSettings.getInstance().getJettyPort();
            jettyUrl = jettyUrl.replace("${jetty.port}",""+AuthSettings.getInstance().getJettyPort()).replace("http://localhost/", "http://localhost:" + port + "/");
        }
        return jettyUrl;
    }

    /**
     * If the app code property is missing, getRequiredString only logs a warning and the package
     * name ends in null.
     */
    public static String getAppConfigPackage() {
        // Example: app code "demo" gives "ch.miretec.ilp.config.demo".
        return "ch.miretec.ilp.config."+ AppProperties.getInstance().getRequiredString("ILPView.app.code");
    }


    public static File getSharedDataDir() {
        return AppContext.getInstance().getFolders().getSyncRoot();
    }

    public static File getUserDataDir() {
        return AppContext.getInstance().getFolders().getCloudRoot();
    }

    /**
     * Both sides are first converted with FileHelper.toLocalFile so they compare in the same form.
     * A match is the base itself or a path below it at a separator, e.g. base /data/user matches
     * /data/user/a.txt but not /data/user2/a.txt.
     */
    public static boolean isUserDataPath(String pathname) {
        String baseDir = getUserDataDir().toString();
        String localBaseDir = FileHelper.toLocalFile(baseDir).toString();
        String localPathname = FileHelper.toLocalFile(pathname).toString();

        return localPathname.equals(localBaseDir) || localPathname.startsWith(localBaseDir.endsWith(File.separator) ? localBaseDir : localBaseDir + File.separator);
    }

    public static String toUserDataUri(String pathname) {
        if (isUserDataPath(pathname)) {
            String relativePath;
            String baseDir = getUserDataDir().toString();
            String localBaseDir = FileHelper.toLocalFile(baseDir).toString();
            String localPathname = FileHelper.toLocalFile(pathname).toString();

            relativePath = TextUtils.substringAfter(localPathname, localBaseDir);

            return "userData://" + relativePath;
        } else {
            return pathname;
        }
    }

    /**
     * Null or unprefixed input is returned as is; otherwise the relative part is resolved against
     * the current user data dir, so stored URIs follow that root if it moves.
     */
    public static String fromUserDataUri(String uri) {
        String newPath = uri;
        if (uri != null && uri.startsWith("userData://")) {
            String relativePath = TextUtils.substringAfter(uri, "userData://");
            File dir = getUserDataDir();
            File file = new File(dir, relativePath);
            newPath = file.toString();
        }

        return newPath;
    }

    /**
     * Unlike isUserDataPath, this is a plain prefix test on the local strings, with no separator
     * check.
     */
    public static boolean isSharedDataPath(String pathname) {
        String baseDir = getSharedDataDir().toString();
        String localBaseDir = FileHelper.toLocalFile(baseDir).toString();
        String localPathname = FileHelper.toLocalFile(pathname).toString();

        return localPathname.startsWith(localBaseDir);
    }

    public static String toSharedDataUri(String pathname) {
        if (isSharedDataPath(pathname)) {
            String relativePath;
            String baseDir = getSharedDataDir().toString();
            String localBaseDir = FileHelper.toLocalFile(baseDir).toString();
            String localPathname = FileHelper.toLocalFile(pathname).toString();

            relativePath = TextUtils.substringAfter(localPathname, localBaseDir);

            return "sharedData://" + relativePath;
        } else {
            return pathname;
        }
    }

    /**
     * Counterpart of toSharedDataUri; null or unprefixed input passes through unchanged.
     */
    public static String fromSharedDataUri(String uri) {
        String newPath = uri;
        if (uri != null && uri.startsWith("sharedData://")) {
            String relativePath = TextUtils.substringAfter(uri, "sharedData://");
            File dir = getSharedDataDir();
            File file = new File(dir, relativePath);
            newPath = file.toString();
        }

        return newPath;
    }

    /**
     * No separator is inserted, so the base dir text is followed directly by assets.
     */
    public static String getAssetsDir() {
        return ProgramInfo.getBaseDir().concat("assets");
    }

    public enum TargetType {
        TARGET_TYPE_ALL(0),
        TARGET_TYPE_IOS(1),
        TARGET_TYPE_RCP(2),
        TARGET_TYPE_ANDROID(3),
        TARGET_TYPE_MAC(4),
        TARGET_TYPE_WIN(5);

        private int code;

        /**
         * Filled in the static block once every constant exists; fromCode returns null for a code
         * with no constant, e.g. 9.
         */
        private static final Map<Integer, TargetType> byCode = new HashMap<Integer, TargetType>();

        static {
            for (TargetType targetType : EnumSet.allOf(TargetType.class)) {
                byCode.put(targetType.getCode(), targetType);
            }
        }

        private TargetType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static TargetType fromCode(int code) {
            return byCode.get(code);
        }

        /**
         * The other-platform check comes first and maps to Android; on desktops Windows and Mac
         * are chosen by the OS, and any other OS such as Linux yields RCP.
         */
        public static TargetType detectCurrent() {
            if (ProgramInfo.isOtherPlatform()) {
                return  TARGET_TYPE_ANDROID;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                return TARGET_TYPE_WIN;
            }
            else if (SystemUtils.IS_OS_MAC) {
                return TARGET_TYPE_MAC;
            } else {
                return TARGET_TYPE_RCP;
            }

        }

        /**
         * Not symmetric: ALL accepts every type and RCP also accepts WIN and MAC, but
         * WIN.isCompatibleWith(RCP) is false because only RCP on this side widens.
         */
        public boolean isCompatibleWith(TargetType otherType) {
            return this == TARGET_TYPE_ALL ||
                    this == otherType ||
                    (this == TARGET_TYPE_RCP && otherType == TARGET_TYPE_WIN) ||
                    (this == TARGET_TYPE_RCP && otherType == TARGET_TYPE_MAC);
        }

        /**
         * E.g. TARGET_TYPE_RCP.isCurrentPlatform() is true on Windows, because detectCurrent
         * returns WIN there.
         */
        public boolean isCurrentPlatform() {
            return isCompatibleWith(detectCurrent());
        }

    }

    /**
     * Codes feed the scoped property keys, the label key is resolved through Localizer, and for
     * the three concrete environments the short name is the text fromName accepts.
     */
    public enum EnvironmentType {
        ENVIRONMENT_TYPE_ALL(0, "undefined", "undefined"),
        ENVIRONMENT_TYPE_DEBUG(1,"label.settings.development", "debug"),
        ENVIRONMENT_TYPE_RELEASE(2,"label.settings.production", "release"),
        ENVIRONMENT_TYPE_TEST(3, "label.settings.test", "test");

        private final int code;
        private final String labelKey;
        private final String shortName;

        private static final Map<Integer, EnvironmentType> byCode = new HashMap<Integer, EnvironmentType>();

        static {
            for (EnvironmentType environmentType : EnumSet.allOf(EnvironmentType.class)) {
                byCode.put(environmentType.getCode(), environmentType);
            }
        }

        private EnvironmentType(int code, String labelKey, String shortName) {
            this.code = code;
            this.labelKey = labelKey;
            this.shortName = shortName;
        }

        public int getCode() {
            return code;
        }

        /**
         * Case-insensitive; unknown names and null give ENVIRONMENT_TYPE_ALL.
         */
        public static EnvironmentType fromName(String name) {
            if ("debug".equalsIgnoreCase(name)) {
                return ENVIRONMENT_TYPE_DEBUG;
            } else if ("release".equalsIgnoreCase(name)) {
                return ENVIRONMENT_TYPE_RELEASE;
            } else if ("test".equalsIgnoreCase(name)) {
                return ENVIRONMENT_TYPE_TEST;
            } else {
                return ENVIRONMENT_TYPE_ALL;
            }
        }

        public String getLabel() {
            return Localizer.getCommon().get(labelKey);
        }

        public String getShortName() {
            return shortName;
        }
    }


}
