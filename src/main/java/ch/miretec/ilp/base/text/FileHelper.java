/*
 * Converts between file URLs and local files, reads text and bytes from files, URLs and bundled
 * resources, and wraps commons-io for creating, moving, deleting, backing up and zipping files.
 * Resource lookups try a class loader first and then the application's resource helper. The text
 * readers built on that lookup return null rather than throwing when nothing is found. Cache paths
 * for remote URLs are flattened into file names by urlToFileName or cacheFileName. Many methods
 * log a failure and return false or null, while the byte readers log and rethrow.
 */
package ch.miretec.ilp.base.text;

import ch.miretec.ilp.base.browser.ResourceDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;

public class FileHelper {

  /**
   * Length budget for cached file paths. cachedFilePath trims the name to this value minus the
   * target directory length, so 255 - 55 leaves 200 characters.
   */
  public static int maxFileNameLength = 255;
  private static Logger logger = Logger.getLogger(FileHelper.class);

  /**
   * A string without a 'file:' prefix is used as a path as it is. A file URL is first tried as a
   * plain path with the prefix cut, then through urlToFile; a malformed URL keeps the as-is
   * result.
   */
  public static File toLocalFile(String urlString) {
    File result = new File(urlString);
    try {
      if (urlString != null && urlString.startsWith("file:")) {
        String path = stripFilePrefix(urlString);
        File file = new File(path);
        if(file.exists()) {
          result = file;
        } else {
          result = urlToFile(new URL(urlString));
        }
      }
    } catch (MalformedURLException e) {
      logger.error("Could not convert urlString: " + urlString + " to local file", e);
    }
    return result;
  }

  public static File urlToFile(URL url) {
    // Handle unc compatible urls
    try {
      URI uri = url.toURI();
      if (uri.getAuthority() != null && uri.getAuthority().length() > 0) {
        url = new URL("file://" + url.toExternalForm().substring(5)).toURI().toURL();
      }
    } catch (Exception e) {
      logger.error("Could not convert url: " + url + " to unc compatible url", e);
    }

    String path = stripFilePrefix(url.toExternalForm());
    // When the host equals the first path segment, that segment is replaced by the host and ':/'.
    // URL decoding comes last, so the prefix and host checks still see the encoded form.
    if (url.getHost() != null && url.getHost().length() > 0 && url.getHost().equals(TextUtils.substringBefore(path, "/"))) {
      path = url.getHost() + ":/" + TextUtils.substringAfter(path, "/");
    }

    path = TextUtils.urlDecode(path);
    return new File(path);
  }

  public static String stripFilePrefix(String path) {
    if(path.startsWith("file://")) {
      return TextUtils.substringAfter(path, "file://");
    } else if(path.startsWith("file:/")) {
      return TextUtils.substringAfter(path, "file:");
    } else {
      return TextUtils.substringAfter(path, "file:");
    }
  }

  /**
   * The last dot anywhere in the path splits off the extension, which is compared in lower case. A
   * dot at index 0 gives no extension, and 'dir.v2/readme' yields 'v2/readme', which is not an
   * image.
   */
  public static boolean hasImageExtension(String relativePath) {
    String extension = "";
    int i = relativePath.lastIndexOf('.');

    if (i > 0) {
      extension = relativePath.substring(i + 1).toLowerCase();
    }
    return "jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension) || "bmp".equals(extension) || "tiff".equals(extension) || "tif".equals(extension) || "gif".equals(extension);
  }

  /**
   * Resolves against the resource sync directory and returns a file URL only when the file exists,
   * otherwise null.
   */
  public static URL findDataUrl(String relativePath) throws MalformedURLException {
    URL result = null;
    if (relativePath == null)
      return null;
    File file = new File(ProgramInfo.getResourceSyncDir(), relativePath);
    try {
      if (file.exists())
        result = file.toURI().toURL();
    } catch (MalformedURLException ex) {
    }
    return result;
  }

  /**
   * Joins the server URL and the path with one '/' between them, then turns backslashes into
   * slashes, so 'img\a.png' ends as '<server>/img/a.png'.
   */
  public static URL resolveUrl(String remotePath) throws MalformedURLException {
    String base = (AppContext.getInstance().getServerUrl() != null) ? AppContext.getInstance().getServerUrl().toExternalForm() : "";
    if (base != null && !base.endsWith("/"))
      base += "/";
    remotePath = base + remotePath;
    remotePath = remotePath.replace("\\", "/");
    return new URL(remotePath);
  }

