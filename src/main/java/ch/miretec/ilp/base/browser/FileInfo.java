/*
 * Describes one file by path, id, display name, MIME type, size and modification date. set fills
 * every field and returns this, so create can build and fill an instance in one expression.
 * isModifiedBefore compares the stored date with a file's last-modified time.
 */
package ch.miretec.ilp.base.browser;

import java.util.Date;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.FileHelper;

public class FileInfo {
	
	private static Logger log = Logger.getLogger(FileInfo.class);

	private String filePath;
	private String id;
	private String mimeType;
	private Long size;
	private Date modified;
	private String displayName;
	
	public FileInfo set(String filePath, String id, String displayName, String mimeType, Long size, Date modified) {
		this.filePath = filePath;
		this.id = id;
		this.mimeType = mimeType;
		this.size = size;
		this.modified = modified;
		this.displayName = displayName;		
		return this;
	}
	
	public static FileInfo create(String filePath, String id, String displayName, String mimeType, Long size, Date modified) {
		return new FileInfo().set(filePath, id, displayName, mimeType, size, modified);
	}

	public String getFilePath() {
		return filePath;
	}
	
	public String getId() {
		return id;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public Long getSize() {
		return size;
	}
	
	public Date getModified() {
		return modified;
	}	
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * True when the file at path was last modified strictly before this info's date; a null date
	 * for path counts as the epoch and a null stored date as now. Example: path modified at 09:00
	 * and stored date 10:00 gives true.
	 */
	public boolean isModifiedBefore(String path) {
		Date date = this.getModified();
		Date date2 = FileHelper.getLastModified(path);
		date2 = (date2 == null ? DateHelper.epoch() : date2);

		return date2.compareTo(date == null ? new Date() : date) < 0;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("FileInfo, ").append("id=").append(id).append(", displayName=").append(displayName).append(", filePath=").append(filePath).toString();
	}
}
