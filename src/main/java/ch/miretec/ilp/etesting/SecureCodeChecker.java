/*
 * Checks a code entered by the user against a table in the issue's book property
 * ILPETest.secureCodes, a JSON array of arrays. The row and the entry within it are both picked
 * from the current day number, so the code that is accepted depends on the date.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Checks secure Code from the ILPbook's metadata
 * See key ILPETest.secureCodes in ILP book
 *
 */


public class SecureCodeChecker {

    private static Logger log = Logger.getLogger(SecureCodeChecker.class);

    private static int sequenceModulus = 3;
    private static int sequenceMultiplier = 35;
    private static int positionModulus = 20;
    private static int positionMultiplier = 17;

    private static int currentPositionIndex() {
        return positionIndexFor(new Date());
    }

    /**
     * Row index is (day * 17) % 20, which lies in 0..19 for a non-negative day number; for
     * example, day 10 gives 170 % 20 = 10.
     */
    private static int positionIndexFor(Date date) {
        int todayInt = NumberParser.toDayNumber(date);
        return (todayInt * positionMultiplier) % positionModulus;
    }

    private static int currentSequenceIndex() {
        return sequenceIndexFor(new Date());
    }

    /**
     * Entry index is (day * 35) % 3, which lies in 0..2 for a non-negative day number; day 10
     * gives 350 % 3 = 2.
     */
    private static int sequenceIndexFor(Date date) {
        int todayInt = NumberParser.toDayNumber(date);
        return (todayInt * sequenceMultiplier) % sequenceModulus;
    }

    /**
     * An empty or null code, a null issue, a missing or malformed property, an index out of range,
     * or an entry that is neither Integer nor String all give false, and JSON errors are logged.
     * Only an exact match with a non-empty stored code returns true.
     */
    public static boolean isValidSecureCode(String secureCode, ILPIssueDef issue) {
        if (StringUtils.isEmpty(secureCode) || issue == null) {
            return false;
        }

        String secureCodesString = issue.bookPropertyStringForKey_defaultValue("ILPETest.secureCodes", "");
        try {
            org.json.JSONArray secureCodes = new org.json.JSONArray(secureCodesString).getJSONArray(currentPositionIndex());
            Object obj = secureCodes.get(currentSequenceIndex());
            String validSecureCode = "";
            if (obj instanceof Integer) {
                Integer integer = (Integer) obj;
                // a numeric code is read back as an Integer
                validSecureCode = new String(""+integer);
            } else if(obj instanceof String) {
                validSecureCode = (String) secureCodes.get(currentSequenceIndex());
            }
            if (StringUtils.isNotEmpty(validSecureCode) && validSecureCode.equals(secureCode)) {
                return true;
            }
        } catch (Exception e) {
            log.error("Getting secure Code from JSON array failed.", e);
        }

        return false;
    }
}
