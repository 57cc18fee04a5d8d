package com.obroren.web.eventview;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The event table's model: one row per event, in the columns of the rows EventDataCollection
 * builds. Each switch's rows are told apart by its WWN.
 */
public class EventModelAdmin extends DefaultTableModel {

    private static final String[] COLUMNS = {"Switch Name", "Time", "Level", "Description",
        "Service", "Number", "Count", "Category", "WWN"};

    public EventModelAdmin() {
        super(COLUMNS, 0);
    }

    /**
     * Drops the rows whose column holds the value and adds the new rows (each a List of the
     * column values).
     */
    public synchronized void replace(String column, Object value, List rows) {
        // findColumn returns -1 for an unknown name.
        int col = findColumn(column);
        if (col < 0) {
            throw new IllegalArgumentException("No column " + column);
        }
        // Runs backwards so removing a row does not shift the rows still to be checked.
        for (int i = getRowCount() - 1; i >= 0; i--) {
            if (Objects.equals(value, getValueAt(i, col))) {
                removeRow(i);
            }
        }
        // Each row must be a List. New rows go at the end, after every row that was kept.
        for (Object row : rows) {
            addRow(new Vector((List) row));
        }
    }
}
