/*
 * Loads a Map from a named resource or a raw stream. All bytes are read, shifted as one signed
 * big-endian integer three bits to the right, then handed to Java deserialization. Any failure
 * prints its reason to standard out and yields null.
 */
package ch.miretec.ilp.base.text;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

public class MapFileReader {
	public Map<Object, Object> readMap(String name, AbstractDocumentLoader documentLoader) {
		try {
			return readMap(documentLoader.getResourceStream(name));
		} catch (Exception e) {
			System.out.println("Could not read file content, reason: "+e);
			return null;
		}
	}

	public Map<Object, Object> readMap(InputStream is) {
		try {
			return deserializeMap((shiftBytes(IOUtils.toByteArray(is))));
		} catch (Exception e) {
			System.out.println("Could not read file content, reason: "+e);
			return null;
		}
	}

	/**
	 * Shifting right by 3 floors the value divided by 8, and toByteArray returns the shortest
	 * two's-complement form, so the output can be shorter than the input; an empty array throws,
	 * which readMap turns into null.
	 */
	private byte[] shiftBytes(byte[] bytes) {
		// create a BigInteger instance from byte[]
		BigInteger bg=new BigInteger(bytes);

		// shift the bits to right
		bg=bg.shiftRight(3);
		bytes=bg.toByteArray();

		return bytes;
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> deserializeMap(byte[] bytes) {
		return (Map<Object, Object>) SerializationUtils.deserialize(bytes);
	}

}
