/*
 * Read-only holder for a file's bytes, File handle and name, exposed through getters.
 */
package ch.miretec.ilp.base.browser;

import java.io.File;

public class FileContent {

	private byte[] data;
	private File file;
	private String name;
	
	public byte[] getData() {
		return data;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}
}
