/*
 * Loads an Excel workbook from a stream and reads its rows as lists of strings. load must run
 * first: it picks the XSSF or HSSF format by type name, closes the stream and resets to the first
 * row of the first sheet. nextRow advances the shared row index, and getRowValues converts each
 * cell of the current row through getCellAsString.
 */
package ch.miretec.ilp.base.h;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookReader {
	private int rowIndex;
	protected static final Logger logger = Logger.getLogger(WorkbookReader.class.getName());
	protected Workbook workbook;
	protected int sheetIndex;
	protected char commentChar = '#';

	public void load(InputStream inputStream, String strType) throws IOException {
		
        try {
            // The type test ignores case, so "XLSX" works; any other type throws an IOException,
            // which the catch below wraps again with its own message.
            if(strType.equalsIgnoreCase("xlsx"))
                workbook = new XSSFWorkbook(inputStream);
            else if(strType.equalsIgnoreCase("xls"))
                workbook = new HSSFWorkbook(inputStream);
            else {
            	String err = "Invalid file type: " + strType;
				logger.error(err);
				throw new IOException(err);
            }
        } catch (IOException ioe) {
            logger.error("Could not create workbook.");
            throw new IOException("Could not create workbook.", ioe);
        } finally {
			// The stream is always closed here, even on failure, so callers cannot reuse it;
			// errors on close are ignored.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
        }

		// Reached only on success; a failed load leaves the previous workbook and indices in
		// place.
		setRowIndex(0);
		sheetIndex = 0;
	}

	/**
	 * Converts any cell to text and returns defVal for null, error or unreadable cells.
	 */
	public static String getCellAsString(Cell cell, String defVal) {
		if (cell == null) {
			logger.error("Could not get cell value as String, cell is null. Returning default value: " + defVal);
			return defVal;
		}
		CellType type = cell.getCellType();
		try {
			switch (type) {
			case NUMERIC:
				// Uses POI's default text, so a whole number comes out as, for example, 3.0.
				return cell.toString();
			case STRING:
				return cell.getStringCellValue();
			case FORMULA:
				// Formulas are not evaluated again; the result cached in the file is used.
				switch (cell.getCachedFormulaResultType()) {
				case NUMERIC:
					return String.valueOf(cell.getNumericCellValue());
				case BOOLEAN:
					return String.valueOf(cell.getBooleanCellValue());
				default:
					return cell.getStringCellValue();
				}
			case BLANK:
				return "";
			case BOOLEAN:
				// Changing the type to STRING alters the cell in the loaded workbook before its
				// text is read.
				cell.setCellType(CellType.STRING);
				return cell.getStringCellValue(); 
			case ERROR:
				logger.warn("Could not get cell value as String. Cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + " is of type ERROR. Error cell value: " + cell.getErrorCellValue() + ". Returning default value: '" + defVal + "'.");
				return defVal;
			default:
				logger.warn("Unknown cell type of cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + " Cell type: " + type + ". Returning default value: '" + defVal + "'.");
				return defVal;
			}
		} catch (Exception e) {
			logger.error("Could not get cell value as String from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + ". Returning default value: '" + defVal + "'.");
			return defVal;
		}
	}

	public void nextRow() {
		setRowIndex(getRowIndex() + 1);
	}

    public org.apache.poi.ss.usermodel.Row getCurrentRow() {
		return getCurrentSheet().getRow(getRowIndex());
	}

	/**
	 * An index with no matching sheet, or no loaded workbook, yields null rather than an
	 * exception.
	 */
	public Sheet getCurrentSheet() {
		try {
			return workbook.getSheetAt(sheetIndex);
		} catch(Exception e) {
			return null;
		}
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public List<String> getRowValues() {
			return readRowValues(getCurrentRow());
	}
	/**
	 * A row absent from the sheet gives null, not an empty list, so callers must check for null.
	 */
	private static List<String> readRowValues(org.apache.poi.ss.usermodel.Row row) {
		String line;
		List<String> values = new ArrayList<>();
		if (row == null)
			return null;
		// getLastCellNum is one past the last cell, so columns 0 through the last are covered; for
		// a row with no cells it is -1, giving an empty list.
		for (int i = 0; i < row.getLastCellNum(); i++) {
			// Gaps inside the row become blank cells and so empty strings, which keeps each value
			// at its column index; e.g. cells only in A and C give ["a", "", "c"].
			Cell cell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			line = getCellAsString(cell, "");
			values.add(line);
		}
		return values;
	}
}
