package ch.miretec.ilp.android.base;

/** The resource ids of aapt's R under the names the code uses. */
public final class ResourceIds {
    public static class ItemIds extends R.id {}
    public static class LayoutIds extends R.layout {}
    public static class DrawableIds extends R.drawable {}
    public static class MenuIds extends R.menu {}
    public static class StringIds extends R.string {}
    public static class DimenIds extends R.dimen {}
    public static class Dimens extends R.dimen {}
    public static class StyleIds extends R.style {}
    public static class AnimStyleIds extends R.style {}
}
