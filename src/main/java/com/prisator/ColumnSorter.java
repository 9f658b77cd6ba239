package com.prisator;

import java.util.Date;

/**
* A simple sorting algorithm for the rows of a table model.  This is a
* quadradic algorithm implemented with a selection sort, and
* is therefore inefficient for large data sets.
*/
class ColumnSorter {
    /** Table data */
    FilteredTableModel owner;
    /** CTOR */
    public ColumnSorter(FilteredTableModel owner) {
        this.owner= owner;
    }
    /** Sort the table */
    public void sort(int columnIndex, boolean ascending) {
        // This is a selection sort: each pass picks the smallest remaining row (or largest when
        // descending) and swaps it to pivot_row, for about n²/2 comparisons. It is not stable, so
        // equal rows can change relative order.
        int rowCount = owner.getRowCount();
        // Only rowMap entries are swapped; rows are compared by display index.
        int[] rowMap = owner.getRowMap();
        for (int pivot_row = 0; pivot_row < rowCount - 1; pivot_row++) {
            int minRow = pivot_row;
            for (int search_row = pivot_row + 1; search_row < rowCount;
            search_row++) {
                if (ascending) {
                    // The strict comparison keeps the earliest of equal candidates.
                    if (compareRows(columnIndex, search_row, minRow) < 0) {
                        minRow = search_row;
                    }
                } else if (compareRows(columnIndex, search_row, minRow) > 0) {
                    minRow = search_row;
                }
            }
            // swap the rows
            // (elements pivot_row and minRow of the rowMap array)
            int t = rowMap[pivot_row];
            rowMap[pivot_row] = rowMap[minRow];
            rowMap[minRow] = t;
        }
    }
    /**
    * Compares two elements of the table to determine order.
    * @param columnIndex The column index of the elements to compare.
    * @param rowIndex1 the row index of the first element
    * @param rowIndex2 the row index of the second element
    * @return < 0 if rowIndex1 is earlier than rowIndex2, 0 if rowIndex1
    * is the same as rowIndex2, and >0 if rowIndex1 is later than rowIndex2.
    */
    public int compareRows(int columnIndex, int rowIndex1, int rowIndex2) {
        int row1 = rowIndex1;
        int row2 = rowIndex2;
        Object o1 = owner.getValueAt(row1, columnIndex);
        Object o2 = owner.getValueAt(row2, columnIndex);
        // In ascending order, null values sort before any non-null value.
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        // The column class from the model chooses the comparison. String comparison is
        // case-sensitive and lexical, so "10" comes before "9".
        Class type = owner.getColumnClass(columnIndex);
        if (type.getSuperclass() == java.lang.Number.class
        || (type.getSuperclass() == java.lang.String.class && o1 != null && o2 != null && StringUtils.isNumeric((String)o1) && StringUtils.isNumeric((String)o2)))
            return (o1 instanceof Number && o2 instanceof Number)
                ? compareNumbers((Number) o1, (Number) o2)
                : compareNumbers(Integer.parseInt((String)o1), Integer.parseInt((String)o2));
        else if (type == String.class)
            return ((String) o1).compareTo((String) o2);
        else if (type == java.util.Date.class)
            return compareDates((Date) o1, (Date) o2);
        else if (type == Boolean.class)
            return compareBooleans((Boolean) o1, (Boolean) o2);
        else {
            // Any other class is cast to String, so its values must be strings.
            return ((String)o1).compareTo((String)o2);
        }
    }
    /**Compares two numbers by their double values.
    *@return < 0 if n1<n2, 0 if n1==n2, and >0 if n1>n2
    */
    public int compareNumbers(Number n1, Number n2) {
        // Values are compared as doubles, so large long values may lose precision.
        double value1 = n1.doubleValue();
        double value2 = n2.doubleValue();
        if (value1 < value2)
            return -1;
        else if (value1 > value2)
            return 1;
        else
            return 0;
    }
    /**Compares two dates.
    *@return < 0 if d1<d2, 0 if d1==d2, and >0 if d1>d2
    */
    public int compareDates(Date d1, Date d2) {
        long t1 = d1.getTime();
        long t2 = d2.getTime();
        if (t1 < t2)
            return -1;
        else if (t1 > t2)
            return 1;
        else
            return 0;
    }
    /** Compares two Booleans. Assume true is greater than false.
    *@return < 0 if b1 is false and b2 is true, 0 if b1 and b2 are equal, and > 0 if b1 is true and b2 is false.
    */
    public int compareBooleans(Boolean b1, Boolean b2) {
        // In ascending order, false sorts before true.
        boolean value1 = b1.booleanValue();
        boolean value2 = b2.booleanValue();
        if (value1 == value2)
            return 0;
        else if (value1)
            return 1;
        else
            return -1;
    }
}
