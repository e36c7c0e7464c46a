package ch.miretec.ilp.base.app;

/**
 * Gets one config entry per call, with the environment and catalog it belongs to.
 */
public abstract class ConfigEntryHandler {

	public abstract void handle(String courseReference, String courseId, String issueId, String issueReference);

}
