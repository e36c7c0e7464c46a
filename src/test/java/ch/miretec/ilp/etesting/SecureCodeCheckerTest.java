/*
 * Checks the daily secure code of an issue. Each issue carries its code table as JSON under
 * ILPETest.secureCodes in its book properties. Every one of the 60 cells is tried against
 * SecureCodeChecker, and exactly one must pass, so the tests hold on any day without knowing how
 * the day picks a cell. The accepted code is then varied in case and whitespace, and put next to a
 * missing issue, a missing table and a table that is not JSON.
 */
package ch.miretec.ilp.etesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily secure code of an e-test: the issue's ILPETest.secureCodes table has 20 rows of 3
 * codes, and the calendar day picks one cell.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCodeCheckerTest {

    private static ILPIssueDef issueWithCodes(String json) {
        ILPIssueDef issue = new ILPIssueDef();
        Properties properties = new Properties();
        // A null argument leaves the property out entirely, unlike an empty value.
        if (json != null) {
            properties.put("ILPETest.secureCodes", json);
        }
        issue.setBookProperties(properties);
        return issue;
    }

    /**
     * Every cell is distinct: text cells read like "c2x1", and numeric cells are 1000 + row * 3 +
     * col, so row 2, column 1 gives 1007 and the cells run from 1000 to 1059.
     */
    private static String table(boolean numeric) {
        StringBuilder json = new StringBuilder("[");
        for (int row = 0; row < 20; row++) {
            json.append(row == 0 ? "[" : ",[");
            for (int col = 0; col < 3; col++) {
                json.append(col == 0 ? "" : ",");
                // Numeric cells are written as bare JSON numbers, text cells as quoted strings.
                json.append(numeric ? String.valueOf(1000 + row * 3 + col) : "\"c" + row + "x" + col + "\"");
            }
            json.append("]");
        }
        return json.append("]").toString();
    }

    /** Returns the one accepted code of the table, failing unless exactly one cell passes. */
    private static String acceptedCode(ILPIssueDef issue, boolean numeric) {
        String accepted = null;
        int count = 0;
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 3; col++) {
                // Rebuilds each cell as the text the user would type; a numeric cell becomes its
                // decimal digits.
                String code = numeric ? String.valueOf(1000 + row * 3 + col) : "c" + row + "x" + col;
                if (SecureCodeChecker.isValidSecureCode(code, issue)) {
                    accepted = code;
                    count++;
                }
            }
        }
        // Fails both when no cell is valid today and when more than one is.
        assertEquals("exactly one code of the table is valid today", 1, count);
        return accepted;
    }

    @Test
    public void onlyTodaysCellOfTheTableIsAccepted() {
        ILPIssueDef issue = issueWithCodes(table(false));
        String code = acceptedCode(issue, false);
        assertFalse("the match is case-sensitive", SecureCodeChecker.isValidSecureCode(code.toUpperCase(), issue));
        assertFalse("the match is exact", SecureCodeChecker.isValidSecureCode(code + " ", issue));
    }

    @Test
    public void numericCodesAreComparedAsText() {
        // The codes are typed as text but stored as JSON numbers, so a match shows the checker
        // compares their text forms.
        assertNotNull(acceptedCode(issueWithCodes(table(true)), true));
    }

    @Test
    public void missingInputOrTableIsRefused() {
        ILPIssueDef issue = issueWithCodes(table(false));
        String code = acceptedCode(issue, false);
        assertFalse(SecureCodeChecker.isValidSecureCode("", issue));
        assertFalse(SecureCodeChecker.isValidSecureCode(code, null));
        assertFalse(SecureCodeChecker.isValidSecureCode(code, issueWithCodes(null)));
        // Text that does not parse as JSON is refused like a missing table; no exception reaches
        // the caller.
        assertFalse(SecureCodeChecker.isValidSecureCode(code, issueWithCodes("not json")));
    }
}
