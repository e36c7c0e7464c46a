/*
 * Extracts each entry of a ZIP archive into a target folder, creating folders as needed and
 * copying file contents through a 1 KB buffer. A failing entry is logged and skipped so the rest
 * still extracts. Failures outside single entries are logged and end the loop. Only opening or
 * closing the archive throws to the caller.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class ZipExtractor {

    private static Logger logger = Logger.getLogger(ZipExtractor.class);

    public static void unzip(File srcFile, File targetDir) throws IOException {
        ZipFile zipFile = new ZipFile(srcFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = null;
                InputStream inStream = null;
                try {
                    entry = entries.nextElement();
                    // Backslashes become slashes, so entries stored with Windows separators still
                    // map to subfolders.
                    String entryName = entry.getName().replace("\\", "/");
                    File targetFile = new File(targetDir, entryName);
                    // Reject entries that would be written outside of the target directory
                    if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        // This exception is caught by the per-entry handler below, so the entry is
                        // logged and skipped and extraction continues.
                        throw new IOException("Entry is outside of the target dir: " + entryName);
                    }
                    if (entry.isDirectory()) {
                        targetFile.mkdirs();
                    } else {
                        // Creates parent folders first, since a file entry may come without a
                        // preceding directory entry. An existing file at the target is
                        // overwritten.
                        targetFile.getParentFile().mkdirs();
                        inStream = zipFile.getInputStream(entry);
                        copyStreamToFile(inStream, targetFile);
                    }
                } catch (Exception e) {
                    logger.error("Could not unzip entry: " + (entry != null ? entry.getName() : "unknown") + " in file: " + srcFile + ". Reason: " + e.getMessage());
                } finally {
                    // Closes each entry's input stream here; the output stream is closed inside
                    // copyStreamToFile.
                    if (inStream != null) {
                        inStream.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not unzip file: " + srcFile.getAbsolutePath() + ". Reason: " + e);
        } finally {
            zipFile.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }

    private static void copyStreamToFile(InputStream inStream, File outFile) throws IOException {
        OutputStream outStream = new FileOutputStream(outFile);
        try {
            copyStream(inStream, outStream);
        } finally {
            outStream.close();
        }
    }

}
