/*
 * Passes sketch JSON and an annotated SVG to SvgConverter.convertSvg with a 400x300 frame and an
 * 800x600 source size, then checks the returned SVG text. JSON shapes are drawn as scaled elements
 * with escaped text, and shapes with empty data are left out. An unusable shape list still yields
 * the frame, and SVG input is refitted with a viewBox instead of being redrawn.
 */
package ch.miretec.ilp.exercise.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SvgConverterTest {

	/**
	 * A two-point LinePath, a dashed Line with an arrow at its end, a Rectangle, a Text whose "<"
	 * must be escaped, and an Ellipse with empty data that must leave no trace.
	 */
	private static final String SKETCH = "{\"shapes\":["
			+ "{\"className\":\"LinePath\",\"id\":\"p1\",\"data\":{\"smooth\":true,\"order\":3,\"pointSize\":4,\"tailSize\":3,"
			+ "\"pointColor\":\"#f00\",\"pointCoordinatePairs\":[[100,200],[300,400]]}},"
			+ "{\"className\":\"Line\",\"id\":\"l1\",\"data\":{\"x1\":0,\"y1\":0,\"x2\":200,\"y2\":0,\"strokeWidth\":4,"
			+ "\"color\":\"#00f\",\"capStyle\":\"round\",\"dash\":[4,2],\"endCapShapes\":[\"none\",\"arrow\"]}},"
			+ "{\"className\":\"Rectangle\",\"id\":\"r1\",\"data\":{\"x\":10,\"y\":20,\"width\":100,\"height\":60,"
			+ "\"strokeWidth\":2,\"strokeColor\":\"#000\",\"fillColor\":\"#fff\"}},"
			+ "{\"className\":\"Text\",\"id\":\"t1\",\"data\":{\"x\":40,\"y\":60,\"text\":\"a<b\",\"color\":\"#111\","
			+ "\"font\":\"bold 18px Arial\"}},"
			+ "{\"className\":\"Ellipse\",\"id\":\"e1\",\"data\":{}}]}";

	@Test
	public void sketchJsonIsDrawnAsSvgScaledToTheFrame() {
		// frame 400x300 for a sketch drawn on 800x600: every coordinate is halved
		String svg = new SvgConverter().convertSvg(SKETCH, 400, 300, 800, 600);

		assertTrue(svg, svg.startsWith("<svg width=\"400\" height=\"300\""));
		assertTrue(svg, svg.endsWith("</g></svg>"));
		// Points (100,200) and (300,400) halve to M50,100 L150,200, but stroke-width stays at
		// pointSize 4, unhalved.
		assertTrue(svg, svg.contains("<path  stroke-linecap=\"round\" d=\"M50,100 L150,200 \" id=\"p1\"  stroke-width=\"4\" stroke=\"#f00\" fill=\"none\"/>"));
		// Here strokeWidth 4 is halved to 2, while dash [4,2] is copied unchanged.
		assertTrue(svg, svg.contains("<line x1=\"0\" y1=\"0\" x2=\"100\" y2=\"0\" id=\"l1\"  stroke-width=\"2\" stroke=\"#00f\" fill=\"none\""
				+ " stroke-dasharray=\"4,2\" stroke-linecap=\"round\"/>"));
		// the arrow end cap adds a closed path after the line
		assertTrue(svg, svg.contains("/><path d=\"M100.000000,"));
		// its head is sized by the line's scaled width, 2, and not scaled again
		assertTrue(svg, svg.contains("L102.000000,0.000000 L100.000000,-1.000000 Z\" stroke=\"#00f\" stroke-width=\"2.000000\"/>"));
		// x 10, y 20, width 100 and height 60 become 5, 10, 50 and 30, and strokeWidth 2 becomes
		// 1.
		assertTrue(svg, svg.contains("<rect x=\"5\" y=\"10\" width=\"50\" height=\"30\" id=\"r1\" style=\"stroke-width:1;stroke:#000;fill:#fff\" />"));
		// The CSS font shorthand is split into family and weight, with style defaulting to normal;
		// the 18px size is not halved.
		assertTrue(svg, svg.contains("font-family=\"Arial\" font-weight=\"bold\"  font-style=\"normal\"  font-size=\"18.0\""));
		assertTrue(svg, svg.contains("id=\"t1\" x=\"20\" y=\"30\""));
		assertTrue(svg, svg.contains(">a&lt;b</text>"));
		assertFalse(svg, svg.contains("e1"));
	}

	@Test
	public void brokenSketchJsonStillGivesAnEmptyFrame() {
		// shapes is a number, not an array, so nothing is drawn, yet the frame and its empty group
		// come back.
		String svg = new SvgConverter().convertSvg("{\"shapes\": 5}", 400, 300, 800, 600);
		assertTrue(svg, svg.startsWith("<svg width=\"400\" height=\"300\""));
		assertTrue(svg, svg.endsWith("<g></g></svg>"));
	}

	@Test
	public void annotatedSvgLosesItsAnnotationAndGetsViewBoxAndFrameSize() {
		String annotated = "<svg width=\"800\" height=\"600\" xmlns=\"http://www.w3.org/2000/svg\"><g><rect id=\"a\"/></g>"
				+ "<!-- lc={\"shapes\":[]} lc --></svg>";
		String svg = new SvgConverter().convertSvg(annotated, 400, 300, 800, 600);

		// The 800x600 source size goes into the viewBox and the frame size into width and height,
		// so the group keeps scale 1.
		assertEquals("<svg viewBox=\"0 0 800.000000 600.000000\" width=\"400.0\" height=\"300.0\" xmlns=\"http://www.w3.org/2000/svg\">"
				+ "<g transform=\"scale(1.000000)\"><rect id=\"a\"/></g></svg>", svg);
	}
}
