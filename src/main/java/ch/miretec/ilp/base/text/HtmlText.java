/*
 * Converts HTML to text by walking it with a StringScanner. Text runs are copied, comments are
 * skipped and tags are dropped; selected tags become spaces, line breaks, or list and table
 * markers, and each whitespace run collapses to one space. toPlainText and toFormattedText share
 * this loop and differ only in which tags produce layout and in whether the result is
 * whitespace-normalized. Entities are decoded only after scanning, so an escaped &lt; in the text
 * is never read as a tag. removeTag deletes whole elements of one tag name, including their
 * content.
 */
package ch.miretec.ilp.base.text;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

import ch.miretec.ilp.base.browser.CharacterSet;
import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.browser.StringScanner.StringResult;

public class HtmlText {
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Returns null for null input. After entities are decoded, the result also goes through
     * TextUtils.normalizeWhitespace.
     */
    public static String toPlainText(String html) {
        if (html == null) {
            return null;
        }

        // textChars ends a text run at the tag opener or at any whitespace, including NEL, form
        // feed and the Unicode line and paragraph separators; whitespaceChars is the same set
        // without '<'.
        CharacterSet textChars = CharacterSet.of(String.format(Locale.ENGLISH, "< \t\n\r%C%C%C%C", (char) 0x0085, (char) 0x000C, (char) 0x2028, (char) 0x2029));
        CharacterSet whitespaceChars = CharacterSet.of(String.format(Locale.ENGLISH, " \t\n\r%C%C%C%C", (char) 0x0085, (char) 0x000C, (char) 0x2028, (char) 0x2029));
        CharacterSet letters = CharacterSet.of("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

        StringBuffer buffer = new StringBuffer(html.length());
        StringScanner scanner = new StringScanner(html);
        scanner.setCharacterSet(null);
        scanner.setCaseSensitive(true);
        StringResult tagResult = new StringResult();
        StringResult textResult = new StringResult();
        // True only right after a whitespace run was written as a space; text and tags reset it,
        // so each whitespace run adds at most one space.
        boolean isSpace = false;
        do {
            if (scanner.scanUpToCharactersFromSet(textChars, textResult)) {
                buffer.append(textResult.text);
                textResult.text = null;
                isSpace = false;
            }
            if (scanner.scanString("<", null)) {
                // Comments are skipped through their closing --> and produce no output.
                if (scanner.scanString("!--", null)) {
                    scanner.scanUpToString("-->", null);
                    scanner.scanString("-->", null);
                }
                else {
                    // For a closing tag, only the letters of its name are read. Any closing tag
                    // outside the listed inline formatting tags adds a space, unless the buffer is
                    // still empty or the input has ended. So a</p><p>b gives a b instead of ab.
                    if (scanner.scanString("/", null)) {
                        // Reset before the name is read, so the checks below never see the
                        // previous tag's text.
                        tagResult.text = "";
                        boolean formattingTag = false;
                        if (scanner.scanCharactersFromSet(letters, tagResult)) {
                            String tag = tagResult.text.toLowerCase();
                            if (tag.equals("a") || tag.equals("b") || tag.equals("i") || tag.equals("q") || tag.equals("span") || tag.equals("em") || tag.equals("strong") || tag.equals("cite") || tag.equals("abbr") || tag.equals("acronym") || tag.equals("label")) {
                                formattingTag = true;
                            }
                        }
                        if (formattingTag == false && buffer.length() > 0 && !scanner.isAtEnd()) {
                            buffer.append(" ");
                        }
                        if (tagResult.text.equalsIgnoreCase("br")) {
                            buffer.append("\n");
                        }
                        if (tagResult.text.equalsIgnoreCase("ol") || tagResult.text.equalsIgnoreCase("ul")) {
                            buffer.append("\n");
                        }
                    }
                    // Reads the rest of the tag up to '>' into tagResult. For an opening tag,
                    // these exact comparisons therefore match only when that whole text is br or
                    // li, in any case.
                    scanner.scanUpToString(">", tagResult);
                    scanner.scanString(">", null);
                    if (tagResult.text.equalsIgnoreCase("br")) {
                        buffer.append("\n");
                    }
                    if (tagResult.text.equalsIgnoreCase("li")) {
                        // Each list item starts a new line with a '- ' bullet.
                        buffer.append("\n- ");
                    }
                }
                isSpace = false;
            }
            else if (scanner.scanCharactersFromSet(whitespaceChars, null)) {
                if (buffer.length() > 0 && !scanner.isAtEnd() && isSpace == false) {
                    buffer.append(" ");
                    isSpace = true;
                }
            }
        }
        while (!scanner.isAtEnd());
        return TextUtils.normalizeWhitespace(unescapeHtml(buffer.toString()));
    }

    /**
     * Uses the same scanning loop as toPlainText but lays out headings, lists, tables, br and hr
     * with the platform line separator. The result is entity-decoded but not
     * whitespace-normalized, so the inserted line breaks are kept. Null input returns null.
     */
    public static String toFormattedText(String html) {
        if (html == null) {
            return html;
        }

        CharacterSet textChars = CharacterSet.of(String.format(Locale.ENGLISH, "< \t\n\r%C%C%C%C", (char) 0x0085, (char) 0x000C, (char) 0x2028, (char) 0x2029));
        // Whitespace runs are matched with the scanner's own whitespace set here, while text runs
        // still stop at the explicit characters in textChars.
        CharacterSet whitespaceChars = CharacterSet.whitespace();
        CharacterSet letters = CharacterSet.of("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

        StringBuffer buffer = new StringBuffer(html.length());
        StringScanner scanner = new StringScanner(html);
        scanner.setCharacterSet(null);
        scanner.setCaseSensitive(true);
        StringResult tagResult = new StringResult();
        StringResult textResult = new StringResult();
        boolean isSpace = false;
        do {
            if (scanner.scanUpToCharactersFromSet(textChars, textResult)) {
                buffer.append(textResult.text);
                textResult.text = null;
                isSpace = false;
            }
            if (scanner.scanString("<", null)) {
                if (scanner.scanString("!--", null)) {
                    scanner.scanUpToString("-->", null);
                    scanner.scanString("-->", null);
                }
                else {
                    if (scanner.scanString("/", null)) {
                        tagResult.text = "";
                        boolean formattingTag = false;
                        if (scanner.scanCharactersFromSet(letters, tagResult)) {
                            String tag = tagResult.text.toLowerCase();
                            if (tag.equals("a") || tag.equals("b") || tag.equals("i") || tag.equals("q") || tag.equals("span") || tag.equals("em") || tag.equals("strong") || tag.equals("cite") || tag.equals("abbr") || tag.equals("acronym") || tag.equals("label")) {
                                formattingTag = true;
                            }
                        }
                        if (formattingTag == false && buffer.length() > 0 && !scanner.isAtEnd()) {
                            buffer.append(" ");
                        }
                        // The name holds letters only, so </h2> yields h and closes a heading with
                        // two line separators. </td> adds a cell divider, and </tr>, </li>, </br>,
                        // </ol> and </ul> each add a line break.
                        if (tagResult.text.equalsIgnoreCase("h")) {
                            buffer.append(lineSeparator + lineSeparator);
                        }
                        if (tagResult.text.startsWith("li")) {
                            buffer.append(lineSeparator);
                        }
                        if (tagResult.text.startsWith("tr")) {
                            buffer.append(lineSeparator);
                        }
                        if (tagResult.text.startsWith("td")) {
                            buffer.append(" | ");
                        }
                        if (tagResult.text.startsWith("br")) {
                            buffer.append(lineSeparator);
                        }
                        if (tagResult.text.startsWith("ol") || tagResult.text.startsWith("ul")) {
                            buffer.append(lineSeparator);
                        }
                    }
                    // For opening tags, the prefix checks below see the whole text before '>', so
                    // attributes do not prevent a match: <tr class=x> still starts a new line
                    // followed by '|'.
                    scanner.scanUpToString(">", tagResult);
                    scanner.scanString(">", null);
                    if (tagResult.text.equalsIgnoreCase("h")) {
                        buffer.append(lineSeparator);
                    }
                    if (tagResult.text.startsWith("br")) {
                        buffer.append(lineSeparator);
                    }
                    if (tagResult.text.startsWith("li")) {
                        buffer.append(lineSeparator + " - ");
                    }
                    if (tagResult.text.startsWith("tr")) {
                        buffer.append(lineSeparator + "|");
                    }
                    // <hr> becomes a line of 25 dashes on its own line.
                    if (tagResult.text.startsWith("hr")) {
                        buffer.append(lineSeparator + "-------------------------" + lineSeparator);
                    }
                }
                isSpace = false;
            }
            else if (scanner.scanCharactersFromSet(whitespaceChars, null)) {
                if (buffer.length() > 0 && !scanner.isAtEnd() && isSpace == false) {
                    buffer.append(" ");
                    isSpace = true;
                }
            }
        }
        while (!scanner.isAtEnd());
        return unescapeHtml(buffer.toString());
    }

    public static String unescapeHtml(String s) {
        // Decodes named and numeric HTML 4 entities, so &amp;amp; becomes &amp;.
        return StringEscapeUtils.unescapeHtml4(s);
    }

    public static String escapeHtml(String s) {
        // Encodes characters such as <, > and & as HTML 4 entities.
        return StringEscapeUtils.escapeHtml4(s);
    }

    /**
     * Removes each listed tag in array order, each pass working on the previous result.
     */
    public static String removeTags(String html, String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            html = removeTag(html, tags[i]);
        }
        return html;
    }

    /**
     * Copies html but drops every element whose start matches '<' plus tag, ignoring case. Each
     * element ends at whichever comes first: the next '/>' or the next matching end tag; if
     * neither follows, the rest of the input is dropped. Example: removeTag("a<b>x</b>c", "b")
     * copies a, finds no '/>', jumps past </b> and copies c, giving ac.
     */
    public static String removeTag(String html, String tag) {
        StringBuffer buffer = new StringBuffer(html.length());
        String tagStart = "<" + tag;
        String tagEnd = "</" + tag + ">";
        StringScanner scanner = StringScanner.of(html);
        scanner.setCaseSensitive(false);
        while (!scanner.isAtEnd()) {
            StringResult foundTxt = new StringResult();
            scanner.scanUpToString(tagStart, foundTxt);
            int tagPos = scanner.getPosition();
            boolean foundTag = scanner.scanString(tagStart, null);
            // A letter or digit right after the match means a longer tag name, such as <br when
            // removing b, so the text before it and the matched prefix are copied unchanged.
            if (foundTag && !scanner.isAtEnd() && Character.isLetterOrDigit(html.charAt(scanner.getPosition()))) {
                if (foundTxt.text != null) {
                    buffer.append(foundTxt.text);
                }
                buffer.append(html, tagPos, scanner.getPosition());
                continue;
            }
            if (foundTag) {
                if (foundTxt.text != null) {
                    buffer.append(foundTxt.text);
                }
                if (scanner.isAtEnd()) {
                    break;
                }
                // Both closers are searched from the same start, which is restored between the two
                // searches; a closer that is not found stays at html.length().
                int rescue = scanner.getPosition();
                int selfClose = html.length();
                int otherClose = html.length();
                boolean foundSelfClose = scanner.scanUpToString("/>", null) && scanner.scanString("/>", null);
                if (foundSelfClose == true) {
                    selfClose = scanner.getPosition();
                }
                scanner.setPosition(rescue);
                boolean foundOtherClose = scanner.scanUpToString(tagEnd, null) && scanner.scanString(tagEnd, null);
                if (foundOtherClose == true) {
                    otherClose = scanner.getPosition();
                }
                // The nearer closer wins: in <b/>x</b> the element ends at '/>', and x</b> is kept
                // as ordinary text.
                if (selfClose < otherClose) {
                    scanner.setPosition(selfClose);
                }
                else {
                    scanner.setPosition(otherClose);
                }
            }
            else if (foundTxt.text != null) {
                buffer.append(foundTxt.text);
            }
        }
        return buffer.toString();
    }
}
