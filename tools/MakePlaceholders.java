/*
 * main reads three sources of images in turn and hands each to write: the pipe-separated rows of
 * TABLE, every sidenote type paired with every note colour, and the markers. It then writes the
 * two SVG templates through text. Both write and text get their output file from target, which
 * creates the parent folders and raises the shared counter count, so the printed total covers PNGs
 * and SVGs alike. Only TABLE rows go through colour to turn a name into hex; the sidenote and
 * marker loops pass hex directly. An unknown colour name or a malformed size stops the run with an
 * exception, and files already written stay in place.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder art: one plain shape a file (R = rounded square or rectangle,
 * C = circle) in one colour, with a short word where the image is a button without text.
 * On states are saturated, off/inactive states light grey; the word is white on dark colours and
 * near-black on light ones. Paths under "classpath:" go to src/main/resources (looked up through
 * the class loader), all others to src/main/assets/resources (AndroidResourceHelper.getResourceStream,
 * and the http://bundle/ urls that WebResourceHandler serves from there).
 * Usage, from the project folder: java tools/MakePlaceholders.java
 */
public class MakePlaceholders {

	// colours (hex) by name; the table below names them
	static final String[][] COLOURS = {
		{"BLUE", "1565C0"}, {"INDIGO", "283593"}, {"CYAN", "00838F"}, {"TEAL", "00695C"},
		{"GREEN", "2E7D32"}, {"OLIVE", "558B2F"}, {"YELLOW", "FDD835"}, {"AMBER", "FFB300"},
		{"NOTE", "FFCC80"}, {"ORANGE", "E65100"}, {"RED", "C62828"}, {"PINK", "AD1457"},
		{"PURPLE", "6A1B9A"}, {"BROWN", "5D4037"}, {"SLATE", "37474F"}, {"OFF", "CFD8DC"},
		{"GREY", "90A4AE"}, {"EMPTY", "B0BEC5"}, {"DEBUG", "E040FB"},
	};

