/*
 * Gathers static helpers for the program's environment. They cover the folder layout under the
 * AppContext working directory, host and user details, and placeholder expansion in paths. They
 * also handle version comparison, plus install dates and start counts kept in UserDefaults. Each
 * setter that writes UserDefaults calls save right after putting the value. logAppStart ties these
 * together at startup: it bumps the start count, then logs device and application settings. The
 * remaining helpers flush log appenders, render the newest log file as HTML and classify MIME
 * types.
 */
package ch.miretec.ilp.base.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ComparisonResult;
import ch.miretec.ilp.base.browser.SystemInfo;

public class ProgramInfo {

    private static Logger logger = Logger.getLogger(ProgramInfo.class);

    private static StringBuffer sharedBuffer = new StringBuffer();

    public static String getBaseDir() {
        return AppContext.getInstance().getWorkingDir();
    }

    /**
     * Returns the same working directory as getBaseDir and getDefaultDir, so all folders below
     * share one root. With a working dir of /w, getImageCacheDir gives /w/Caches/imageCache and
     * getBlobDir gives /w/Caches/blobs.
     */
    public static String getDataDir() {
        return AppContext.getInstance().getWorkingDir();
    }

    public static String getCacheDir() {
        return getDataDir() + "/Caches";
    }

    /** The cache folder of versions up to 3.5, migrated into getCacheDir. */
    public static String getLegacyCacheDir() {
        return getDataDir() + "/cache";
    }

    /** The data folder of versions up to 3.5, whose topic templates move into getCourseDataDir. */
    public static String getLegacyDataDir() {
        return getDataDir() + "/data";
    }

    /** Per course data, one folder for each mandant and course reference. */
    public static String getCourseDataDir() {
        return getDataDir() + "/CourseData";
    }

    /** True when the program runs without a user interface (no menu to show messages in). */
    public static boolean isHeadless() {
        return AppContext.getInstance().getMenu() == null;
    }

    /**
     * Lies directly under the working directory, not under the Caches folder.
     */
    public static String getResourceSyncDir() {
        return AppContext.getInstance().getWorkingDir() + "/resourceSynch";
    }

    public static String getImageCacheDir() {
        return getCacheDir() + "/imageCache";
    }

    public static String getImageResourcesDir() {
        return getResourceSyncDir() + "/imageResources";
    }

    public static String getBlobDir() {
        return getCacheDir() + "/blobs";
    }

    /**
     * An unset variable becomes an empty string, so expandPath turns ${APPDATA}/x into /x when
     * APPDATA is missing.
     */
    public static String getAppDataEnv() {
        String val = System.getenv("APPDATA");
        return val == null ? "" : val;
    }

    public static String getUserProfileEnv() {
        String val = System.getenv("USERPROFILE");
        return val == null ? "" : val;
    }

