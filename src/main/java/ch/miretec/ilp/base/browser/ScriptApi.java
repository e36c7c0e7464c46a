/*
 * Marker interface that adds no members beyond those of AnnotationApi.
 */
package ch.miretec.ilp.base.browser;

public interface ScriptApi extends AnnotationApi
{
   
}
