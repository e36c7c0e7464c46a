package ch.miretec.ilp.base.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV stream one record at a time for the spread sheet importers. Fields may be quoted
 * with double quotes; a doubled quote inside stands for one quote, and a quoted field may span
 * lines. A record whose first field starts with the comment character is read like any other; the
 * importer skips it.
 */
public class BookException {

	private final BufferedReader reader;
	private final char separator;
	private String[] values = new String[0];

	public BookException(InputStream inputStream, char separator, Charset charset) {
		this.reader = new BufferedReader(new InputStreamReader(inputStream, charset));
		this.separator = separator;
	}

	/** Reads the next record; false at the end of the stream. */
	public boolean readNext() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			values = new String[0];
			return false;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (!quoted) {
					break;
				}
				String next = reader.readLine();
				if (next == null) {
					break;
				}
				field.append('\n');
				line = next;
				i = 0;
				continue;
			}
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
			i++;
		}
		fields.add(field.toString());
		values = fields.toArray(new String[fields.size()]);
		return true;
	}

	/** The fields of the current record. */
	public String[] getValues() {
		return values;
	}

	public int getColumnCount() {
		return values.length;
	}

	public boolean hasNonEmptyValues() {
		for (String value : values) {
			if (value != null && value.trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	public char getCommentChar() {
		return '#';
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			// nothing left to read from
		}
	}
}