	// path | size (n or wxh) | shape | colour | word (empty: none)
	static final String TABLE = """
		icons/sidebar/home_on.png | 48 | R | BLUE | Start
		icons/sidebar/home_off.png | 48 | R | OFF | Start
		icons/sidebar/home_debug_on.png | 48 | R | PINK | Debug
		icons/sidebar/home_debug_off.png | 48 | R | OFF | Debug
		icons/sidebar/web_on.png | 48 | R | TEAL | Web
		icons/sidebar/web_off.png | 48 | R | OFF | Web
		icons/sidebar/global_search_on.png | 48 | R | INDIGO | Suche
		icons/sidebar/global_search_off.png | 48 | R | OFF | Suche
		icons/sidebar/sharing_connected_on.png | 48 | R | GREEN | Teilen
		icons/sidebar/sharing_connected_off.png | 48 | R | OFF | Teilen
		icons/sidebar/sharing_disconnected_on.png | 48 | R | ORANGE | Offline
		icons/sidebar/sharing_disconnected_off.png | 48 | R | OFF | Offline
		icons/sidebar/sharing_none_on.png | 48 | R | SLATE | Teilen
		icons/sidebar/sharing_none_off.png | 48 | R | OFF | Teilen
		icons/sidebar/LMS_on.png | 48 | R | PURPLE | LMS
		icons/sidebar/LMS_off.png | 48 | R | OFF | LMS

		icons/phone/navPrev_phone.png | 48 | R | SLATE | Zurück
		icons/phone/options_phone.png | 48 | R | SLATE | Menü
		icons/phone/mainPortal_phone.png | 48 | R | BLUE | Portal
		icons/phone/mainContent_phone.png | 48 | R | TEAL | Inhalt
		icons/phone/home_phone.png | 48 | R | BLUE | Start
		icons/phone/home_debug_phone.png | 48 | R | PINK | Debug
		icons/phone/navNext_phone.png | 48 | C | GREY |
		icons/phone/Providers_phone.png | 48 | R | BLUE |
		icons/phone/account_phone.png | 48 | R | INDIGO |
		icons/phone/addBookmark_phone.png | 48 | R | AMBER |
		icons/phone/deleteBookmark_phone.png | 48 | R | RED |
		icons/phone/viewBookmarks_phone.png | 48 | R | BROWN |
		icons/phone/cloud_phone.png | 48 | R | CYAN |
		icons/phone/correction_off_phone.png | 48 | R | OLIVE |
		icons/phone/solution_off_phone.png | 48 | R | GREEN |
		icons/phone/statistics_off_phone.png | 48 | R | INDIGO |
		icons/phone/resetExercises_phone.png | 48 | R | RED |
		icons/phone/deleteOwnTopic_phone.png | 48 | R | RED |
		icons/phone/editOwnTopic_phone.png | 48 | R | TEAL |
		icons/phone/goToPage_phone.png | 48 | R | BLUE |
		icons/phone/editFontsize_phone.png | 48 | R | SLATE |
		icons/phone/editMark_phone.png | 48 | R | YELLOW |
		icons/phone/viewMarkings_phone.png | 48 | R | YELLOW |
		icons/phone/viewNotes_phone.png | 48 | R | NOTE |
		icons/phone/viewContent_phone.png | 48 | R | TEAL |
		icons/phone/viewExercises_phone.png | 48 | R | ORANGE |
		icons/phone/viewMedia_phone.png | 48 | R | PURPLE |
		icons/phone/globalSearch_phone.png | 48 | R | INDIGO |
		icons/phone/help_phone.png | 48 | R | CYAN |
		icons/phone/impressum_phone.png | 48 | R | BROWN |
		icons/phone/support_phone.png | 48 | R | PINK |
		icons/phone/settings_phone.png | 48 | R | SLATE |
		icons/phone/mybooks_phone.png | 48 | R | GREEN |
		icons/phone/recovery_phone.png | 48 | R | ORANGE |
		icons/phone/resource_topic_phone.png | 48 | R | BLUE |
		icons/phone/resource_exercise_phone.png | 48 | R | ORANGE |
		icons/phone/resource_video_phone.png | 48 | R | RED |
		icons/phone/resource_audio_phone.png | 48 | R | PURPLE |
		icons/phone/resource_document_phone.png | 48 | R | BROWN |
		icons/phone/sharingAdmin_phone.png | 48 | R | GREEN |
		icons/phone/sharingDossier_phone.png | 48 | R | TEAL |
		icons/phone/sharingGroup_phone.png | 48 | R | OLIVE |
		icons/phone/sharingTransaction_phone.png | 48 | R | CYAN |

		icons/content/all_issues_on.png | 48 | R | BLUE | Alle
		icons/content/all_issues_off.png | 48 | R | OFF | Alle
		icons/content/collection_bookmarks_on.png | 48 | R | AMBER | Lesez.
		icons/content/collection_bookmarks_off.png | 48 | R | OFF | Lesez.
		icons/content/content_on.png | 48 | R | TEAL | Inhalt
		icons/content/content_off.png | 48 | R | OFF | Inhalt
		icons/content/dashboard_on.png | 48 | R | INDIGO | Board
		icons/content/dashboard_off.png | 48 | R | OFF | Board
		icons/content/media_on.png | 48 | R | PURPLE | Medien
		icons/content/media_off.png | 48 | R | OFF | Medien
		icons/content/postit_collection_on.png | 48 | R | NOTE | Notizen
		icons/content/postit_collection_off.png | 48 | R | OFF | Notizen
		icons/content/search_on.png | 48 | R | INDIGO | Suche
		icons/content/search_off.png | 48 | R | OFF | Suche
		icons/content/understood_on.png | 48 | R | GREEN | Übung
		icons/content/understood_off.png | 48 | R | OFF | Übung
		icons/content/resource_topic_on.png | 48 | R | BLUE | Thema
		icons/content/resource_topic_off.png | 48 | R | OFF | Thema
		icons/content/resource_exercise_on.png | 48 | R | ORANGE | Übung
		icons/content/resource_exercise_off.png | 48 | R | OFF | Übung
		icons/content/resource_video_on.png | 48 | R | RED | Video
		icons/content/resource_video_off.png | 48 | R | OFF | Video
		icons/content/resource_audio_on.png | 48 | R | PURPLE | Audio
		icons/content/resource_audio_off.png | 48 | R | OFF | Audio
		icons/content/resource_document_on.png | 48 | R | BROWN | Doku
		icons/content/resource_document_off.png | 48 | R | OFF | Doku
		icons/content/filter.png | 48 | R | CYAN | Filter
		icons/content/filter_settings_on.png | 48 | R | CYAN | Filter
		icons/content/filter_settings_off.png | 48 | R | OFF | Filter
		icons/content/filter_settings_active.png | 48 | R | ORANGE | Filter
		icons/content/google.png | 48 | R | BLUE | Google
		icons/content/wikipedia.png | 48 | R | SLATE | Wiki
		icons/content/new_page.png | 48 | R | GREEN | Neu
		icons/content/checked.png | 48 | C | GREEN |
		icons/content/checked_bookmark.png | 48 | C | AMBER |

		icons/edit/bookmark_on.png | 48 | R | AMBER | Merken
		icons/edit/bookmark_off.png | 48 | R | OFF | Merken
		icons/edit/postit_on.png | 48 | R | NOTE | Notiz
		icons/edit/postit_off.png | 48 | R | OFF | Notiz
		icons/edit/silent_on.png | 48 | R | PURPLE | Still
		icons/edit/silent_off.png | 48 | R | OFF | Still
		icons/edit/text_marking_on.png | 48 | R | YELLOW | Marker
		icons/edit/text_marking_off.png | 48 | R | OFF | Marker
		icons/edit/font_size_off.png | 48 | R | SLATE | Schrift
		icons/edit/navigate_undo.png | 48 | R | SLATE | Undo
		icons/edit/navigate_redo.png | 48 | R | BLUE | Redo

		icons/exercises/answer_off.png | 48 | R | BLUE | Antwort
		icons/exercises/hint_off.png | 48 | R | TEAL | Tipp
		icons/exercises/save.png | 48 | R | GREEN | Sichern
		icons/exercises/solution_on.png | 48 | R | GREEN | Lösung
		icons/exercises/solution_off.png | 48 | R | OFF | Lösung
		icons/exercises/corrected_on.png | 48 | R | OLIVE | Korr.
		icons/exercises/corrected_off.png | 48 | R | OFF | Korr.
		icons/exercises/exercise_correct.png | 48 | C | GREEN |
		icons/exercises/exercise_wrong.png | 48 | C | RED |
		icons/exercises/exercise_unrated.png | 48 | C | GREY |
		icons/exercises/text_editor@2x.png | 96 | R | TEAL | Editor
		icons/exercises/camera@2x.png | 96 | R | SLATE | Kamera
		icons/exercises/own_image@2x.png | 96 | R | BROWN | Bild
		icons/exercises/pic_photos@2x.png | 96 | R | PURPLE | Fotos
		icons/exercises/release@2x.png | 96 | R | RED | Reset
		icons/exercises/share@2x.png | 96 | R | GREEN | Teilen
		exercises/images/erase@2x.png | 96 | R | RED | Löschen
		exercises/images/align-left@2x.png | 96 | R | BLUE | Links
		exercises/images/align-right@2x.png | 96 | R | INDIGO | Rechts
		exercises/images/align-center@2x.png | 96 | R | TEAL | Mitte
		exercises/images/align-block@2x.png | 96 | R | CYAN | Block

		icons/common/action.png | 48 | R | SLATE | Aktion
		icons/common/toolbar_disabled.png | 48 | R | OFF | Aktion
		icons/common/close_on.png | 48 | R | RED | Zu
		icons/common/close_off.png | 48 | R | OFF | Zu
		icons/common/delete.png | 48 | R | RED | Löschen
		icons/common/exit.png | 48 | R | RED | Ende
		icons/common/reload_off.png | 48 | R | SLATE | Reload
		icons/common/placeholder.png | 96 | R | EMPTY |
		icons/common/placeholder_debug.png | 96 | R | DEBUG |
		icons/common/copy_on@2x.png | 96 | R | BLUE | Kopie
		icons/common/print@2x.png | 96 | R | SLATE | Druck
		icons/common/topic_reference@2x.png | 96 | R | TEAL | Thema
		icons/common/unlink@2x.png | 96 | R | RED | Lösen
		icons/imageviewer/fullscreen_view@2x.png | 96 | R | INDIGO | Voll
		icons/imageviewer/fullscreen_edit@2x.png | 96 | R | TEAL | Edit

		icons/popups/font_size_big.png | 48 | R | BLUE | A+
		icons/popups/font_size_small.png | 48 | R | CYAN | A-
		icons/popups/font_size_reset.png | 48 | R | SLATE | Normal
		icons/webpage/action_off.png | 48 | R | GREEN | Los
		icons/webpage/arrow_backwards_off.png | 48 | R | SLATE | Zurück
		icons/webpage/arrow_forwards_off.png | 48 | R | BLUE | Vor
		icons/webpage/stop_off.png | 48 | R | RED | Stopp

		icons/sharing/cloud_active.png | 48 | R | CYAN | Cloud
		icons/sharing/cloud_inactive.png | 48 | R | OFF | Cloud
		icons/sharing/group_admin_active.png | 48 | R | GREEN | Admin
		icons/sharing/group_admin_inactive.png | 48 | R | OFF | Admin
		icons/sharing/group_member_active.png | 48 | R | OLIVE | Gruppe
		icons/sharing/group_member_inactive.png | 48 | R | OFF | Gruppe
		icons/sharing/transactions_active.png | 48 | R | INDIGO | Verlauf
		icons/sharing/transactions_inactive.png | 48 | R | OFF | Verlauf

		icons/portalV2/portal_download_on.png | 48 | R | BLUE | Laden
		icons/portalV2/portal_download_off.png | 48 | R | OFF | Laden
		icons/portalV2/portal_help_on.png | 48 | R | CYAN | Hilfe
		icons/portalV2/portal_help_off.png | 48 | R | OFF | Hilfe
		icons/portalV2/portal_feedback_on.png | 48 | R | PINK | Feedback
		icons/portalV2/portal_feedback_off.png | 48 | R | OFF | Feedback
		icons/portalV2/portal_about_on.png | 48 | R | BROWN | Info
		icons/portalV2/portal_about_off.png | 48 | R | OFF | Info
		icons/portalV2/portal_settings_on.png | 48 | R | SLATE | Setup
		icons/portalV2/portal_settings_off.png | 48 | R | OFF | Setup
		icons/portalV2/agent_logo.png | 96x48 | R | INDIGO |

		icons/books/cover_empty.png | 120x160 | R | EMPTY |
		icons/books/thumb_empty.png | 60x80 | R | EMPTY |
		icons/books/booklet_choose_RCP.png | 60x80 | R | TEAL |
		icons/books/info_RCP.png | 48 | R | BLUE | Info
		icons/books/symbol_empty_on.png | 48 | R | BLUE | Kurs
		icons/books/symbol_empty_off.png | 48 | R | OFF | Kurs
		classpath:icons/books/mandantCover_empty.png | 120x160 | R | GREY |

		icons/annotation/toc_marker.png | 48 | C | YELLOW | Marker
		icons/annotation/toc_image_annotation.png | 48 | C | PURPLE | Bild
		icons/annotation/toc_editable_field.png | 48 | C | TEAL | Feld
		""";

