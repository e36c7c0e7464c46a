/*
 * Downloads one HTTP resource to a file, following at most one redirect. It can pass the bytes
 * through an encrypting stream and report progress to a UI listener. download configures each
 * connection through configureConnection and takes the file name from the Content-Disposition
 * header or the URL path. It then copies the body in 4096-byte chunks. Each call resets statusCode
 * and statusMessage, which callers read afterwards through the getters; two downloads running on
 * one instance would overwrite each other's status.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Settings;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;

public class FileDownloader {

    private static Logger logger = Logger.getLogger(FileDownloader.class);
    /**
     * Optional; when set, the file receives the output of its encrypting stream instead of the raw
     * bytes.
     */
    private DesEncrypter streamTransformer;
    private String statusMessage;
    private int statusCode;
    /**
     * Checked once per chunk read; when true, the copy stops and the output stream is closed.
     */
    private boolean cancelled = false;

    public FileDownloader() {
    }

    public FileDownloader(DesEncrypter streamTransformer) {
        this.streamTransformer = streamTransformer;
    }

    /**
     * Returns true only when a 200 response delivered at least one byte. A non-200 reply returns
     * false with the status taken from the response. Any exception is logged, sets status 500 and
     * is rethrown as an IOException. dest may be an existing directory, in which case the derived
     * file name is appended, or a file path whose parent directories are created. timeout is in
     * seconds.
     */
    public boolean download(URL url, String dest, UiListener uiThread, int timeout) throws IOException {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        statusMessage = "";
        statusCode = 0;
        Date modified = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            configureConnection(conn, timeout);
            int responseCode = conn.getResponseCode();
            // Only one hop is followed: the Location target gets a freshly configured connection,
            // with the first reply's Set-Cookie value sent back as Cookie. A second redirect falls
            // into the non-200 branch.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                String newUrl = conn.getHeaderField("Location");
                String cookies = conn.getHeaderField("Set-Cookie");

                conn.disconnect();
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                configureConnection(conn, timeout);
                conn.setRequestProperty("Cookie", cookies);
                responseCode = conn.getResponseCode();
                logger.info("Redirect to URL : " + newUrl);
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String disposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                int contentLength = conn.getContentLength();
                // getLastModified returns 0 when the header is absent, so modified stays null and
                // the file keeps its own timestamp.
                modified = conn.getLastModified() != 0 ? new Date(conn.getLastModified()) : null;

                String fileName = null;
                if (disposition != null) {
                    // extracts file name from header field, skipping the opening quote
                    String patternStr = "filename=";
                    // For attachment; filename="report.pdf" the index is 12; adding 9 plus 1 for
                    // the opening quote gives 22, and the closing quote is cut off, giving
                    // report.pdf.
                    int index = disposition.indexOf(patternStr);
                    if (index > 0) {
                        index += patternStr.length() + 1;
                        fileName = disposition.substring(index, disposition.length() - 1);
                    }
                }
                if (fileName == null) {
                    // extracts file name from URL
                    fileName = url.getPath().substring(url.getPath().lastIndexOf("/") + 1,
                            url.getPath().length());
                    fileName = TextUtils.stripQuery(fileName);
                }

                // opens input stream from the HTTP connection
                in = conn.getInputStream();

                FileOutputStream fout;

                File dir = new File(dest);
                // An existing directory receives the file inside it; otherwise dest is the file
                // path itself and its parent directories are created first.
                if (dir.isDirectory()) {
                    String saveFilePath = dest + "/" + fileName;
                    dest = saveFilePath;
                } else {
                    FileUtils.forceMkdir(new File(dest).getParentFile());
                }

                fout = new FileOutputStream(dest);
                out = fout;

                if (streamTransformer != null) {
                    // total and the progress fraction count the bytes read from the network, not
                    // what the encrypting wrapper writes.
                    out = streamTransformer.newEncryptingStream(out);
                }

                final int BUFFER_SIZE = 4096;
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                int total = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    if (cancelled == true) {
                        out.close();
                        out = null;
                        deleteFile(url.getPath());
                        break;
                    }
                    out.write(buffer, 0, bytesRead);
                    total += bytesRead;
                    // Progress is sent only when the server gave a positive Content-Length, as a
                    // fraction: 8192 of 16384 bytes gives 0.5.
                    if (uiThread != null && contentLength > 0) {
                        uiThread.setProgress(((float) total) / contentLength);
                    }
                }
                // A 200 response with an empty body falls through to return false; the empty file
                // is closed in the finally block and stays on disk.
                if (total > 0) {
                    return true;
                }
            } else {
                logger.debug("No file to download. Server replied HTTP code: " + responseCode + ". File: "
                        + TextUtils.urlWithoutQuery(url));
                // Nothing is written to disk in this branch; only the status is kept for the
                // getters.
                statusCode = responseCode;
                statusMessage = TextUtils.stripQuery(conn.getResponseMessage());
            }
        } catch (Exception e) {
            // A read timeout also triggers a wifi signal check before the usual cleanup.
            if (e instanceof SocketTimeoutException) {
                AppContext.getInstance().getResourceHelper().checkWifiSignal();
            }
            // A partly written file is closed and deleted. out is nulled so the finally block does
            // not close it a second time.
            if (out != null) {
                out.close();
                out = null;
                deleteFile(dest);
            }
            logger.error(ExceptionFormatter.formatWithDot("Could not download file", e));
            statusCode = 500;
            statusMessage = TextUtils.stripQuery(e.toString());
            throw new IOException("Could not download: " + TextUtils.stripQuery(url.getPath()) + ". Reason: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // On the success path, closing out completes the file, and the server's Last-Modified
            // time is applied only after a successful close. If the close fails, the file is
            // deleted and the exception propagates.
            if (out != null) {
                boolean closed = false;
                try {
                    out.close();
                    closed = true;
                    if (modified != null) {
                        FileHelper.setLastModified(dest, modified);
                    }
                } catch (IOException e) {
                    if (!closed) {
                        deleteFile(dest);
                        throw e;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Converts the timeout from seconds to milliseconds for the read timeout (30 becomes 30000),
     * then adds proxy authorization and SSL configuration. disableSslValidation is called only
     * when the skipSSLValidation setting is true; the default is false.
     */
    public void configureConnection(HttpURLConnection urlConnection, int timeout) {
        urlConnection.setReadTimeout(timeout * 1000);
        ProxyConfigurator proxyConfigurator = new ProxyConfigurator();
        proxyConfigurator.addProxyAuthHeader(urlConnection);
        HttpsUtils.configureSsl(urlConnection);
        if (Settings.getInstance().getBoolean("skipSSLValidation", false)) {
            HttpsUtils.disableSslValidation(urlConnection);
        }
    }

    /**
     * The boolean result of delete is ignored, so a failed delete goes unnoticed.
     */
    protected void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
