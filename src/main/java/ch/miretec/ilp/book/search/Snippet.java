package ch.miretec.ilp.book.search;

/**
 * Text cut around a search match, and the index in the searched text where it ends, so that
 * scanning can resume there.
 */
public class Snippet {
    private final String text;
    private final int end;

    public Snippet(String text, int end) {
        this.text = text;
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public int getEnd() {
        return end;
    }
}
