/*
 * Lazily created ConfigProperties singleton; the private constructor leaves getInstance as the
 * only way to obtain it.
 */
package ch.miretec.ilp.base.app;

public class AppProperties extends ConfigProperties {

    private static AppProperties instance = null;

    public static AppProperties getInstance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    private AppProperties() {

    }
}
