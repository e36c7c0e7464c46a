/*
 * Adds one String getter, getNoteContent, to the AnnotationApi contract.
 */
package ch.miretec.ilp.base.browser;

public interface NoteContentProvider extends AnnotationApi
{
   String getNoteContent();
}