    /**
     * Falls back to the user.home property when HOMEDRIVE is unset, and to an empty string only if
     * both are missing.
     */
    public static String getHomeDrive() {
        String val = System.getenv("HOMEDRIVE");
        if (val == null) {
            val = getUserHome();
        }
        return val == null ? "" : val;
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static String getApplicationName() {
        return AppProperties.getInstance().getString("ILPBase.system.application.name");
    }

    /**
     * Uses the local host name. Only when that lookup throws UnknownHostException does it fall
     * back: to the COMPUTERNAME variable on Windows, or to the scutil command elsewhere.
     */
    public static String getHostName() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            if (SystemUtils.IS_OS_WINDOWS) {
                return System.getenv("COMPUTERNAME");
            } else {
                return readMacComputerName();
            }
        }
        return name;
    }

    /**
     * Reads the command output one byte at a time as chars, then normalizes whitespace, which
     * drops the trailing newline. On an IOException it logs and still normalizes whatever was
     * read.
     */
    private static String readMacComputerName() {
        String name = "";
        try {
            InputStream stream = Runtime.getRuntime().exec("scutil --get ComputerName").getInputStream();
            while (true) {
                int ch = stream.read();
                if (ch < 0) {
                    break;
                }
                name += (char) ch;
            }
            stream.close();
        } catch (IOException e) {
            logger.error("Could not get computerName: " + e.getLocalizedMessage());
        }
        return TextUtils.normalizeWhitespace(name);
    }

    /**
     * Replaces placeholders in a fixed order: environment folders first, then host name, then user
     * name, and last ${appDir}, which takes the theme name from AppContext. A null input is
     * returned unchanged.
     */
    public static String expandPath(String input) {
        if (input == null) {
            return input;
        }
        input = input.replace("${APPDATA}", getAppDataEnv()).replace("${USERPROFILE}", getUserProfileEnv())
                .replace("${HOMEDRIVE}", getHomeDrive());
        input = input.replace("${hostname}", getHostName());
        input = input.replace("${username}", getUserName());
        input = input.replace("${appDir}", AppContext.getInstance().getThemeName());

        return input;
    }

    /**
     * Builds a folder in the JVM temp directory named after the application, with a trailing
     * slash. getTmpDir instead lies in the working directory and has no trailing slash.
     */
    public static String getTempDir() {
        return TextUtils.joinPath(System.getProperty("java.io.tmpdir"), getApplicationName()) + "/";
    }

    public static String getTmpDir() {
        return TextUtils.joinPath(AppContext.getInstance().getWorkingDir(), "tmp");
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getProgramVersion() {
        return UserDefaults.getDefault().getString("program.version", "");
    }

    public static void setProgramVersion(String version) {
        logger.info(String.format(Locale.ENGLISH, "Program version: %s", version));
        UserDefaults.getDefault().putString(version, "program.version");
        UserDefaults.getDefault().save();
    }

    private static boolean isSimpleUi() {
        return UserDefaults.getDefault().getBoolean("system.simple.ui", false);
    }

    /**
     * Splits both versions on dots and compares them part by part, treating missing parts as 0.
     * Ascending means the stored version is older. For example, stored 3.5 against 3.10 compares 3
     * with 3, then 5 with 10, so the result is Ascending. Stored 3.5 against 3.5.0 ends with 0
     * against 0, so the result is Same.
     */
    public static ComparisonResult compareProgramVersion(String version) {
        try {

            // A blank stored version counts as older than anything, so a fresh install reports
            // that migration is needed.
            if (StringUtils.isBlank(getProgramVersion())) {
                return ComparisonResult.NSOrderedAscending;
            }

            String[] curParts = StringUtils.split(getProgramVersion(), ".");
            String[] newParts = StringUtils.split(version, ".");
            for (int i = 0; i < curParts.length || i < newParts.length; i++) {
                int curValue = 0;
                int newValue = 0;

                if (i < curParts.length) {
                    // A part that cannot be parsed takes the fallback 0 passed to parseIntOr.
                    curValue = NumberParser.parseIntOr(curParts[i], 0);
                }
                if (i < newParts.length) {
                    newValue = NumberParser.parseIntOr(newParts[i], 0);
                }

                if (curValue == newValue) {
                    continue;
                }

                if (curValue > newValue) {
                    return ComparisonResult.NSOrderedDescending;
                } else {
                    return ComparisonResult.NSOrderedAscending;
                }
            }

            return ComparisonResult.NSOrderedSame;
        } catch (Exception e) {
            logger.error("Could not compare programVersion: " + getProgramVersion() + " with new version: " + version + ". Assuming migration is needed", e);
            return ComparisonResult.NSOrderedAscending;
        }
    }

    /**
     * True only for Ascending: the stored version is blank, older than version, or could not be
     * compared.
     */
    public static boolean isMigrationNeeded(String version) {
        return compareProgramVersion(version) == ComparisonResult.NSOrderedAscending;
    }

    public static String getFirstInstallationDate() {
        return UserDefaults.getDefault().getString("program.firstInstallationDate");
    }

    public static void setFirstInstallationDate() {
        String date = getCurrentDateString();
        UserDefaults.getDefault().putString(date, "program.firstInstallationDate");
        UserDefaults.getDefault().save();
    }

    public static String getCurrentDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss zzz");
        return formatter.format(new Date());
    }

    /**
     * A missing or empty stored first date marks a first installation. recordInstallation then
     * stores the current time.
     */
    public static boolean isFirstInstallation() {
        return getFirstInstallationDate() == null || getFirstInstallationDate().length() == 0;
    }

    public static String getLastInstallationDateString() {
        return UserDefaults.getDefault().getString("program.lastInstallationDate");
    }

    /**
     * Tries parseDate, then parseDateFallback. If both fail, it logs the first error and returns
     * null, just as it does for a missing or empty stored string.
     */
    public static Date getLastInstallationDate() {
        String date = getLastInstallationDateString();
        if (date == null || date.length() == 0) {
            return null;
        }
        Date dt = null;
        try {
            dt = NumberParser.parseDate(date);
        } catch (ParseException e) {
            try {
                dt = NumberParser.parseDateFallback(date);
            } catch (ParseException e1) {
                logger.warn("Could not parse lastInstallationDate: " + e.getMessage());
            }
        }
        return dt;
    }

    public static void setLastInstallationDate() {
        String date = getCurrentDateString();
        UserDefaults.getDefault().putString(date, "program.lastInstallationDate");
        UserDefaults.getDefault().save();
    }

    /**
     * The first date is written only while none exists yet. The last date is rewritten each time
     * migrated is true.
     */
    public static void recordInstallation(boolean migrated) {
        if (isFirstInstallation()) {
            setFirstInstallationDate();
        }
        if (migrated) {
            setLastInstallationDate();
        }
    }

    public static int getStartCount() {
        return UserDefaults.getDefault().getInt("program.startCount", 0);
    }

    /**
     * Reads the count, adds amount and saves. logAppStart passes 1 before logging settings, so the
     * logged start count includes the current start.
     */
    public static void incrementStartCount(int amount) {
        int newCount = getStartCount() + amount;
        UserDefaults.getDefault().putInteger("program.startCount", newCount);
        UserDefaults.getDefault().save();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Yields a string shaped like Name/3.5 (core; arch; os; osVersion) vendor/javaVersion user
     * simpleUI:false. The simpleUI value is read from the system.simple.ui default.
     */
    public static String getUserAgent() {
        String vendor = SystemInfo.getInstance().getJvmVendor();
        String dev = SystemInfo.getInstance().getCoreDescription();
        String os = SystemInfo.getInstance().getOsName();
        String osVersion = SystemInfo.getInstance().getOsVersion();
        String arch = SystemInfo.getInstance().getOsArch();
        String javaVersion = SystemInfo.getInstance().getJavaVersion();
        String userName = SystemInfo.getInstance().getUserName();
        String simpleUi = "simpleUI:" + isSimpleUi();
        String userAgent;
        userAgent = String.format(Locale.ENGLISH, "%s/%s (%s; %s; %s; %s) %s/%s %s %s", getApplicationName(), getProgramVersion(), dev, arch, os,
                osVersion, vendor, javaVersion, userName, simpleUi);
        return userAgent;
    }

    /**
     * Makes buffered file appenders write out pending output. For each one it turns immediate
     * flush on, logs a FLUSH line through the owning logger, then turns immediate flush off again.
     */
    public static void flushLogs() {
        try {
            java.util.Set<FileAppender> appenders = new java.util.HashSet<FileAppender>();
            java.util.Enumeration<?> currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
            List<Logger> allLoggers = new ArrayList<Logger>();
            while (currentLoggers.hasMoreElements()) {
                allLoggers.add((Logger) currentLoggers.nextElement());
            }
            // getCurrentLoggers leaves out the root logger, so it is added here to reach appenders
            // attached at the root.
            allLoggers.add(Logger.getRootLogger());
            for (Logger logger : allLoggers) {
                if ((logger instanceof Logger)) {
                    Logger log = logger;
                    java.util.Enumeration<?> loggerAppenders = log.getAllAppenders();
                    while (loggerAppenders.hasMoreElements()) {
                        Object o = loggerAppenders.nextElement();
                        if ((o instanceof FileAppender)) {
                            FileAppender appender = (FileAppender) o;
                            // The set stops an appender shared by several loggers from being
                            // flushed twice. Appenders that already flush immediately are skipped.
                            // The FLUSH line only reaches an appender when its logger is enabled
                            // for INFO.
                            if ((!appenders.contains(appender)) && (!appender.getImmediateFlush())) {
                                appenders.add(appender);
                                appender.setImmediateFlush(true);
                                log.info("FLUSH");
                                appender.setImmediateFlush(false);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including runtime errors from appenders, is logged instead of thrown.
            logger.error("Failed flushing logs", t);
        }
    }

    public static void logAppStart() {
        logger.info("");
        logger.info("*********************************************************");
        logger.info("App start");
        logger.info("*********************************************************");
        ProgramInfo.incrementStartCount(1);
        logDeviceSettings();
        logApplicationSettings();
    }

    public static void logDeviceSettings() {
        logger.info("Device Settings:");
        logger.info(String.format(Locale.ENGLISH, "System Name: %s", SystemInfo.getInstance().getOsName()));
        logger.info(String.format(Locale.ENGLISH, "System Version: %s", SystemInfo.getInstance().getOsVersion()));
        logger.info(String.format(Locale.ENGLISH, "Model: %s", SystemInfo.getInstance().getCoreDescription()));
        logger.info(String.format(Locale.ENGLISH, "Name: %s", SystemInfo.getInstance().getJvmVendor()));
        logger.info(String.format(Locale.ENGLISH, "Java Version: %s", SystemInfo.getInstance().getJavaVersion()));
        logger.info(String.format(Locale.ENGLISH, "Platform: %s %s", SystemInfo.getInstance().getOsArch(), is32Bit() ? "32bit" : "64bit"));
        logger.info(String.format(Locale.ENGLISH, "Total Memory: %d", SystemInfo.getInstance().getMaxMemory()));
        logger.info(String.format(Locale.ENGLISH, "User Memory: %d", SystemInfo.getInstance().getFreeMemory()));
        logger.info(String.format(Locale.ENGLISH, "Locale: %s", Locale.getDefault().toString()));
        // The rooted state is logged only on platforms that are neither Mac nor Windows.
        if (isOtherPlatform()) {
            logger.info(String.format(Locale.ENGLISH, "Device rooted: %s", SystemInfo.getInstance().isRooted()));
        }
    }

    public static void logApplicationSettings() {
        logger.info("Application Settings: ");
        logger.info(String.format(Locale.ENGLISH, "Application name: %s", getApplicationName()));
        logger.info(String.format(Locale.ENGLISH, "Application version: %s", getProgramVersion()));
        logger.info(String.format(Locale.ENGLISH, "First installation date: %s", getFirstInstallationDate()));
        logger.info(String.format(Locale.ENGLISH, "Last installation date: %s", getLastInstallationDateString()));
        logger.info(String.format(Locale.ENGLISH, "Application starts: %d", getStartCount()));
    }

    /**
     * Reports free and total space of the file's parent folder in whole megabytes. For example,
     * 1610612736 bytes divide down to 1536.
     */
    public static void logDiskSpace(File file) {
        logger.info(
                String.format(Locale.ENGLISH, "Diskspace on: %s is %d mb free out of %d mb", file.getParent(), (file.getParentFile().getFreeSpace() / 1024) / 1024,
                        (file.getParentFile().getTotalSpace() / 1024) / 1024));
    }

    /**
     * Returns true when sun.arch.data.model is absent. A value of 64 gives false.
     */
    public static boolean is32Bit() {
        String dataModel = System.getProperty("sun.arch.data.model");
        if (dataModel != null) {
            return dataModel.contains("32");
        }
        return true;
    }

    public static boolean isOtherPlatform() {
        return !SystemUtils.IS_OS_MAC && !SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * The video/ prefix test is case-sensitive, while the three application types are compared
     * ignoring case.
     */
    public static boolean isVideoMime(String mime) {
        if (mime == null) {
            return false;
        }
        if (mime.startsWith("video/")) {
            return true;
        } else if (mime.equalsIgnoreCase("application/x-mpegURL")) {
            return true;
        } else if (mime.equalsIgnoreCase("application/mp4")) {
            return true;
        } else if (mime.equalsIgnoreCase("application/mpeg")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAudioMime(String mime) {
        if (mime == null) {
            return false;
        }
        if (mime.startsWith("audio/")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isImageMime(String mime) {
        if (mime == null) {
            return false;
        }
        if (mime.startsWith("image/")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDefaultDir() {
        return getBaseDir();
    }

    /**
     * Flushes logs first so recent lines are on disk. It then takes the last file that
     * FileUtils.listFiles returns from the .logs folder of the working directory, without
     * descending into subfolders.
     */
    public static String getLogFileHtml() {
        flushLogs();
        Collection<File> allFiles = FileUtils.listFiles(new File(AppContext.getInstance().getWorkingDir(), ".logs"), null, false);
        if (allFiles == null || allFiles.size() == 0) {
            return "No logfiles available";
        }
        List<File> files = new ArrayList<File>(allFiles);
        File logFile = files.get(files.size() - 1);
        List<String> lines = new ArrayList<String>();
        try {
            lines.addAll(FileUtils.readLines(logFile, "UTF-8"));
        } catch (IOException e) {
            logger.warn("Could not read logfile, reason: " + e);
        }
        if (lines.size() <= 0) {
            return "Empty log file";
        }
        int size = lines.size();
        // With more than 1000 lines, the list becomes subList(size - 1000, size - 1). For 1500
        // lines that keeps indices 500 through 1498.
        if (size > 1000) {
            lines = lines.subList(size - 1000, size - 1);
        }
        String template = "<br><font color=\"${color}\">${text}</font></br>";
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format("<html><head></head><body><br/>Log file: %s</br/>", logFile));
        String color = "black";
        // The color carries over between lines. A line without INFO, WARN or ERROR, such as a
        // stack trace line after an ERROR line, keeps the previous line's color.
        for (String aLine : lines) {
            String replacedTemplate = template.replace("${text}", aLine);
            if (replacedTemplate.contains("INFO")) {
                color = "#006400";
            } else if (replacedTemplate.contains("WARN")) {
                color = "#ffa500";
            } else if (replacedTemplate.contains("ERROR")) {
                color = "red";
            }
            replacedTemplate = replacedTemplate.replace("${color}", color);
            buffer.append(replacedTemplate);
        }
        buffer.append("</body></html>");
        return buffer.toString();
    }

    /**
     * Returns null when external access is disallowed, or when fetching or parsing fails. Only the
     * first line of the response is read.
     */
    public static Date fetchNetworkTime() {
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            return null;
        }
        try {
            URL urlCalendar = new URL("http://timeserver.example/networktime.php");
            String jsonDate = new BufferedReader(new InputStreamReader(urlCalendar.openStream())).readLine();
            return NumberParser.parseNetworkTime(jsonDate);
        } catch (Exception e) {
            logger.warn("Could not get network time: " + e);
        }
        return null;
    }

    /**
     * A missing, empty or application/octet-stream type is replaced by a guess from the URL. Any
     * other type is kept.
     */
    public static String resolveMimeType(String mimeType, String encodedUrl) {
        if (TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream")) {
            mimeType = NumberParser.guessMimeType(encodedUrl);
        }
        return mimeType;
    }

}