	// toc_sidenote_<ContentType short name>_<colour index>: the note colours 1..4 of
	// application.properties (ILPBook.annotation.color.N.hex), a word a content type
	static final String[][] SIDENOTE_TYPES = {
		{"none", "Notiz"}, {"plain", "Text"}, {"rich", "Text+"}, {"file", "Datei"}, {"draw", "Skizze"},
	};
	/**
	 * Index i in this array becomes suffix i + 1 in the sidenote file names, so its order must
	 * follow the colour numbering 1..4; five types times four colours give 20 sidenote icons.
	 */
	static final String[] NOTE_COLOURS = {"FFEB3B", "8BC34A", "64B5F6", "F48FB1"};

	// icons/markers/marker_<name>.png for the names of ILPBook.marker.html.colorNames, drawn in the
	// HTML colour of that name (base/browser/UIColor)
	static final String[][] MARKERS = {
		{"yellow", "FFFF00"}, {"yellowgreen", "9ACD32"}, {"cornflowerblue", "6495ED"}, {"hotpink", "FF69B4"},
	};

	// SVG templates of imageannotation/ExternalEditorStrategy (class path): an empty drawing of the
	// given size, and the background picture as one image in a group whose id getContent removes
	static final String SVG_TEMPLATE = "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"${width}\" height=\"${height}\">"
		+ "${backgroundTemplate}</svg>\n";
	/**
	 * The ${...} markers in both templates stay literal in the written files, because text writes
	 * the string unchanged and this tool substitutes nothing.
	 */
	static final String SVG_BACKGROUND = "<g id=\"${id}\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><image id=\"${id}_image\" x=\"0\" y=\"0\" "
		+ "width=\"${width}\" height=\"${height}\" xlink:href=\"${path}\"/></g>\n";

