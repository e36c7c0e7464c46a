package ch.miretec.ilp.android.app;

/** The view ids of aapt's R under the name the code uses. */
public final class AppResourceIds {
    public static class Ids extends R.id {}
}
