/*
 * Collects log text in a buffer, with a newline placed before each appended line. It also formats
 * single lines as two tabs, a status symbol, one tab per indent level and then the text.
 */
package ch.miretec.ilp.base.text;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LogBuilder {
    private StringBuffer buffer;

    public LogBuilder() {
        buffer = new StringBuffer(500);
    }

    public void appendLine(String message) {
        buffer.append("\n");
        buffer.append(message);
    }

    public String getContent() {
        return buffer.toString();
    }

    /**
     * With text done, the OK type and indent 2, the result is two tabs, the check mark, two more
     * tabs and done; an indent of zero or less adds no tabs.
     */
    public static String formatLine(String text, LogAttentionType type, int indent) {
        String indentStr = "";
        for (int i = 0; i < indent; i++) {
            indentStr += "\t";
        }
        return String.format(Locale.ENGLISH, "\t\t%s%s%s", type.getSymbol(), indentStr, text);
    }

    public enum LogAttentionType {
        LOG_ATTENTION_TYPE_NONE(0, " "),
        LOG_ATTENTION_TYPE_OK(1, "\u2714"),
        LOG_ATTENTION_TYPE_WARN(2, "\u26a0"),
        LOG_ATTENTION_TYPE_HINT(3, "\u25b7"),
        /**
         * Shares code 3 with HINT. The lookup is filled in declaration order, so code 3 maps to
         * IMPORTANT, the later entry.
         */
        LOG_ATTENTION_TYPE_IMPORTANT(3, "\u25b6"),
        LOG_ATTENTION_TYPE_FATAL(4, "\u2716");

        private int code;
        private String symbol;
        /**
         * Maps each code to its constant; filled once by the static block below.
         */
        private static final Map<Integer, LogAttentionType> CODE_LOOKUP = new HashMap<Integer, LogAttentionType>();

        private LogAttentionType(int code, String symbol) {
            this.code = code;
            this.symbol = symbol;
        }

        public int getCode() {
            return code;
        }

        public String getSymbol() {
            return symbol;
        }

        static {
            for (LogAttentionType type : EnumSet.allOf(LogAttentionType.class)) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }
    }
}