  /**
   * Same as findDataUrl, but under the image resources directory.
   */
  public static URL findFileUrl(String relativePath) {
    URL result = null;
    if (relativePath == null)
      return null;
    File file = new File(ProgramInfo.getImageResourcesDir(), relativePath);
    try {
      if (file.exists())
        result = file.toURI().toURL();
    } catch (MalformedURLException ex) {
    }
    return result;
  }

  public static boolean fileExists(String pathValue) {
    if (pathValue == null)
      return false;
    File file = new File(pathValue);
    return file.exists();
  }

  public static boolean isNonEmptyDirectory(String path) {
    File pathFile = new File(path);
    // The && keeps list() from being called on a non-directory.
    return pathFile.isDirectory() && pathFile.list().length > 0;
  }

  public static boolean isDirectory(String path) {
    return new File(path).isDirectory();
  }

  public static void createDirectory(String path) {
    if (path != null)
      createDirectory(new File(path));

  }

  /**
   * forceMkdir also creates missing parents; a failure is logged, not thrown.
   */
  public static void createDirectory(File file) {
    if (file != null)
      try {
        FileUtils.forceMkdir(file);
      } catch (IOException e) {
        logger.error("Directory could not be created: " + file + ". Reason: " + e);
      }
  }

  public static boolean deleteDirectory(String path) {
    return deleteDirectory(new File(path));
  }

