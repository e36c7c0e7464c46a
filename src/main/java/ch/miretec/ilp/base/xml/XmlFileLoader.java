/*
 * Base for loaders that read an XML file, optionally decrypt it, parse it and pass the document to
 * a subclass's handleDocument. load resolves the path against basePath and fills content for the
 * duration of the call, clearing it in finally. parseContent and handleDocument may therefore use
 * content only while load runs. Any failure reaches the caller wrapped as a CheckedException
 * "Parse error".
 */
package ch.miretec.ilp.base.xml;

import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class XmlFileLoader {
	private static Logger logger = Logger.getLogger(XmlFileLoader.class);

	protected ByteData content;
	
	protected String basePath;
	protected File file;
	/**
	 * Changed only through setLoaded; load leaves it as it is.
	 */
	private boolean loaded;
	private DesEncrypter filter;
	
	public XmlFileLoader() {
		super();
	}
	
	public XmlFileLoader(DesEncrypter filter) {
		super();
		
		this.filter = filter;
	}
	
	public void load(File file) throws CheckedException {
		try { 
			// A path already under the absolute basePath is used as is; any other path is
			// appended, so basePath "/data" and file "books/a.xml" give "/data/books/a.xml".
			if(basePath == null || file.getPath().startsWith(new File(basePath).getAbsolutePath())) {
				this.file = file;
			} else {
				this.file = new File(basePath + File.separator + file);
			}

			if(!this.file.exists()) {
				throw new CheckedException("File does not exist: " + 
						this.file.getAbsolutePath());
			}
			content = ByteData.fromFile(this.file);
			if(content == null) {
				throw new CheckedException("No data got from: " + 
						this.file.getAbsolutePath());
			}
			if(filter != null) {
				content = new ByteData(filter.decryptBytesToString(content.getData()));
			}
			
			String cnt = content.toString();
			
			// A body of exactly "Unauthorized" is logged and skipped, and load then returns
			// normally without calling handleDocument.
			if("Unauthorized".equals(cnt)) {
				logger.error(String.format("Could not fetch file %s due to unauthorized return code",this.file.getAbsolutePath()));
			} else {
				parseContent();
			}
		} catch(Exception e) {
			logger.warn("Could not read and parse file: " + this.file.getName());
			throw new CheckedException("Parse error",e);
		} finally {
			content = null;
		}
	}

	protected void parseContent() throws CheckedException {
			try {
				XmlDocument doc = XmlDocument.parseContent(content,0,LocalEntityResolver.getInstance());
				handleDocument(doc);
			} catch (XmlException e) {
				ErrorLog.logException("Could not handleDocument when finished loading url connection",e);
				throw new CheckedException("Could not handleDocument when finished loading url connection",e);
			}		 
	}
	
	public abstract void handleDocument(XmlDocument doc) throws CheckedException;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean b) {
		loaded = b;
	}
}
