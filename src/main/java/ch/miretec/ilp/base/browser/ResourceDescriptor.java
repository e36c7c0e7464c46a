/*
 * Locates a resource by plugin id, directory and file name. Only filename has a setter, and
 * pluginId has no getter and appears only in the toString text.
 */
package ch.miretec.ilp.base.browser;

public class ResourceDescriptor {

	private String pluginId;
	private String directory;
	private String filename;
	
	public ResourceDescriptor (String pluginId, String directory, String filename) {
		this.pluginId = pluginId;
		this.directory = directory;
		this.filename = filename;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	@Override
	public String toString() {
		return "ILPResourceDescriptor [pluginId=" + pluginId + ", directory=" + directory + ", filename=" + filename + "]";
	}
}
