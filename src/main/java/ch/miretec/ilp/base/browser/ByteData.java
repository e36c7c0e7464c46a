/*
 * Keeps a byte array and its length in memory, filled from a stream, string, existing array, file
 * or classpath resource, and gives it back as a stream or UTF-8 text. Every source ends in
 * setData, which sets the array and the length together. The stream constructor drains its stream
 * and closes it, and fromPath uses that constructor for plain files and for resources inside a
 * jar.
 */
package ch.miretec.ilp.base.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.text.TextUtils;

public class ByteData {
    private static Logger log = Logger
            .getLogger(ByteData.class);

	/**
	 * Until setData runs, getData returns this 10000-byte zero array while getLength returns 0.
	 */
	private byte[] data = new byte[10000];

	public ByteData() {
		
	}

	public ByteData(InputStream inputStream) throws IOException {
		readStream(inputStream);
	}

	public ByteData(String value) {
		setData(value.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * The array is stored, not copied, so later writes by the caller show through.
	 */
	public static ByteData wrap(byte[] bytes) {
		ByteData data = new ByteData();
		data.setData(bytes);
		return data;
	}

	public static ByteData fromStream(ByteArrayOutputStream stream) {
		ByteData data = new ByteData();
		data.setData(stream.toByteArray());
		return data;
	}

	private int length;

	public int getLength() {
		return length;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1 and closes the input even when reading fails;
	 * the local length shadows the field.
	 */
	private void readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();		
        int bufferSize = 1024;
        int length = 0;        
        byte[] buffer = new byte[bufferSize];
        try {
        while(length != -1){
        	length = inputStream.read(buffer);
        	if (length != -1) {
        		outputStream.write(buffer,0,length);
        	}
        }
        outputStream.close();
		setData(outputStream.toByteArray());
        } finally {
        inputStream.close();
        }
	}

	public InputStream toInputStream() {
		return new ByteArrayInputStream(getData());
	}

	@Override
	public String toString(){
		try{
		return new String(getData(),"UTF-8");
		} catch (UnsupportedEncodingException e){
			return new String(getData());
		}
	}
	
	public static ByteData fromFile(File localFile) throws IOException {
		return fromPath(localFile.getAbsolutePath());
	}

	public static ByteData fromPath(String path) throws IOException {
		// For a path like file:/app/lib.jar!/img/a.png, the part after .jar!, here /img/a.png, is
		// loaded as a classpath resource; the result is null if it is absent.
		if (path.contains(".jar!")) {
			InputStream inputStream = ByteData.class.getResourceAsStream(path.substring(path.indexOf(".jar!") + 5));
			if (inputStream == null) {
				log.error("Could not find resource " + TextUtils.stripQuery(path) + " to load");
				return null;
			}
			return new ByteData(inputStream);
		} else {
			try {
				File file = new File(path);
				return new ByteData(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// A missing file is retried with the path passed through TextUtils.urlDecode; if
				// that fails too, the first error is logged and null is returned.
				String decodedPath = TextUtils.urlDecode(path);
				try {
					File file = new File(decodedPath);
					return new ByteData(new FileInputStream(file));
				} catch (Exception x) {
					log.error(
							"Could not find file " + TextUtils.stripQuery(path) + " to load: " + TextUtils.stripQuery(e.getLocalizedMessage()));
				}
			}
		}
		return null;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		this.length = data.length;
	}
	
}
