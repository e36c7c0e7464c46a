/*
 * Adds no members to AnnotationApi and only gives that contract a second type name.
 */
package ch.miretec.ilp.base.browser;

public interface AnnotationBrowser extends AnnotationApi {
}
