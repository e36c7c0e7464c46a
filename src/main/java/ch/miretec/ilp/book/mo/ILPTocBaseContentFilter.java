/*
 * Holds two table-of-contents display flags, both false until set; showFullToc is protected so
 * subclasses can read it.
 */
package ch.miretec.ilp.book.mo;

public class ILPTocBaseContentFilter {

  private boolean showAllIssues;
  protected boolean showFullToc;

  public boolean isShowAllIssues() {
    return showAllIssues;
  }

  public void setShowAllIssues(boolean showAllIssues) {
    this.showAllIssues = showAllIssues;
  }

  public boolean isShowFullToc() {
    return showFullToc;
  }

  /**
   * Takes a boxed Boolean, so passing null throws on unboxing.
   */
  public void setShowFullToc(Boolean b) {
    showFullToc = b;
  }

}
