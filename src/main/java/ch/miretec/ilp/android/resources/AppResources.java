package ch.miretec.ilp.android.resources;

/** The resource ids of aapt's R under the names the code uses (its callers import the nested classes). */
public final class AppResources extends ch.miretec.ilp.android.app.AppResources {
    public static class ViewIds extends R.id {}
    public static class Layouts extends R.layout {}
}
