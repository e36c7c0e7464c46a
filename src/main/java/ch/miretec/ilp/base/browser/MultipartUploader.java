package ch.miretec.ilp.base.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one multipart/form-data POST: fields and files in call order, then finish. Text parts go
 * through writer and file bytes go straight to outputStream, both over the same stream.
 */
public class MultipartUploader {
	
    private final String boundary;
    private String charset;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private int responseCode;
     
    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     * @param url
     * @param charset
     * @throws IOException
     */
    public MultipartUploader(String url, String charset) throws IOException {
        this.charset = charset;
         
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";
         
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "CodeJava Agent");
        connection.setRequestProperty("Test", "Bonjour");
         
        // getOutputStream connects, so all request properties must be set before this call.
        outputStream = connection.getOutputStream();
        // Autoflush acts only on println, printf and format, not append, which is why the explicit
        // flush calls are needed.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }
     
    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addField(String name, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        // The value is written as is, with no escaping; the part's charset is the one given to the
        // constructor.
        writer.append(value).append("\r\n");
        writer.flush();
    }    
 
    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFile(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append(
                "Content-Type: "
                        + (contentType != null ? contentType : "application/octet-stream"))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The writer must be flushed before raw bytes go to outputStream, or the buffered part
        // headers would land after the file data.
        writer.flush();
 
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
         
        writer.append("\r\n");
        writer.flush();      
    }
     
    /**
     * Completes the request and receives response from the server.
     * @return a list of Strings as response in case the server returned
     * status OK, otherwise an exception is thrown. 
     * @throws IOException
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
         
        // The closing delimiter is --boundary--. Closing the writer also closes outputStream,
        // which ends the body before the response is read.
        writer.flush();
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();
 
        // checks server's status code first
        responseCode = connection.getResponseCode();
        // Only 200 counts as success; other codes, even 201, throw. responseCode still records
        // them for getResponseCode.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Lines are decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            } finally {
                reader.close();
                connection.disconnect();
            }
        } else {
            throw new IOException("Server returned non-OK status: " + responseCode);
        }
         
        return response;
    }
    
    public int getResponseCode() {
    	return responseCode;
    }
}
