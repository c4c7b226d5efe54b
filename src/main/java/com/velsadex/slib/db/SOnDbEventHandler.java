package com.velsadex.slib.db;

/**
 * Schema events of a database: onCreate on the first open, onUpgrade when the stored version is
 * older than the requested one. Both run inside the helper's open, so the schema methods of the
 * given SDbQuery (createTable, addTableColumn ...) work only here.
 */
public interface SOnDbEventHandler {
    void onCreate(SDbQuery db);

    /**
     * oldVersion may be several versions behind newVersion, so every step between them must be
     * handled.
     */
    void onUpgrade(SDbQuery db, int oldVersion, int newVersion);
}
