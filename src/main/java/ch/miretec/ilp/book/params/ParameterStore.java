/*
 * Keeps string parameters per course, read from a parameter map whose keys start with
 * "setParameter"; the prefix is cut off and the rest of the key is the parameter name. Values are
 * later read or removed by name and course.
 */
package ch.miretec.ilp.book.params;

import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.book.mo.ILPCourseDef;

import java.util.HashMap;
import java.util.Map;

public class ParameterStore {

    // parameters keyed by course reference, then by parameter name
    private Map<String, Map<String, String>> vals = new HashMap<String, Map<String, String>>();
    private final String prefix = "setParameter";

    public void loadParameters(ILPCourseDef aCourse, DefaultValueMap<String, String> someParameters) {
        // Courses are told apart by getCourseId_reference, so two course objects with the same
        // value share their parameters.
        String courseRef = aCourse.getCourseId_reference();
        for (Map.Entry<String, String> eachParam : someParameters.entrySet()) {
            String key = eachParam.getKey();
            if (key.startsWith(prefix)) {
                // Example: "setParameterMaxTries" is stored as "MaxTries"; keys without the prefix
                // are ignored, and a repeated name overwrites the earlier value.
                String name = key.substring(prefix.length(), key.length());
                putParameter(name, eachParam.getValue(), courseRef);
            }
        }
    }

    public String getParameter(String aKey, ILPCourseDef aCourse) {
        // Returns null when the course has no parameters or the name is unknown.
        Map<String, String> courseParams = vals.get(aCourse.getCourseId_reference());
        if (null != courseParams) {
            return courseParams.get(aKey);
        }
        return null;
    }

    public void removeParameter(String aKey, ILPCourseDef aCourse) {
        Map<String, String> courseParams = vals.get(aCourse.getCourseId_reference());
        if (null != courseParams) {
            courseParams.remove(aKey);
        }
    }

    private void putParameter(String aKey, String aValue, String aCourse) {
        Map<String, String> courseParams = courseParams(aCourse);
        courseParams.put(aKey, aValue);
    }

    private Map<String, String> courseParams(String aCourse) {
        Map<String, String> result = vals.get(aCourse);
        // The per-course map is created on the first write, so reads and removals never create
        // entries.
        if (null == result) {
            result = new HashMap<String, String>();
            vals.put(aCourse, result);
        }
        return result;
    }
}
