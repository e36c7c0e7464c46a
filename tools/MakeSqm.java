import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

/**
 * Writes the app's .sqm settings file in the format base/text/MapFileReader reads: a serialized
 * HashMap whose bytes, read as a BigInteger, are shifted left by three bits.
 * Usage: java tools/MakeSqm.java tools/sqm-values.properties src/main/assets/resources/dihkdiginale-and.sqm
 */
public class MakeSqm {
	public static void main(String[] args) throws Exception {
		Properties values = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			values.load(in);
		}
		HashMap<Object, Object> map = new HashMap<Object, Object>(values);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		Files.write(Paths.get(args[1]), new BigInteger(bytes.toByteArray()).shiftLeft(3).toByteArray());
	}
}
