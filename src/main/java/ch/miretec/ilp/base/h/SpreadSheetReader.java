package ch.miretec.ilp.base.h;

import ch.miretec.ilp.base.app.Settings;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.BookException;
import ch.miretec.ilp.base.text.HttpsUtils;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProxyConfigurator;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public abstract class SpreadSheetReader {
	private static Logger logger = Logger.getLogger(SpreadSheetReader.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");
	protected List<String> columnNames;
	private BookException csvReader;
	private SheetReader excelReader;
	private Charset charset = UTF8;
	private char separator = ',';
	private int lineNumber = 1;
	private SheetType sheetType = SheetType.SPREAD_SHEET_TYPE_CSV;

	public void importFromUrl(URL url, int maxSize, boolean enzipPfusch) throws ImportException {
		InputStream inputStream = null;

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
			
			ProxyConfigurator pc = new ProxyConfigurator();
			pc.addProxyAuthHeader(connection);
			HttpsUtils.prepareConnection(connection);
			boolean skip = Settings.getInstance().getBoolean("skipSSLValidation", false);
			if(skip)
				HttpsUtils.disableSslValidation(connection);
			inputStream = connection.getInputStream();
			readStream(inputStream, FilenameUtils.getExtension(TextUtils.substringBefore(url.toString(), "?")));
			processAll();
 		} catch (Exception e) {
			throw new ImportException("Could not import spread sheet from url: " + TextUtils.urlWithoutQuery(url), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			closeReader();
		}
	}

	private void readStream(InputStream inputStream, String extension) {
		sheetType = SheetType.fromExtension(extension);
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
			setCsvReader(new BookException(inputStream, getSeparator(), getCharset()));
			try {
				getCsvReader().readNext();
			} catch (IOException e) {
				logger.error("Could not read first line.", e);
			}
			break;
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			try {
				SheetReader xr = new SheetReader();
				xr.load(inputStream, sheetType.getExtension());
				setExcelReader(xr);
			} catch (Exception e) {
				logger.error("Could not initialize xls reader.", e);
				throw new IllegalStateException("Could not initialize xls reader.", e);
			}
			break;
		default:
			logger.error("Could not initialize Reader.", new Exception());
			break;
		}

	}

	protected void processAll() throws CheckedException {
        int processedObjects = parseRows();
        onParsed();
		logger.info(String.format(Locale.ENGLISH, "Processed %d objects", processedObjects));
	}

	/**
	 * Reads the current row into an object. A <code>null</code> result is not counted.
	 */
	protected abstract Object readObject() throws CheckedException;
	/**
	 * Empty callback to indicate that processing is finished. 
	 */
	protected void onParsed(){}; 
	/**
	 * Empty callback called for each object read from a row.
	 */
	protected void processObject(Object pObj){} 

	public int parseRows() throws CheckedException {
        lineNumber = 1;
		int numberOfObjects = 0;
		
		try {

			while(hasNextLine()) {
            	Object obj;
    			if (!hasContent() || getRow().get(0).startsWith("" + getCommentChar())) {
                    lineNumber++;
                    skipLine();
                } else {
    				obj = readObject();
                	if (obj != null) {
                		processObject(obj);
    					++numberOfObjects;
                    }
                	lineNumber++;
                }
            
			}
		} catch (Exception e) {
			logger.error("Could not parse spread sheet: " + e);
			throw new CheckedException(e);
		}
		return numberOfObjects;
	}
	
	private boolean hasContent() {
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
			return getCsvReader().hasNonEmptyValues();
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			return getExcelReader().hasNonEmptyValues();
		default:
			logger.warn("Could not detect if line has non-empty values.");
			return false;
		}
	}
	
	private char getCommentChar() {
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
			return getCsvReader().getCommentChar();
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			return getExcelReader().getCommentChar();
		default:
			logger.warn("Could not get comment caracter for spread sheet type: '" + sheetType.getExtension() + "'");
			return '\u0000';
		}
	}

	public boolean hasNextLine() throws IOException {
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
			return getCsvReader().readNext();
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			if (getExcelReader().hasMoreRows()) {
				getExcelReader().nextRow();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	protected void skipLine() {
		
	}

	protected void closeReader() {
		if (getCsvReader() != null)
			getCsvReader().close();
	}

	/**
	 * Converts a column letter (A, B, ...) to a zero-based column index.
	 */
	public static int columnLetterToIndex(String name) {
		String l = name.toUpperCase();
		int len = l.length() - 1;
		int num = 0;
		int mul = 1;
		for (int i = len; i >= 0; i--) {
			char c = l.charAt(i);
			int n = c - 64;
			num += n * mul; 
			mul *= 26;
		} 
		return (num - 1);
	}

	public String getStringValue(int index) throws IOException {
		if (index > getColumnCount() - 1) {
			logger.warn(String.format(Locale.ENGLISH, "index out of range: %d", index));
			return null;
		}
			
		return TextUtils.trimNull(getRow().get(index));
	}

	public int getColumnCount() {
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
			return getCsvReader().getColumnCount();
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			return getExcelReader().getColumnCount();
		default:
			logger.warn("Could not get column count for spread sheet type: '" + sheetType.getExtension() + "' and line with line number '" + getLineNumber() + "'.");
			return -1;
		}
	}
	
	protected boolean hasColumn(String columnName) {
		return false;
	}

	public String getValue(String columnName, String defaultVal) throws IOException {
		int i = -1;
		if (getColumnNames() != null)
			 i = getColumnNames().indexOf(columnName);
		if (i < 0 && columnName.length() == 1)
			i = columnLetterToIndex(columnName);
		
		if (i >= 0)
			return getValueAt(i, defaultVal);
		else {
			if (!hasColumn(columnName)) {
				logger.error("!!!!!! Could not determine index of column with column key: '" + columnName + "'");
			}
			return defaultVal;
		}
	}
	
	public String getValueOrNull(String columnName) throws IOException {
		return getValue(columnName, (String) null);
	}
	
	public String getValueAt(int i, String defaultVal) throws IOException {
		if (i > getColumnCount() - 1)
			return defaultVal;
		String val = getStringValue(i);
		if (val == null || val.length() == 0)
			return defaultVal;
		else
			return val;
	}

	public Integer getInteger(String columnName) throws IOException {
		return getInteger(columnName, (Integer) null);
	}

	public Integer getInteger(String columnName, Integer defaultVal) throws IOException {
		return NumberParser.parseInt(getValue(columnName, (String) null), defaultVal);
	}
	
	public List<String> getRow() throws IOException {
		switch (sheetType) {
		case SPREAD_SHEET_TYPE_CSV:
            return new ArrayList<String>(Arrays.asList(csvReader.getValues()));
		case SPREAD_SHEET_TYPE_XLS:
		case SPREAD_SHEET_TYPE_XLSX:
			return getExcelReader().getRowValues();
		default:
			return null;
		}
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public BookException getCsvReader() {
		return csvReader;
	}

	public void setCsvReader(BookException csvReader) {
		this.csvReader = csvReader;
	}

	public SheetReader getExcelReader() {
		return excelReader;
	}

	public void setExcelReader(SheetReader excelReader) {
		this.excelReader = excelReader;
	}

	public Charset getCharset() {
		return charset;
	}

	public char getSeparator() {
		return separator;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}
	
	public enum SheetType {
	    SPREAD_SHEET_TYPE_CSV("csv"), 
	    SPREAD_SHEET_TYPE_XLS("xls"), 
	    SPREAD_SHEET_TYPE_XLSX("xlsx");
		
		private static final Map<String, SheetType> BY_EXTENSION = new HashMap<String, SheetType>();
		static {
	        for (SheetType e : EnumSet.allOf(SheetType.class)) {
	            BY_EXTENSION.put(e.getExtension(), e);
	        }
	    }

		private String extension;
		SheetType(String pName) {
			extension = pName;
		}
		public String getExtension() {
			return extension;
		}
		public static SheetType fromExtension(String extension) {
			SheetType res = BY_EXTENSION.get(extension);
			if (res == null) {
				logger.warn("Unknown spread sheet type: " + extension + ", defaulting to csv");
				res = SPREAD_SHEET_TYPE_CSV;
			}
			return res;
		}
	};
}
