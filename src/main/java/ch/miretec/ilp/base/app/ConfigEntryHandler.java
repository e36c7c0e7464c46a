package ch.miretec.ilp.base.app;

/**
 * Gets one issue per call, with the course it belongs to.
 */
public abstract class ConfigEntryHandler {

	public abstract void handle(String courseReference, String courseId, String issueId, String issueReference);

}
