/*
 * Reads rows of the loaded workbook's current sheet, adding an end test, an empty-row test and a
 * column count on top of WorkbookReader.
 */
package ch.miretec.ilp.base.h;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;

public class SheetReader extends WorkbookReader {

	public boolean hasMoreRows() {
		
        // getLastRowNum is zero-based and inclusive; e.g. a value of 4 means indices 0 to 4 are
        // still readable.
        return getRowIndex() <= getCurrentSheet().getLastRowNum();
	}

	public int getRowCount() {
		return getCurrentSheet().getPhysicalNumberOfRows();
	}

	/**
	 * A row missing from the sheet, or one holding only blank or whitespace values, counts as
	 * empty.
	 */
	public boolean hasNonEmptyValues() {
		List<String> row = getRowValues();
		if (row == null)
			return false;
		for (String value : row) {
			if (value != null && value.trim().length() > 0)
				return true;
		}
		return false;
	}
	@Override
	public Row getCurrentRow() {
		return workbook.getSheetAt(sheetIndex).getRow(getRowIndex());
	}

	public int getColumnCount() {
		return getRowValues().size();
	}

	public char getCommentChar() {
		return commentChar;
	}
}