  /**
   * True when the path is absent or was removed with all its contents. False for a regular file or
   * when deletion throws.
   */
  public static boolean deleteDirectory(File file) {
    try {
      if(!file.exists()) {
        return true;
      } else if (file.isDirectory()) {
        FileUtils.deleteDirectory(file);
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      logger.error("Could not delete directory " + file);
      return false;
    }
  }

  public static boolean moveDirectory(String srcPath, String destPath) {
    return moveDirectory(new File(srcPath), new File(destPath));
  }

  /**
   * A missing source only produces a warning. commons-io rejects an existing destination, which is
   * logged and gives false.
   */
  public static boolean moveDirectory(File srcFile, File destFile) {
    if (srcFile.exists()) {
      try {
        FileUtils.moveDirectory(srcFile, destFile);
        return true;
      } catch (IOException e) {
        logger.error("Could not move directory: " + srcFile + " to: " + destFile, e);
        return false;
      }
    } else {
      logger.warn(String.format("Cannot move from %s to %s since the former path does not exist", srcFile, destFile));
      return false;
    }
  }

  public static void deleteFilesWithPrefix(File dir, final String includePrefix, final String excludePrefix) {
    String[] files = dir.list(new FilenameFilter() {
      @Override
      public boolean accept(File file, String fileName) {
        // Keeps names that don't start with a non-blank excludePrefix and that start with
        // includePrefix when it is non-blank. With include 'log' and exclude 'log_keep',
        // 'log1.txt' is deleted while 'log_keep.txt' and 'x.txt' stay; with both prefixes blank,
        // everything in dir goes.
        return (!StringUtils.isNotBlank(excludePrefix) || !fileName.startsWith(excludePrefix)) && (StringUtils.isBlank(includePrefix) || fileName.startsWith(includePrefix));
      }
    });
    // list returns null when dir is not a readable directory, and then nothing is deleted.
    // Matching subdirectories are deleted with their contents.
    if (files != null) {
      for (String fileName : files) {
        File destFile = new File(dir, fileName);
        if (!FileUtils.deleteQuietly(destFile))
          logger.warn("Could not delete file at path: " + destFile);
      }
    }
  }

  /**
   * Children are handled before the emptiness check, so a folder whose subfolders were all empty
   * is removed in the same pass. dir itself is deleted if it ends up empty.
   */
  public static void deleteEmptyFolders(File dir) throws FileNotFoundException {
    if (!dir.exists())
      throw new FileNotFoundException(dir.getAbsolutePath());
    try {
      if (dir.isDirectory())
        for (File file : dir.listFiles()) {
          if (file.isDirectory())
            deleteEmptyFolders(file);
        }
      if (dir.isDirectory() && dir.list().length == 0) {
        dir.delete();
      }
    } catch (Exception e) {
      logger.error("Could not delete empty folders of: " + dir, e);
    }
  }

  /**
   * A missing file counts as deleted.
   */
  public static boolean deleteFile(String filePath) {
    File file = new File(filePath);
    if (file.exists())
      return FileUtils.deleteQuietly(file);
    else
      return true;
  }

  public static boolean moveFile(String srcPath, String destPath) {
    try {
      FileUtils.moveFile(new File(srcPath), new File(destPath));
      return true;
    } catch (IOException e) {
      logger.error("Could not move file: " + srcPath + " to: " + destPath, e);
      return false;
    }
  }

  public static void createParentDirectories(String filePath) {
    new File(filePath).getParentFile().mkdirs();
  }

  public static void createParentDirectories(File file) {
    file.getParentFile().mkdirs();
  }

  public static void createDirectories(File file) {
    file.mkdirs();
  }

  /**
   * A local file URL maps to its own path. Any other URL loses its query, is flattened by
   * urlToFileName and is trimmed to maxFileNameLength minus the directory length.
   */
  public static String cachedFilePath(URL sourceUrl, String targetDirPath) {
    if (sourceUrl == null)
      return null;
    if (sourceUrl.getProtocol().equals("file"))
      return sourceUrl.getPath();

    String fileName = urlToFileName(TextUtils.stripQuery(sourceUrl.toExternalForm()));
    fileName = TextUtils.trimWithHashSuffix(fileName, maxFileNameLength - targetDirPath.length());
    return TextUtils.joinPath(targetDirPath, fileName);
  }

  /**
   * Unlike the two-argument form, this names the file with cacheFileName, puts it under subPath
   * when that is non-empty, and does no length trimming.
   */
  public static String cachedFilePath(URL sourceUrl, String targetDirPath, String subPath) {
    if (sourceUrl == null)
      return null;
    if (sourceUrl.getProtocol().equals("file"))
      return sourceUrl.getPath();

    String fileName = cacheFileName(TextUtils.stripQuery(sourceUrl.toExternalForm()));
    targetDirPath = StringUtils.isNotEmpty(subPath) ? TextUtils.joinPath(targetDirPath, subPath) : targetDirPath;

    return TextUtils.joinPath(targetDirPath, fileName);
  }

  /**
   * Builds 'stem_hash.ext' from the last name in the URL. The URL's hashCode keeps equal names
   * from different URLs apart, and a negative hash gives names like 'photo_-42.jpg'.
   */
  public static String cacheFileName(String sourceUrl) {
    String fileName = TextUtils.getFileName(sourceUrl);
    String extension = TextUtils.getExtension(fileName);
    return String.format("%s_%d.%s", TextUtils.normalizeAccents(TextUtils.stripExtension(fileName)), sourceUrl.hashCode(), extension);
  }

  /**
   * Returns the resource's text, not a path. It is read through the app class loader, with the
   * config bundle as fallback, and is null when not found.
   */
  public static String resolveConfigPath(String relativePath) {
    return readResourceText(relativePath, AppContext.getInstance().getAppClassLoader(), "ch.miretec.ilp.config");
  }

  public static String resolveBundlePath(String bundleResource) {
    return readResourceText(bundleResource, AppContext.getInstance().getLibClassLoader(), AppUtils.getAppConfigPackage());
  }

  public static InputStream openBundleStream(String bundleResource) {
    return openResourceStream(bundleResource, AppContext.getInstance().getLibClassLoader(), AppUtils.getAppConfigPackage());
  }

  public static InputStream openConfigStream(String bundleResource) {
    return openResourceStream(bundleResource, AppContext.getInstance().getAppClassLoader(), "ch.miretec.ilp.config");
  }

  /**
   * Tries the class loader first, then the resource helper with bundleName. Failures are logged
   * and give null, and the caller must close the stream it gets.
   */
  public static InputStream openResourceStream(String relativePath, ClassLoader classLoader, String bundleName) {
    InputStream in = null;
    try {
      if (classLoader != null)
        in = classLoader.getResourceAsStream(relativePath);
      if (in == null)
        in = AppContext.getInstance().getResourceHelper().openStream(relativePath,bundleName);
    } catch (Exception e) {
      logger.warn("Could not load bundleResource: " + relativePath + " from bundle: " + bundleName + " using classLoader: " + classLoader, e);
    }
    return in;
  }

  /**
   * Returns null both when the resource is missing and when reading fails; an opened stream is
   * closed in finally.
   */
  public static String readResourceText(String relativePath, ClassLoader classLoader, String bundleName) {
    String result = null;
    InputStream in = null;
    try {
      in = openResourceStream(relativePath, classLoader, bundleName);
      if (in == null)
        return null;
      result = readText(in);
    } catch (Exception e) {
      logger.warn("Could not load bundleResource: " + relativePath + " from bundle: " + bundleName + " using classLoader: " + classLoader, e);
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {
        }
    }
    return result;
  }

  public static String readBundleText(String bundleResource) {
    return readWebResourceText(bundleResource, AppContext.getInstance().getLibClassLoader(), AppUtils.getAppConfigPackage());
  }

  /**
   * Tries three paths in order, and the first one found wins. For language 'de' and 'help.html'
   * these are 'de/help.html', 'help.html' and 'webResources/help.html'.
   */
  public static String readWebResourceText(String bundleResource, ClassLoader classLoader, String bundleName) {
    String localisedBundleResPath = AuthSettings.getInstance().getLanguage() + "/" + bundleResource;
    String result = readResourceText(localisedBundleResPath, classLoader, bundleName);
    if (result == null) {
      result = readResourceText(bundleResource, classLoader, bundleName);
      if (result == null) {
        result = readResourceText("webResources/" + bundleResource, classLoader, bundleName);
        if (result == null)
          logger.warn("Could not load contents from " + localisedBundleResPath + ", nor " + bundleResource);
      }
    }
    return result;
  }

  public static String readText(InputStream inputStream) throws IOException {
    return readText(inputStream, "UTF-8");
  }

  /**
   * Reads the whole stream into memory and leaves the stream open for the caller.
   */
  public static String readText(InputStream inputStream, String charsetName) throws IOException {
    byte[] bytes = readAllBytes(inputStream);
    return new String(bytes, charsetName);
  }

  public static String readFileText(File file) throws IOException {
    return readFileText(file, "UTF-8");
  }

  public static String readFileText(File file, String charsetName) throws IOException {
    byte[] bytes = readFileBytes(file);
    return new String(bytes, charsetName);
  }

  public static String readUrlText(URL url) throws IOException {
    return readUrlText(url, "UTF-8");
  }

  public static String readUrlText(URL url, String charsetName) throws IOException {
    byte[] bytes = readUrlBytes(url);
    return new String(bytes, charsetName);
  }

  /**
   * A missing file is logged, with any query text removed from the name, and rethrown; the stream
   * is closed either way.
   */
  public static byte[] readFileBytes(File file) throws IOException {
    InputStream inputStream = null;
    try {
      byte[] bytes = null;
      inputStream = new FileInputStream(file);
      bytes = readAllBytes(inputStream);
      return bytes;
    } catch (FileNotFoundException e) {
      logger.error("Could not open file: " + TextUtils.stripQuery(file.toString()), e);
      throw e;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Only FileNotFoundException becomes null; other IO errors, including a malformed URL,
   * propagate.
   */
  public static String readBundleResource(String relPath) throws IOException {
    try {
      return readUrlText(resolveUrl(relPath));
    } catch (FileNotFoundException e) {
      logger.error("Could not load bundle resource: " + relPath, e);
      return null;
    }
  }

  /**
   * Copies in 16 KiB chunks until read returns -1; the input is not closed here.
   */
  public static byte[] readAllBytes(InputStream inputStream) throws IOException {
    byte[] result = null;
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

      // read the inputStream and buffer its content
      byte[] buffer = new byte[16384];
      int read;
      while ((read = inputStream.read(buffer, 0, buffer.length)) != -1)
        byteStream.write(buffer, 0, read);

      byteStream.flush();
      result = byteStream.toByteArray();
    } catch (IOException e) {
      logger.error("Could not read inputstream: " + TextUtils.stripQuery(e.getMessage()));
      throw e;
    }
    return result;
  }

  public static byte[] readUrlBytes(URL url) throws IOException {
    // try-with-resources closes the URL stream, which readAllBytes does not do.
    try (InputStream in = url.openStream()) {
      return readAllBytes(in);
    }
  }

  public static void writeText(File file, String text) throws IOException {
    FileUtils.write(file, text, Charset.forName("UTF-8"));
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    FileUtils.writeByteArrayToFile(file, bytes);
  }

  /**
   * Copies to the same path plus '.bak', overwriting an earlier backup; restoreFile copies that
   * file back.
   */
  public static boolean backupFile(File fileToBackup) {
    File targetFile = null;
    try {
      targetFile = new File(fileToBackup.getAbsolutePath() + ".bak");
      FileUtils.copyFile(fileToBackup, targetFile);
      return true;
    } catch (IOException e) {
      logger.warn("Could not backup file from " + fileToBackup + " to " + targetFile);

    }
    return false;
  }

  public static boolean restoreFile(File fileToRestore) {
    File targetFile = null;
    try {
      targetFile = new File(fileToRestore.getAbsolutePath() + ".bak");
      FileUtils.copyFile(targetFile, fileToRestore);
      return true;
    } catch (IOException e) {
      logger.warn("Could not restore file from " + fileToRestore + " to " + targetFile);

    }
    return false;
  }

  public static String urlToFileName(String fileName) {
    String targetExt = TextUtils.getExtension(fileName);
    fileName = TextUtils.stripExtension(fileName).replace("?", "_").replace("/", "-").replace(".", "_").replace(":", "_").replace("%20", "_");
    if (targetExt.length() > 0) {
      fileName = String.format(Locale.ENGLISH, "%s.%s", fileName, targetExt);
    }
    return fileName;
  }

  /**
   * Appends destRelPath to the base path and, when overwrite is set, deletes an existing regular
   * file there. It then copies the bundle file through the resource helper; any exception gives
   * false.
   */
  public static boolean copyBundleFile(String bundleRelPath, String baseDirPath, String destRelPath, boolean overwrite) {
    try {
      if (destRelPath != null) {
        baseDirPath = TextUtils.joinPath(baseDirPath, destRelPath);
      }
      File targetFile = new File(baseDirPath);

      // Remove an existing file if it is to be overwritten
      if (targetFile.exists() && overwrite && !targetFile.isDirectory()) {
        if (!deleteFile(baseDirPath)) {
          logger.warn("Could not remove existing file: " + baseDirPath);
        }
      }

      // The bundle file keeps its name; it goes into the target folder, or next to the target file.
      File bundleFile = new File(bundleRelPath);
      // A target that is not an existing directory, including a path that does not exist yet, is
      // replaced by its parent folder.
      boolean result = AppContext.getInstance().getResourceHelper().copyInto(new ResourceDescriptor(null, bundleFile.getParent(), bundleFile.getName()),
          targetFile.isDirectory() ? targetFile : targetFile.getParentFile());
      if (result)
        logger.info(String.format(Locale.ENGLISH, "Copied bundle file %s to %s", bundleRelPath, baseDirPath));
      else
        logger.error("Could not copy bundle " + bundleRelPath);
      return result;
    } catch (Exception e) {
      logger.error("Exception while copying bundle file: " + bundleRelPath + ": " + e.getMessage(), e);
    }
    return false;
  }

  public static boolean copyBundleFile(String bundleRelPath, String destRelPath, boolean overwrite) {
    return copyBundleFile(bundleRelPath, ProgramInfo.getBaseDir(), destRelPath, overwrite);
  }

  /**
   * Entries are named by file name only, so two sources with the same name clash. The second
   * putNextEntry then throws a duplicate-entry ZipException, which is logged, and that file is
   * skipped.
   */
  public static void zipFiles(Collection<File> srcFiles, File zipFile) throws IOException {
    zipFile.getParentFile().mkdirs();
    byte[] buffer = new byte[1024];

    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    for (File file : srcFiles) {
      try (FileInputStream in = new FileInputStream(file)) {
        out.putNextEntry(new ZipEntry(file.getName()));
        int len;
        while ((len = in.read(buffer)) > 0) {
          out.write(buffer, 0, len);
        }
        out.closeEntry();
      } catch (Exception e) {
        logger.error("Could not add file: " + file + " to zipFile: " + zipFile + ". Reson: " + e);
      }
    }
    out.close();
  }

  /**
   * File.lastModified returns 0 for a missing file, which gives the epoch date.
   */
  public static Date getLastModified(String path) {
    File file = new File(path);
    return new Date(file.lastModified());
  }

  public static void setLastModified(String path, Date date) {
    File file = new File(path);
    file.setLastModified(date.getTime());
  }

  public static void createFile(String filePath) throws IOException
  {
    createFile(new File(filePath));
  }

  /**
   * Does nothing when the file already exists; a missing parent folder makes it throw IOException.
   */
  public static void createFile(File file) throws IOException
  {
    file.createNewFile();
  }

  /**
   * Turns backslashes into slashes and cuts one leading and one trailing slash before splitting.
   * '\a\b\' gives ['a','b'], while 'a//b' keeps an empty middle element.
   */
  public static String[] splitPath(String remotePath) {
    String path = remotePath.replaceAll("\\\\","/");
    path = StringUtils.removeStart(path,"/");
    path = StringUtils.removeEnd(path,"/");
    return path.split("/");
  }
}