	/**
	 * target raises this once for each output file, PNG or SVG, and main prints it at the end.
	 */
	static int count;

	public static void main(String[] args) throws Exception {
		// Headless mode lets the AWT drawing and font metrics run without a display; it is set
		// before any image or font is created in this run.
		System.setProperty("java.awt.headless", "true");
		for (String line : TABLE.split("\n")) {
			// Blank lines separate the groups of TABLE and are skipped; split on such a line gives
			// a single field, so reading f[1] would throw.
			if (line.isBlank()) {
				continue;
			}
			// The limit -1 keeps trailing empty fields, so a row that ends in "|" with no word
			// still yields an empty f[4]; with the default limit that field would be dropped, and
			// reading f[4] would throw.
			String[] f = line.split("\\|", -1);
			String size = f[1].trim();
			// A size such as 96x48 gives w = 96 and h = 48, while a bare 48 gives 48 for both; any
			// non-numeric part throws NumberFormatException.
			int w = Integer.parseInt(size.contains("x") ? size.substring(0, size.indexOf('x')) : size);
			int h = Integer.parseInt(size.contains("x") ? size.substring(size.indexOf('x') + 1) : size);
			// Only the letter C gives a circle; R or any other letter draws the rounded rectangle.
			write(f[0].trim(), w, h, f[2].trim().equals("C"), colour(f[3].trim()), f[4].trim());
		}
		for (String[] type : SIDENOTE_TYPES) {
			for (int i = 0; i < NOTE_COLOURS.length; i++) {
				// For example, type plain with i = 1 gives toc_sidenote_plain_2.png, a circle in
				// 8BC34A with the word Text.
				write("icons/annotation/toc_sidenote_" + type[0] + "_" + (i + 1) + ".png", 48, 48, true, NOTE_COLOURS[i], type[1]);
			}
		}
		for (String[] marker : MARKERS) {
			// Markers are circles with an empty word, so write skips its text step for them.
			write("icons/markers/marker_" + marker[0] + ".png", 48, 48, true, marker[1], "");
		}
		// The classpath: prefix sends both templates to src/main/resources/templates/img.
		text("classpath:templates/img/imageAnnotationExternalSVGTemplate.svg", SVG_TEMPLATE);
		text("classpath:templates/img/imageAnnotationExternalSVGBackgroundImageTemplate.svg", SVG_BACKGROUND);
		System.out.println(count + " files written");
	}

