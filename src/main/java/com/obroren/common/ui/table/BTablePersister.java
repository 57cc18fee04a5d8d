package com.obroren.common.ui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Keeps the column state of a {@link JTable} (column order and widths) as string
 * properties whose keys start with a given key.
 */
public class BTablePersister {

    // property key suffixes: model indexes of the columns in view order, and their widths
    private static final String COLUMNS = ".columns";
    private static final String WIDTHS = ".widths";
    /**
     * Values are plain ints joined by commas. Example: three columns in model order 2,0,1 with
     * widths 80,120,60 are kept as "2,0,1" and "80,120,60".
     */
    private static final String DELIMITER = ",";

    private JTable table;
    private String key;

    /**
     * Constructor; applies the stored column state to the table. A stored state that does
     * not fit the table's columns is ignored.
     * @param table the table
     * @param key the key the property keys start with
     * @param stored the stored properties (other keys are ignored)
     */
    public BTablePersister(JTable table, String key, Map<String,String> stored) {
        this.table = table;
        this.key = key;
        TableColumnModel model = table.getColumnModel();
        int count = model.getColumnCount();
        // The stored order is applied only when it has one index per column. A count mismatch,
        // such as a column added since, skips it.
        int[] order = parse(stored.get(key+COLUMNS));
        if (order != null && order.length == count) {
            for (int i = 0; i < count; i++) {
                // Columns before i are already placed, so the wanted column is found at i or
                // later. Moving it to i fills the positions in turn; for "2,0,1", model 2 goes to
                // view 0, then model 0 to view 1.
                int from = viewIndex(model, order[i]);
                // a model index missing, or named twice, ends the reordering there
                if (from < i) break;
                table.moveColumn(from, i);
            }
        }
        // Widths are applied after reordering and by view position, the order getProperties writes
        // them in.
        int[] widths = parse(stored.get(key+WIDTHS));
        if (widths != null && widths.length == count) {
            for (int i = 0; i < count; i++) {
                TableColumn column = model.getColumn(i);
                // The preferred width is set as well, so a later layout of the table starts from
                // the stored width.
                column.setPreferredWidth(widths[i]);
                column.setWidth(widths[i]);
            }
        }
    }

    /**
     * Get the current column state of the table.
     * @return the properties, keyed by the key followed by ".columns" (the model indexes
     *         in view order) or ".widths" (the widths in view order)
     */
    public Map<String,String> getProperties() {
        StringBuilder order = new StringBuilder();
        StringBuilder widths = new StringBuilder();
        TableColumnModel model = table.getColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            // No delimiter before the first item, so n columns give n-1 commas. An empty table
            // yields two empty strings, which parse reads back as no state.
            String delimiter = (i == 0) ? "" : DELIMITER;
            order.append(delimiter).append(model.getColumn(i).getModelIndex());
            widths.append(delimiter).append(model.getColumn(i).getWidth());
        }
        Map<String,String> properties = new HashMap<String,String>();
        properties.put(key+COLUMNS, order.toString());
        properties.put(key+WIDTHS, widths.toString());
        return properties;
    }

    /**
     * View position of the column with that model index, or -1 when none has it.
     */
    private static int viewIndex(TableColumnModel model, int modelIndex) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumn(i).getModelIndex() == modelIndex) return i;
        }
        return -1;
    }

    private static int[] parse(String value) {
        // Null, blank, or any item that is not an integer gives null, so a bad stored value is
        // ignored as a whole rather than partly applied.
        if (value == null || value.trim().length() == 0) return null;
        try {
            String[] parts = value.split(DELIMITER);
            int[] result = new int[parts.length];
            // Trimmed, so "2, 0, 1" reads the same as "2,0,1".
            for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
