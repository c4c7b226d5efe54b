/*
 * Builds a table of three rows (a,1), (b,1), (c,2) through SDbQuery's fluent builder, then checks
 * grouping and ordering, bracketed AND/OR conditions, whereIn, first followed by delete, and that
 * SDbSQLiteHelper opens a new database file. Each call to table starts a fresh query on the named
 * table.
 */
package com.velsadex.slib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The query builder's statements on a table of three rows, and the helper's own open.
 */
@RunWith(RobolectricTestRunner.class)
public class SDbQueryTest {
    private static final SOnDbEventHandler HANDLER = new SOnDbEventHandler() {
        @Override
        public void onCreate(SDbQuery db) {
            // k is UNIQUE, so a second insert of "a" fails.
            db.createTable("t", "id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT UNIQUE, g INTEGER");
        }

        @Override
        public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
        }
    };

    private static HashMap<String, String> row(String k, String g) {
        HashMap<String, String> row = new HashMap<>();
        row.put("k", k);
        row.put("g", g);
        return row;
    }

    @Test
    public void queryBuilder() {
        SDbQuery db = new SDbQuery(RuntimeEnvironment.getApplication(), "q.db", 1, HANDLER);
        db.table("t").insert(row("a", "1"));
        db.table("t").insert(row("b", "1"));
        String lastId = db.table("t").insert(row("c", "2"));
        // a failed insert reports its error, not the id of the insert before it
        assertNotEquals(lastId, db.table("t").insert(row("a", "3")));

        // Grouping on g gives the groups 1 and 2. Ordering them descending and keeping one leaves
        // "2".
        List<HashMap<String, String>> g = db.table("t").groupBy("g").orderBy("g", "desc").limit(1).get(Arrays.asList("g"));
        assertEquals("2", g.get(0).get("g"));
        // a condition after ")" is ANDed by where() and ORed by orWhere()
        assertEquals(1, db.table("t").parenthesisOpen().where("k", "=", "a").orWhere("k", "=", "c")
                .parenthesisClose().where("g", "=", "2").count("id"));
        // (k=a OR k=c) OR k=b matches all three rows.
        assertEquals(3, db.table("t").parenthesisOpen().where("k", "=", "a").orWhere("k", "=", "c")
                .parenthesisClose().orWhere("k", "=", "b").count("id"));
        assertEquals(2, db.table("t").whereIn("k", Arrays.asList("a", "c")).count("id"));

        // first() leaves limit 1 set; the delete after it still runs
        SDbQuery.Query q = db.table("t").where("k", "=", "a");
        assertNotNull(q.first());
        // The delete is expected to give back "", and the row count drops from 3 to 2.
        assertEquals("", q.delete());
        assertEquals(2, db.table("t").count("id"));
    }

    @Test
    public void helperOpensNewDatabase() {
        SDbQuery db = new SDbQuery(RuntimeEnvironment.getApplication(), "h.db", 1, HANDLER);
        // The helper is built on the same name, version and handler as the query object above.
        assertTrue(new SDbSQLiteHelper(RuntimeEnvironment.getApplication(), db, "h.db", 1, HANDLER).open());
    }
}