	static String colour(String name) {
		// Searches COLOURS by exact, case-sensitive name and returns the first match.
		for (String[] c : COLOURS) {
			if (c[0].equals(name)) {
				return c[1];
			}
		}
		// A name that is not in COLOURS, such as a typo in TABLE, stops the whole run here.
		throw new IllegalArgumentException("no colour " + name);
	}

	static File target(String path) {
		// substring(10) drops exactly the ten characters of "classpath:", so
		// classpath:icons/books/mandantCover_empty.png becomes
		// src/main/resources/icons/books/mandantCover_empty.png.
		File file = path.startsWith("classpath:") ? new File("src/main/resources", path.substring(10))
			: new File("src/main/assets/resources", path);
		// Every target lies under one of the two base folders, so getParentFile is never null
		// here; mkdirs leaves existing folders as they are.
		file.getParentFile().mkdirs();
		count++;
		return file;
	}

	static void write(String path, int w, int h, boolean circle, String hex, String word) throws Exception {
		// hex is parsed as a 24-bit RGB value; Color(int) sets alpha to 255, so every fill is
		// opaque.
		Color fill = new Color(Integer.parseInt(hex, 16));
		// An ARGB image keeps the pixels outside the shape transparent.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(fill);
		// For 48x48 the inset is 2: a circle gets diameter 44 centred at offset 2, and a rectangle
		// spans 2..46 with corner arc 12. For 96x48 the inset and the arc both come from the
		// shorter side, 48.
		float inset = Math.min(w, h) / 24f;
		if (circle) {
			float d = Math.min(w, h) - 2 * inset;
			g.fill(new Ellipse2D.Float((w - d) / 2, (h - d) / 2, d, d));
		} else {
			float r = Math.min(w, h) / 4f;
			g.fill(new RoundRectangle2D.Float(inset, inset, w - 2 * inset, h - 2 * inset, r, r));
		}
		if (!word.isEmpty()) {
			// Weighted brightness from 0 to 1, with green counting most. AMBER FFB300 gives
			// (0.299*255 + 0.587*179 + 0.114*0)/255 ≈ 0.71, above 0.6, so its word is near-black.
			// BLUE 1565C0 gives about 0.34, so its word is white.
			double luminance = (0.299 * fill.getRed() + 0.587 * fill.getGreen() + 0.114 * fill.getBlue()) / 255;
			g.setColor(luminance > 0.6 ? new Color(0x212121) : Color.WHITE);
			// The word may use 76% of the width on a circle but 90% on the rounded rectangle; at
			// 48 px that is about 36.5 against 43.2 px.
			float room = (circle ? 0.76f : 0.9f) * w;
			// The first size tried is 30% of the height, which is round(14.4) = 14 for a 48 px
			// image.
			int fontSize = Math.round(h * 0.3f);
			Font font;
			FontMetrics metrics;
			// fontSize-- builds each font at the current size before decrementing, and the test
			// runs after the decrement. Starting at 14, the loop tries 14, 13 and so on down to 7.
			// The smallest size used is therefore 7, and a word still wider than room at 7 is
			// drawn at that size anyway.
			do {
				font = new Font(Font.SANS_SERIF, Font.BOLD, fontSize--);
				metrics = g.getFontMetrics(font);
			} while (metrics.stringWidth(word) > room && fontSize > 6);
			g.setFont(font);
			// x centres the word horizontally. y puts the baseline so the ascent-plus-descent box
			// is centred vertically: with ascent 13, descent 3 and h 48, y = (48 - 16) / 2 + 13 =
			// 29.
			int x = (w - metrics.stringWidth(word)) / 2;
			int y = (h - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
			g.drawString(word, x, y);
		}
		// The drawing is finished by this point, so the graphics context can be released before
		// the image is encoded.
		g.dispose();
		// target is evaluated only once drawing has finished, so the folders are created and the
		// file counted just before the PNG is encoded.
		ImageIO.write(image, "png", target(path));
	}

	static void text(String path, String content) throws Exception {
		// The template is written as UTF-8 bytes with its own trailing newline, and any existing
		// file is truncated and replaced.
		Files.write(target(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
