package ch.miretec.ilp.book.epub;

import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class EPUBHelper {

    private static Logger logger = Logger.getLogger(EPUBHelper.class.getName());

    /**
     * Runs one IDPF pass over a single font file and writes the result to a second file; any
     * exception only prints "Error".
     */
    public static void main(String[] args) {

        try {
            File inFile = new File("C:/Users/User/Desktop/FF/FoundryGridnikMedium.TTF");
            byte[] key = deriveKey("urn:uuid:4eeee7fd-ace4-42bd-95f2-8c9b232f28ee");

            File outFile = new File("C:/Users/User/Desktop/FF/FoundryGridnikMedium-EN.TTF");
            FileOutputStream outputStream = new FileOutputStream(outFile);

            xorWithKey(new FileInputStream(inFile), outputStream, key, ObfuscationAlgorithm.IDPF);

            System.out.println("Finished");

        } catch (Exception e) {
            System.out.println("Error");
        }

    }


    /**
     * Copies in to out, XORing only the leading bytes of the first chunk with the key, repeated
     * cyclically, so with a 20-byte key byte 25 uses key[5]. A null key makes this a plain copy.
     * The method always closes out on success, and an IOException is logged rather than thrown.
     */
    public static void xorWithKey(InputStream in, OutputStream out, byte[] key, ObfuscationAlgorithm algorithm) {
        try {
            byte[] buffer = new byte[4096];

            // number of leading bytes that are obfuscated by the given algorithm
            int toDecrypt = algorithm == ObfuscationAlgorithm.IDPF ? 1040 : algorithm == ObfuscationAlgorithm.Adobe ? 1024 : 0;
            // Ensures that only the first chunk read is transformed.
            boolean first = true;
            int count;

            while ((count = in.read(buffer)) > 0) {
                if (first && key != null) {
                    // The buffer of 4096 bytes holds every index up to 1040; bytes past count are
                    // transformed but never written.
                    for (int i = 0; i < toDecrypt; i++) {
                        buffer[i] = (byte) (buffer[i] ^ key[i % key.length]);
                    }
                    first = false;
                }
                out.write(buffer, 0, count);
            }
            out.close();
        } catch (IOException e) {
            logger.error("Could not decrypt/encrypt file, reason: " + e);
        }
    }

    public static ByteData obfuscateContent(ByteData content, ObfuscationAlgorithm obfuscationAlgorithm, String uniqueIdentifier) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] key = deriveKey(uniqueIdentifier);
        xorWithKey(content.toInputStream(), out, key, obfuscationAlgorithm);
        return ByteData.fromStream(out);
    }

    /**
     * SHA-1 yields a 20-byte key.
     */
    public static byte[] deriveKey(String uniqueIdentifier) {
        return DigestUtils.sha(TextUtils.removeSpaces(uniqueIdentifier));

    }

    /**
     * Returns null when the file is missing and an empty map when it fails to load. On an
     * exception it returns whatever entries were gathered so far. Keys are URIs and values are
     * algorithm names; a later duplicate URI overwrites an earlier one.
     */
    public static Map<String, String> readEncryptionMap(File encryptionFile) {

        Map<String, String> namespaces = new HashMap<>();
        // Prefixes used by the XPath selects below.
        namespaces.put("_def_ns", EpubImporter.NS_CONTAINER);
        namespaces.put("enc", EpubImporter.NS_XMLENC);
        if (!encryptionFile.exists()) {
            return null;
        }
        Map<String, String> encryptionMap = new HashMap<>();
        try {
            XmlDocument encryptionDocument = XmlDocument.load(encryptionFile);
            if (encryptionDocument == null) {
                return encryptionMap;
            }
            List<XmlElement> encryptionDataElements = encryptionDocument.selectElements("//enc:EncryptedData", namespaces);
            for (XmlElement encryptionDataElement : encryptionDataElements) {
                List<XmlElement> encryptionMethods = encryptionDataElement.selectChildren("enc:EncryptionMethod", namespaces);
                List<XmlElement> cipherReferences = encryptionDataElement.selectChildren("enc:CipherData/enc:CipherReference", namespaces);
                // Elements lacking either child are skipped, and missing attributes become empty
                // strings.
                if (encryptionMethods.size() > 0 && cipherReferences.size() > 0) {
                    encryptionMap.put(cipherReferences.get(0).getAttributeValue("URI", ""), encryptionMethods.get(0).getAttributeValue("Algorithm", ""));
                }
            }
        } catch (Exception e) {
            logger.error("Could not read encryptionFile: ", e);
        }
        return encryptionMap;
    }

    public static ByteData obfuscateIfIdpf(ByteData content,
                                         String srcPath,
                                         Map<String, String> encryptionMap,
                                         String identifier) {
        // srcPath must equal the manifest URI exactly; a null map or any other algorithm leaves
        // content unchanged.
        boolean obfuscated = encryptionMap != null && "http://www.idpf.org/2008/embedding".equals(encryptionMap.get(srcPath));
        if (obfuscated) {
            content = obfuscateContent(content, ObfuscationAlgorithm.IDPF, identifier);
        }
        return content;
    }

    /**
     * IDPF covers 1040 leading bytes and Adobe covers 1024.
     */
    public enum ObfuscationAlgorithm {IDPF, Adobe}

}
