/*
 * Checks XmlDocument and XmlElement in two directions. The first test reads a parsed string
 * through path selection and typed getters with defaults. The second builds a tree with
 * XmlNavigator, saves it compressed and DES-encrypted, and loads it back with the right key and
 * with a wrong one.
 */
package ch.miretec.ilp.base.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.miretec.ilp.base.text.DesEncrypter;

public class XmlDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsChildTextsAttributesAndRelativePaths() throws Exception {
		XmlDocument doc = new XmlDocument("<environment><identifier> env1 </identifier>"
				+ "<property target='AND' environment='debug'><key>k</key><value>v</value></property>"
				+ "<resourceSync><file><remoteFile>a.zip</remoteFile><unzip>true</unzip><size>12</size>"
				+ "<changed>2021-03-04T05:06:07.000Z</changed></file><file><remoteFile>b.zip</remoteFile></file></resourceSync>"
				+ "</environment>");
		XmlElement root = doc.getRoot();

		// Surrounding whitespace is trimmed: " env1 " reads as env1.
		assertEquals("env1", root.getTextValue("identifier", null));
		XmlElement property = root.selectChildren("property").get(0);
		assertEquals("AND", property.getAttributeValue("target", null));
		assertEquals("none", property.getAttributeValue("missing", "none"));

		// A slash path selects through nested children, here both file elements under
		// resourceSync.
		List<XmlElement> files = root.selectChildren("resourceSync/file");
		assertEquals(2, files.size());
		XmlElement first = files.get(0);
		assertEquals(Boolean.TRUE, first.getBoolean("unzip", Boolean.FALSE));
		assertEquals(Integer.valueOf(12), first.getInteger("size", 0));
		// The changed text is parsed as UTC, and the expected value is its epoch milliseconds.
		assertEquals(new Date(1614834367000L), first.getDate("changed", null));
		XmlElement second = files.get(1);
		// A missing child gives the default passed in, for booleans and dates alike.
		assertEquals(Boolean.FALSE, second.getBoolean("unzip", Boolean.FALSE));
		assertNull(second.getDate("changed", null));
	}

	@Test
	public void savesCompressedAndEncryptedAndReadsBackOnlyWithTheKey() throws Exception {
		XmlElement root = XmlNavigator.createElement("answers");
		XmlElement answer = XmlNavigator.createElement("answer", "x < y & \"z\"");
		answer.addAttribute(XmlNavigator.createAttribute("number", "3"));
		root.addChild(answer);
		XmlDocument doc = XmlDocument.fromRoot(root);
		doc.setCompressed(true);
		doc.setStreamFilter(new DesEncrypter("passphrase"));
		// The sync folder does not exist before the save.
		File file = new File(tmp.getRoot(), "sync/answers.xml");

		assertTrue(doc.save(file, true));
		// ISO-8859-1 maps each byte to one character, so the whole file is searched; the element
		// name must not appear in plain text.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("answer"));

		XmlDocument read = XmlDocument.loadFiltered(file, true, new DesEncrypter("passphrase"));
		XmlElement readAnswer = read.getRoot().selectFirst("answer", null);
		// The markup characters in the text come back unchanged after the write and the read.
		assertEquals("x < y & \"z\"", readAnswer.getText());
		assertEquals("3", readAnswer.getAttributeValue("number", null));

		try {
			// A wrong key must end in XmlException; getting any document back fails the test.
			XmlDocument.loadFiltered(file, true, new DesEncrypter("otherkey"));
			fail("a wrong key must not give a document");
		} catch (XmlException expected) {
		}
	}
}
