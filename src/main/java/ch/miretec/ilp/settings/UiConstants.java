/*
 * Collects shared UI settings: icon resource paths, sizes, spacings and a default zoom. Two enums
 * map stored string or numeric values to presentation styles and dashboard widgets, falling back
 * to a default for unknown input.
 */
package ch.miretec.ilp.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class UiConstants {
	/**
	 * The icon fields are relative resource paths. Like the numbers below, they are public static
	 * but not final, so any code can reassign them at runtime.
	 */
	public static String textMarkingOnIcon = "icons/edit/text_marking_on.png";
	public static String annotateIcon = "icons/imageviewer/annotate.png";
	public static String fullscreenIcon = "icons/imageviewer/fullscreen_view.png";
	public static String silentIcon = "icons/imageviewer/silent.png";
	public static String zoom100Icon = "icons/imageviewer/zoom_100.png";
	public static String zoomFitIcon = "icons/imageviewer/zoom_fit.png";
	public static String garbageOffIcon = "icons/imageviewer/garbage_gray_off.png";
	public static String thumbUpIcon = "icons/cards/thumb-up-neg.png";
	public static String thumbSidewaysIcon = "icons/cards/thumb-sideways-neg.png";
	public static String thumbDownIcon = "icons/cards/thumb-down-neg.png";
	public static String mandantIcon = "icons/cards/mandant_icon.png";
	public static String logoIcon = "icons/cards/veledes_logo_neg.png";
	public static String arrowGoIcon = "icons/cards/arrow_go.png";
	public static String arrowMenuIcon = "icons/cards/arrow_menu.png";

	public static int thumbnailSize = 70;
	public static int maxWidth = 500;

	public static int smallSpacing = 25;
	public static int mediumSpacing = 50;

	public static float defaultZoom = 150f;

	/**
	 * Each constant carries the string stored in an issue's presentationStyle attribute, which
	 * AppState compares and converts through fromValue.
	 */
	public enum PresentationStyle {
		// Default setting
		PRESENTATION_STYLE_TABBAR_MASTER_DETAIL("tabbarMasterDetail"), PRESENTATION_STYLE_MASTER_DETAIL("masterDetail"), PRESENTATION_STYLE_DETAIL(
				"detail"), PRESENTATION_STYLE_FULLSCREEN(
				"fullscreen"), PRESENTATION_STYLE_POPUP("popup");

		private static final Map<String, PresentationStyle> byValue = new HashMap<String, PresentationStyle>();

		static {
			// Runs once per class load, after every constant and the map exist, indexing each
			// style by its string.
			for (PresentationStyle presentationStyle : EnumSet.allOf(PresentationStyle.class))
				byValue.put(presentationStyle.getValue(), presentationStyle);
		}

		private String value;

		private PresentationStyle(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * fromValue never returns null: null or unknown values give
		 * PRESENTATION_STYLE_TABBAR_MASTER_DETAIL. Matching is case-sensitive, so popup maps to
		 * POPUP but Popup maps to the default.
		 */
		public static PresentationStyle fromValue(String value) {
			PresentationStyle style = byValue.get(value);
			return style == null ? PRESENTATION_STYLE_TABBAR_MASTER_DETAIL : style;
		}
	}

	/**
	 * Each widget has a numeric code and a string label, both unique, and the static block indexes
	 * them in byCode and byLabel.
	 */
	public enum DashboardWidget {
		DASHBOARD_WIDGET_UNDEFINED(0, "undefined"), DASHBOARD_WIDGET_EMPTY(1, "empty"), DASHBOARD_WIDGET_TOC(2, "toc"), DASHBOARD_WIDGET_EXERCISE_GROUPS(
				3, "exerciseGroups"), DASHBOARD_WIDGET_SEARCH(4, "search"), DASHBOARD_WIDGET_BOOKMARKS(5, "bookmarks"), DASHBOARD_WIDGET_QUIZ(6,
				"quiz");

		private static final Map<Integer, DashboardWidget> byCode = new HashMap<Integer, DashboardWidget>();
		private static final Map<String, DashboardWidget> byLabel = new HashMap<String, DashboardWidget>();

		private int code;
		private String label;

		static {
			for (DashboardWidget dashboardWidget : EnumSet.allOf(DashboardWidget.class)) {
				byCode.put(dashboardWidget.getCode(), dashboardWidget);
				byLabel.put(dashboardWidget.getLabel(), dashboardWidget);
			}
		}

		private DashboardWidget(int code, String label) {
			this.code = code;
			this.label = label;
		}

		public int getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * A null or unmatched label gives DASHBOARD_WIDGET_UNDEFINED, never null. For example, toc
		 * gives DASHBOARD_WIDGET_TOC, and contents gives UNDEFINED.
		 */
		public static DashboardWidget fromLabel(String label) {
			DashboardWidget dashboardWidget = byLabel.get(label);
			return dashboardWidget == null ? DASHBOARD_WIDGET_UNDEFINED : dashboardWidget;
		}
	}
}
