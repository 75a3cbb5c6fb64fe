/*
 * Pairs a table column name with the kind of value the loader writes to it.
 */
package com.platform.perf.dataloader.configuration;

/**
 * A loader field mapped to a table column.
 */
public class SQLField {
    /**
     * Only two kinds exist: plain strings and timestamps.
     */
    public enum FieldType {
        STRING, TIMESTAMP
    }

    private String column;
    private FieldType type;

    public SQLField(String column, FieldType type) {
        this.column = column;
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public FieldType getType() {
        return type;
    }
}
