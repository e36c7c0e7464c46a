/*
 * Tests SvgAnnotations, which keeps shape JSON in a "<!-- lc=... lc -->" comment before the
 * closing svg tag. Merging two such SVGs moves the second drawing into the first layer and
 * concatenates both shape arrays. stripAnnotation and extractAnnotation split the result back into
 * markup and JSON. Two helpers fill in a missing size or viewBox.
 */
package ch.miretec.ilp.imageannotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SvgAnnotationsTest {

	private static final String BASE = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"600\">"
			+ "<g><title>Layer 1</title><rect id=\"a\" width=\"5\" height=\"5\"/></g>"
			+ "<!-- lc={\"shapes\":[{\"id\":\"s1\"}]} lc --></svg>";

	private static final String OTHER = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"600\">"
			+ "<g><title>Layer 1</title><circle id=\"b\" r=\"3\"/>"
			+ "<rect id=\"svg_1\" height=\"1200\" width=\"10\" x=\"-800\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/>"
			+ "</g><!-- lc={\"shapes\":[{\"id\":\"s2\"}]} lc --></svg>";

	@Test
	public void mergeMovesTheDrawingIntoTheFirstLayerAndAppendsTheShapes() throws Exception {
		String merged = SvgAnnotations.mergeAnnotationJson(BASE, OTHER);

		// the drawn circle joins the base layer; the second layer's title and marker rect are dropped
		String svg = SvgAnnotations.stripAnnotation(merged);
		// The merged markup is serialised again, so self-closing tags come back as " />", and rect
		// a stays ahead of the added circle b.
		assertTrue(svg, svg.contains("<g><title>Layer 1</title><rect id=\"a\" width=\"5\" height=\"5\" /><circle id=\"b\" r=\"3\" /></g>"));
		assertEquals(svg, svg.indexOf("<title>"), svg.lastIndexOf("<title>"));
		assertFalse(svg, svg.contains("svg_1"));

		// The base SVG's shapes come first, followed by those of the other SVG.
		JSONArray shapes = new JSONObject(SvgAnnotations.extractAnnotation(merged)).getJSONArray("shapes");
		assertEquals(2, shapes.length());
		assertEquals("s1", shapes.getJSONObject(0).getString("id"));
		assertEquals("s2", shapes.getJSONObject(1).getString("id"));
		// exactly one annotation comment, right before the closing tag
		assertTrue(merged, merged.endsWith(" lc --></svg>"));
		assertEquals(merged.indexOf("<!-- lc="), merged.lastIndexOf("<!-- lc="));
	}

	@Test
	public void mergeNeedsAnAnnotationOnBothSides() {
		String plain = SvgAnnotations.stripAnnotation(OTHER);
		// If the second SVG has no annotation or is not XML, the first one comes back unchanged.
		assertEquals(BASE, SvgAnnotations.mergeAnnotationJson(BASE, plain));
		assertEquals(plain, SvgAnnotations.mergeAnnotations(plain, "not xml"));
	}

	@Test
	public void theSizeAndViewBoxOfAnExternalDrawingAreFilledInOnlyFromWhatItHas() {
		// Width and height come from the last two viewBox numbers, 400 and 300; the 10 20 origin
		// is not used for them.
		String svg = SvgAnnotations.addSizeFromViewBox("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"10 20 400 300\"><g/></svg>");
		assertTrue(svg, svg.contains("width=\"400\"") && svg.contains("height=\"300\""));
		svg = SvgAnnotations.addViewBoxFromSize("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\"><g/></svg>");
		// Only a width is present, so no viewBox can be built from the size.
		assertFalse(svg, svg.contains("viewBox"));
	}
}
