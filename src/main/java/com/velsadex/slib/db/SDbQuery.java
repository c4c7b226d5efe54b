/*
 * Builds SQLite statements as text from a fluent Query object and runs them through a helper held
 * by the enclosing SDbQuery. table() hands out a fresh Query, whose chained where, orWhere,
 * parenthesis, orderBy, limit, offset, groupBy, leftJoin and distinct calls only record state. The
 * reading and writing methods turn that state into one SQL string and pass it to SDbQuery.query
 * for reads or raw for writes. Values are embedded as single-quoted literals with inner quotes
 * doubled rather than bound as parameters. Conditions, limit and sort stay on the Query after a
 * statement runs, while distinct is cleared by each read, so clear() or reset() is needed before
 * reusing a Query for an unrelated statement.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.account.AccountTextBuilder;
import com.velsadex.slib.core.TextConcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDbQuery {
    /**
     * Collects the pieces of one statement against one table; nothing reaches the database until a
     * read or write method assembles them.
     */
    public static class Query {
        private final SDbQuery mDb;
        private final String mTable;
        /**
         * Each inner list is a group whose conditions are joined by AND, and consecutive groups
         * are joined by OR. One-element groups whose column is "(" or ")" mark brackets, and the
         * empty groups pushed after them decide where the next where() lands.
         */
        private final List<List<WhereClause>> mWhereList = new ArrayList<>();
        /**
         * Holds the complete " LEFT JOIN ..." text, placed between the table name and WHERE; ""
         * means no join.
         */
        private String mLeftJoin;
        private int mOffset;
        /**
         * 0 or less writes no LIMIT; first() sets it to 1 and it stays that way for later reads.
         */
        private int mLimit;
        /**
         * Holds the complete " ORDER BY ..." text, or "" for no sort.
         */
        private String mSort;
        /**
         * One-shot flag: every read path sets it back to false, so distinct() affects only the
         * next read.
         */
        private boolean mDistinct;
        private String mGroupBy;

        public Query(SDbQuery db, String table) {
            mDb = db;
            mTable = table;
            mLeftJoin = "";
            mWhereList.clear();
            mOffset = 0;
            mLimit = 0;
            mSort = "";
            mDistinct = false;
            mGroupBy  = "";
        }

        private void finish() {
            log("finished.");
        }

        /**
         * Builds the text after the table name, in this order: WHERE, GROUP BY, ORDER BY, LIMIT,
         * OFFSET; with whereOnly, as DELETE and UPDATE take it, only WHERE. Returns "" when nothing
         * is set.
         */
        private String getConditionClause(boolean whereOnly) {
            StringBuilder s1 = new StringBuilder();
            if (!mWhereList.isEmpty()) {
                // Starts true so the very first condition gets no leading joiner.
                boolean is_last_item_parenthesis = true;
                // After ")" the next condition is joined by AND, as where() adds it to the empty
                // group pushed there, or by OR when orWhere() started a group past that one.
                String close_joiner = null;
                // Example:
                // where(a).parenthesisOpen().where(b).orWhere(c).parenthesisClose().where(d)
                // stores [a],[(],[b],[c],[)],[d]. The loop writes a, then " AND (" because s1
                // already has text, then b with no prefix because the flag is true, then " OR c"
                // because the flag is false, then ")", then " AND d" from close_joiner. The result
                // is a AND (b OR c) AND d.
                for (int i = 0; i < mWhereList.size(); i++) {
                    List<WhereClause> item = mWhereList.get(i);
                    if (item.isEmpty() && close_joiner != null) {
                        close_joiner = " OR ";
                    }
                    if (!item.isEmpty()) {
                        WhereClause item1 = item.get(0);
                        // The op of a "(" marker (AND by default, or whatever parenthesisOpen was
                        // given) joins the bracket to earlier text; at the start of the clause no
                        // joiner is written.
                        if (item1.column.equals("(")) {
                            if (item1.op == null || item1.op.isEmpty()) {
                                item1.op = "AND";
                            }
                            if (s1.length() > 0) {
                                s1.append(" ").append(item1.op).append(" ");
                            }
                            s1.append("(");
                            is_last_item_parenthesis = true;
                            close_joiner = null;
                        } else if (item1.column.equals(")")) {
                            s1.append(")");
                            is_last_item_parenthesis = true;
                            close_joiner = " AND ";
                        } else {
                            // Two condition groups in a row are alternatives and are joined by OR,
                            // so where(a).orWhere(b).where(c) stores [a],[b,c] and yields a OR (b
                            // AND c).
                            if (!is_last_item_parenthesis) {
                                s1.append(" OR ");
                            } else if (close_joiner != null) {
                                s1.append(close_joiner);
                            }
                            close_joiner = null;
                            // A group with several conditions is bracketed so that its ANDs bind
                            // before the OR with neighbouring groups.
                            if (item.size() > 1) {
                                s1.append("(");
                            }
                            // true while no " AND " separator is needed before the next condition
                            boolean skipAnd = true;
                            for (int j = 0; j < item.size(); j++) {
                                WhereClause cWhereClause = item.get(j);
                                // A clause with a null column writes its op text as is and sets
                                // skipAnd, so no AND is placed between it and the next condition.
                                if (cWhereClause.column == null) {
                                    s1.append(cWhereClause.op);
                                    skipAnd = true;
                                } else {
                                    if (!skipAnd) {
                                        s1.append(" AND ");
                                    }
                                    skipAnd = false;
                                    String s2 = cWhereClause.column;
                                    // An empty op writes the column text alone, which is how
                                    // where(column) and whereIn() pass bare conditions. With an
                                    // op, a null or empty val becomes NULL, so
                                    // where("a","IS",null) gives a IS NULL and where("a","=","")
                                    // gives a = NULL. Any other val is single-quoted with inner
                                    // quotes doubled, so O'Brien becomes 'O''Brien'.
                                    if (!cWhereClause.op.isEmpty()) {
                                        s2 = TextConcat.appendPair(new StringBuilder().append(s2).append(" "),
                                                cWhereClause.op, " ");
                                        if (cWhereClause.val != null && !cWhereClause.val.isEmpty()) {
                                            s2 = TextConcat.appendPair(new StringBuilder().append(s2).append("'"),
                                                    cWhereClause.val.replace("'", "''"), "'");
                                        } else {
                                            s2 += "NULL";
                                        }
                                    }
                                    s1.append(s2);
                                }
                            }
                            if (item.size() > 1) {
                                s1.append(")");
                            }
                            is_last_item_parenthesis = false;
                        }
                    }
                }
                // The prefix is inserted only after the loop because the joiner checks above test
                // whether s1 already holds text.
                s1.insert(0, " WHERE ");
            }
            // DELETE and UPDATE stop here, so any groupBy, sort, limit or offset left on the Query
            // has no effect on them.
            if (whereOnly) {
                return s1.toString();
            }
            if (!mGroupBy.isEmpty()) {
                s1.append(" GROUP BY ").append(mGroupBy);
            }
            if (!mSort.isEmpty()) {
                // mSort already carries its leading " ORDER BY ".
                s1.append(mSort);
            }
            // Example: limit 10 with offset 20 gives " LIMIT 10 OFFSET 20", and limit 0 with
            // offset 20 gives " LIMIT -1 OFFSET 20". Negative values write neither.
            if (mLimit > 0) {
                s1.append(" LIMIT ").append(mLimit);
            } else if (mOffset > 0) {
                // SQLite takes OFFSET only after a LIMIT; -1 means no limit.
                s1.append(" LIMIT -1");
            }
            if (mOffset > 0) {
                s1.append(" OFFSET ").append(mOffset);
            }
            String ret = s1.toString();
            log(AccountTextBuilder.concat("getConditionClause: ", ret));
            return ret;
        }

        /**
         * Returns "" when no conflict column is given, so a conflicting INSERT fails. With a
         * column but no valueGroup, the conflicting row is skipped. Otherwise each listed column
         * is set from the incoming row through SQLite's excluded table, so ["name","age"] yields
         * name = excluded.name,age = excluded.age.
         */
        private String getInsertConflictString(String column, List<String> valueGroup) {
            String ret = "";
            if (column == null || column.isEmpty()) {
                return ret;
            }
            ret = DbStringUtil.concatenate(" ON CONFLICT(", column, ") ");
            if (valueGroup == null || valueGroup.isEmpty()) {
                ret += "DO NOTHING";
                return ret;
            }
            ret += "UPDATE SET ";
            StringBuilder s1 = new StringBuilder();
            for (String item : valueGroup) {
                if (s1.length() > 0) {
                    s1.append(",");
                }
                s1.append(item);
                s1.append(" = excluded.").append(item);
            }
            ret += s1.toString();
            return ret;
        }

        /**
         * Assembles SELECT [DISTINCT] columns FROM table, then the join, then the conditions, and
         * runs it through the outer query(). Returns null when there is no db or table; otherwise
         * returns whatever the helper returns.
         */
        private List<HashMap<String, String>> query(List<String> columns) {
            if (mDb == null || mTable == null || mTable.isEmpty()) {
                return null;
            }
            String s_columns = "*";
            // Null columns select *. With groupBy set, the group column is appended unless an item
            // equals it exactly, so countList("id") grouped by "type" selects COUNT(id) AS
            // id_count,type.
            if (columns != null) {
                String divider = ",";
                StringBuilder s = new StringBuilder();
                String s1 = mGroupBy;
                for (String item : columns) {
                    if (s1 != null && s1.equals(item)) {
                        s1 = null;
                    }
                    if (s.length() > 0) {
                        s.append(divider);
                    }
                    s.append(item);
                }
                if (s1 != null && !s1.isEmpty()) {
                    if (s.length() > 0) {
                        s.append(divider);
                    }
                    s.append(s1);
                }
                s_columns = s.toString();
            }
            String sql = "SELECT ";
            if (mDistinct) {
                sql += "DISTINCT ";
            }
            // Cleared before running so that distinct() applies to this read only.
            mDistinct = false;
            sql += s_columns + " FROM " + mTable;
            if (!mLeftJoin.isEmpty()) {
                sql += mLeftJoin;
            }
            sql = TextConcat.appendPair(new StringBuilder().append(sql), getConditionClause(false), ";");
            log(sql);
            List<HashMap<String, String>> ret = mDb.query(sql);
            // Conditions, limit and sort remain afterwards, so a second get() on the same Query
            // repeats them.
            finish();
            return ret;
        }

        /**
         * Drops conditions, limit and offset but keeps sort, groupBy and join; reset() clears
         * those as well.
         */
        public void clear() {
            mWhereList.clear();
            mOffset = 0;
            mLimit = 0;
        }

        public void clearAll() {
            // Ignores the conditions and empties the whole table. The second statement removes the
            // table's row from sqlite_sequence so that an AUTOINCREMENT key starts again from 1.
            // The result of each raw() call is only logged.
            String sql = TextConcat.appendPair(new StringBuilder("DELETE FROM "), mTable, ";");
            String ret = mDb.raw(sql);
            log(AccountTextBuilder.concat("clearAll err1 ", ret));
            sql = TextConcat.appendPair(new StringBuilder("DELETE FROM sqlite_sequence WHERE name = '"), mTable, "';");
            ret = mDb.raw(sql);
            log(AccountTextBuilder.concat("clearAll err2 ", ret));
            finish();
        }

        /**
         * Reads key_count from the first result row. Returns 0 when there is no row, when the
         * value is missing or when it is not an integer. With groupBy set, only the first group's
         * count comes back.
         */
        public int count(String key) {
            int ret = 0;
            List<HashMap<String, String>> r = countList(key);
            if (r != null && !r.isEmpty()) {
                HashMap<String, String> item = r.get(0);
                if (item == null) {
                    return 0;
                }
                try {
                    String cnt = item.get(key + "_count");
                    if (cnt == null) {
                        return ret;
                    }
                    ret = Integer.parseInt(cnt);
                    log("count " + ret);
                } catch (Exception e) {
                    // not a number: fall back to the default
                }
            }
            return ret;
        }

        public List<HashMap<String, String>> countList(String key) {
            List<String> columns = new ArrayList<>();
            String s = "COUNT(";
            // DISTINCT goes inside COUNT, and mDistinct is cleared before query() runs, so
            // distinct() yields COUNT(DISTINCT key) rather than SELECT DISTINCT.
            if (mDistinct) {
                s += "DISTINCT ";
            }
            mDistinct = false;
            columns.add(s + key + ") AS " + key + "_count");
            return query(columns);
        }

        /**
         * Same as delete(), but the result is logged instead of returned.
         */
        public void del() {
            log(AccountTextBuilder.concat("err: ", delete()));
        }

        /**
         * Deletes the rows matched by the conditions, or every row when none is set. Returns
         * raw()'s result, or ERROR_DB_NOT_READY when there is no db or table.
         */
        public String delete() {
            if (mDb == null || mTable == null || mTable.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "DELETE FROM " + mTable;
            sql = TextConcat.appendPair(new StringBuilder().append(sql), getConditionClause(true), ";");
            String ret = mDb.raw(sql);
            finish();
            return ret;
        }

        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * Sets mLimit to 1 on this Query, where it stays until limit(), clear() or reset() changes
         * it. Returns null when nothing matches or the read fails.
         */
        public HashMap<String, String> first(List<String> columns) {
            limit(1);
            List<HashMap<String, String>> list = query(columns);
            if (list == null || list.isEmpty()) {
                return null;
            }
            return list.get(0);
        }

        public HashMap<String, String> first() {
            return first(null);
        }

        public List<HashMap<String, String>> get(List<String> columns) {
            return query(columns);
        }

        public List<HashMap<String, String>> get() {
            return get(null);
        }

        /**
         * Only one column is kept, and query() also adds it to the selected columns.
         */
        public Query groupBy(String column) {
            mGroupBy = column;
            return this;
        }

        public void ins(HashMap<String, String> data) {
            log(AccountTextBuilder.concat("err: ", insert(data)));
        }

        public void ins(List<HashMap<String, String>> data) {
            log(AccountTextBuilder.concat("err: ", insert(data)));
        }

        /**
         * A plain insert with no ON CONFLICT clause, returning the new row id or the error text.
         */
        public String insert(HashMap<String, String> data) {
            return insertIgnore(data, null, null);
        }

        public String insert(List<HashMap<String, String>> data) {
            return insertIgnore(data, null, null);
        }

        /**
         * Inserts one row and returns last_insert_rowid() as a string, or raw()'s error text when
         * the insert fails. A null value is written as NULL. A row skipped by DO NOTHING can leave
         * the id of an earlier insert.
         */
        public String insertIgnore(HashMap<String, String> data, String column, List<String> valueGroup) {
            // Also returns ERROR_DB_NOT_READY for null or empty data. Keys and values are written
            // in the same pass over the map, so column i always lines up with value i. Keys are
            // inserted unquoted, exactly as given.
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "INSERT INTO " + mTable;
            StringBuilder s_col = new StringBuilder();
            StringBuilder s_val = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (s_col.length() > 0) {
                    s_col.append(",");
                }
                s_col.append(entry.getKey());
                if (s_val.length() > 0) {
                    s_val.append(",");
                }
                String value = entry.getValue();
                if (value == null) {
                    value = "NULL";
                } else {
                    value = value.replace("'", "''");
                    value = DbStringUtil.concatenate("'", value, "'");
                }
                s_val.append(value);
            }
            String s_on_conflict = getInsertConflictString(column, valueGroup);
            sql = sql + " (" + s_col + ") VALUES (" + s_val + ")" + s_on_conflict + ";";
            String err = mDb.raw(sql);
            // A non-empty result from raw() is taken as its error text, and the id lookup is
            // skipped.
            if (!err.isEmpty()) {
                return err;
            }
            // No alias is given, so the id is read back under the key "last_insert_rowid()". ret
            // stays null when this query returns no rows.
            sql = "SELECT last_insert_rowid();";
            String ret = null;
            List<HashMap<String, String>> ls = mDb.query(sql);
            if (ls != null && !ls.isEmpty()) {
                ret = ls.get(0).get("last_insert_rowid()");
            }
            finish();
            return ret;
        }

        /**
         * Sends every row in one multi-row INSERT statement. Returns raw()'s result rather than a
         * row id, and ERROR_DB_NOT_READY for null or empty data.
         */
        public String insertIgnore(List<HashMap<String, String>> data, String column, List<String> valueGroup) {
            String ret;
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ");
            sql.append(mTable);
            StringBuilder s_col = new StringBuilder();
            StringBuilder s_val = new StringBuilder();
            // Column names come from the first row only. Later rows supply just their values, in
            // each map's own iteration order, so every row must hold the same keys, and values are
            // matched by position, not by name.
            Map<String, String> first_item = data.get(0);
            for (Map.Entry<String, String> entry : first_item.entrySet()) {
                if (s_col.length() > 0) {
                    s_col.append(",");
                }
                s_col.append(entry.getKey());
                if (s_val.length() > 0) {
                    s_val.append(",");
                }
                String value = entry.getValue();
                if (value == null) {
                    value = "NULL";
                } else {
                    value = value.replace("'", "''");
                    value = DbStringUtil.concatenate("'", value, "'");
                }
                s_val.append(value);
            }
            sql.append(" (").append(s_col);
            sql.append(") VALUES (").append(s_val).append(")");
            // Starts at 1 because row 0's values were written above together with the column list.
            for (int i = 1; i < data.size(); i++) {
                s_val = new StringBuilder();
                HashMap<String, String> item = data.get(i);
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    if (s_val.length() > 0) {
                        s_val.append(",");
                    }
                    String value = entry.getValue();
                    if (value == null) {
                        value = "NULL";
                    } else {
                        value = value.replace("'", "''");
                        value = DbStringUtil.concatenate("'", value, "'");
                    }
                    s_val.append(value);
                }
                sql.append(",(").append(s_val).append(")");
            }
            String input = sql.append(getInsertConflictString(column, valueGroup)).append(";").toString();
            ret = mDb.raw(input);
            finish();
            return ret;
        }

        /**
         * Only one join is kept, and a later call replaces it. The parts are written unquoted, so
         * leftJoin("b","a.id","=","b.aid") gives " LEFT JOIN b ON a.id = b.aid".
         */
        public Query leftJoin(String table, String column_a, String operator, String column_b) {
            mLeftJoin = " LEFT JOIN " + table + " ON " + column_a + " " + operator + " " + column_b;
            return this;
        }

        /**
         * 0 or less means no LIMIT is written.
         */
        public Query limit(int count) {
            mLimit = count;
            return this;
        }

        public int max(String key) {
            return max(key, 0);
        }

        /**
         * The long result is narrowed with a cast, so a value outside the int range wraps around.
         */
        public int max(String key, int default_value) {
            return (int)maxLong(key, default_value);
        }

        public List<HashMap<String, String>> maxList(String key) {
            List<String> columns = new ArrayList<>();
            String s = "MAX(";
            if (mDistinct) {
                s += "DISTINCT ";
            }
            mDistinct = false;
            columns.add(s + key + ") AS " + key + "_max");
            return query(columns);
        }

        /**
         * Follows the same steps as count(), using the alias key_max and Long parsing. When there
         * is no row, or MAX is NULL or not an integer (e.g. 2.5 from a REAL column), default_value
         * comes back.
         */
        public long maxLong(String key, long default_value) {
            long ret = default_value;
            List<HashMap<String, String>> r = maxList(key);
            if (r != null && !r.isEmpty()) {
                HashMap<String, String> item = r.get(0);
                if (item == null) {
                    return default_value;
                }
                try {
                    String cnt = item.get(key + "_max");
                    if (cnt == null) {
                        return ret;
                    }
                    ret = Long.parseLong(cnt);
                    log("max " + ret);
                } catch (Exception e) {
                    // not a number: fall back to the default
                }
            }
            return ret;
        }

        public int min(String key) {
            return min(key, 0);
        }

        /**
         * Narrowed to int by a cast, like max().
         */
        public int min(String key, int default_value) {
            return (int)minLong(key, default_value);
        }

        public List<HashMap<String, String>> minList(String key) {
            List<String> columns = new ArrayList<>();
            String s = "MIN(";
            if (mDistinct) {
                s += "DISTINCT ";
            }
            mDistinct = false;
            columns.add(s + key + ") AS " + key + "_min");
            return query(columns);
        }

        /**
         * Mirrors maxLong() with the alias key_min and falls back to default_value in the same
         * cases.
         */
        public long minLong(String key, long default_value) {
            long ret = default_value;
            List<HashMap<String, String>> r = minList(key);
            if (r != null && !r.isEmpty()) {
                HashMap<String, String> item = r.get(0);
                if (item == null) {
                    return default_value;
                }
                try {
                    String cnt = item.get(key + "_min");
                    if (cnt == null) {
                        return ret;
                    }
                    ret = Long.parseLong(cnt);
                    log("min " + ret);
                } catch (Exception e) {
                    // not a number: fall back to the default
                }
            }
            return ret;
        }

        /**
         * Used only by reads; a positive offset without a limit is written after LIMIT -1.
         */
        public Query offset(int count) {
            mOffset = count;
            return this;
        }

        /**
         * Starts a new group, so this condition is OR-joined with the one before it, and later
         * where() calls are ANDed onto it.
         */
        public Query orWhere(String column, String op, String val) {
            List<WhereClause> input = new ArrayList<WhereClause>();
            input.add(new WhereClause(column, op, val));
            return orWhere(input);
        }

        /**
         * The whole list becomes one group: its items are ANDed together and bracketed when there
         * are several.
         */
        public Query orWhere(List<WhereClause> input) {
            mWhereList.add(input);
            return this;
        }

        /**
         * Replaces any earlier sort and wraps the column in backquotes, so it must be a plain
         * column name. Only the exact lowercase "desc" sorts descending; "DESC" or any other text
         * gives ASC. An empty column clears the sort.
         */
        public Query orderBy(String column, String direction) {
            mSort = "";
            if (!column.isEmpty()) {
                mSort = DbStringUtil.concatenate(" ORDER BY `", column, "` ");
                if (direction.equals("desc")) {
                    mSort = TextConcat.appendPair(new StringBuilder(), mSort, "DESC");
                } else {
                    mSort = TextConcat.appendPair(new StringBuilder(), mSort, "ASC");
                }
            }
            return this;
        }

        /**
         * A null list leaves the sort as it is; any other list replaces it, and items with an
         * empty column are skipped. For example, [("date","desc"),("id")] gives " ORDER BY `date`
         * DESC,`id` ASC".
         */
        public Query orderBy(List<OrderClause> input) {
            if (input == null) {
                return this;
            }
            String s_order = " ORDER BY ";
            StringBuilder s = new StringBuilder();
            for (OrderClause item : input) {
                if (!item.column.isEmpty()) {
                    if (s.length() > 0) {
                        s.append(",");
                    }
                    s.append("`").append(item.column).append("` ");
                    if (item.direction.equals("desc")) {
                        s.append("DESC");
                    } else {
                        s.append("ASC");
                    }
                }
            }
            s_order += s.toString();
            mSort = s_order;
            return this;
        }

        /**
         * Closes the bracket opened by parenthesisOpen. The empty group pushed after ")" makes the
         * next where() start a new condition joined by AND after the bracket, while orWhere()
         * leaves that group empty, which getConditionClause turns into OR.
         */
        public Query parenthesisClose() {
            List<WhereClause> input = new ArrayList<WhereClause>();
            input.add(new WhereClause(")", null, null));
            mWhereList.add(input);
            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        public Query parenthesisOpen() {
            return parenthesisOpen("AND");
        }

        /**
         * op joins the bracket to what came before, so "OR" gives a OR (b AND c). The empty group
         * pushed after "(" makes the first where() inside start its own group instead of joining
         * the last group before the bracket.
         */
        public Query parenthesisOpen(String op) {
            List<WhereClause> input = new ArrayList<WhereClause>();
            input.add(new WhereClause("(", op, null));
            mWhereList.add(input);
            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        /**
         * Returns every field to its constructed state, so the Query can build an unrelated
         * statement on the same table.
         */
        public void reset() {
            mLeftJoin = "";
            mWhereList.clear();
            mOffset = 0;
            mLimit = 0;
            mSort = "";
            mDistinct = false;
            mGroupBy  = "";
        }

        /**
         * Narrowed to int by a cast, so a large total wraps around.
         */
        public int sum(String key) {
            return (int)sumLong(key);
        }

        public List<HashMap<String, String>> sumList(String key) {
            List<String> columns = new ArrayList<>();
            String s = "SUM(";
            if (mDistinct) {
                s += "DISTINCT ";
            }
            mDistinct = false;
            columns.add(s + key + ") AS " + key + "_sum");
            return query(columns);
        }

        /**
         * SQLite's SUM over no rows is NULL, and a REAL total does not parse as a long; both cases
         * return 0.
         */
        public long sumLong(String key) {
            long ret = 0;
            List<HashMap<String, String>> r = sumList(key);
            if (r != null && !r.isEmpty()) {
                HashMap<String, String> item = r.get(0);
                if (item == null) {
                    return 0;
                }
                try {
                    String cnt = item.get(key + "_sum");
                    if (cnt == null) {
                        return ret;
                    }
                    ret = Long.parseLong(cnt);
                    log("sum " + ret);
                } catch (Exception e) {
                    // not a number: fall back to the default
                }
            }
            return ret;
        }

        /**
         * Sets each key to its quoted value, or to NULL for a null value, on the rows matched by
         * the conditions; with no condition, every row in the table is updated. Returns raw()'s
         * result, or ERROR_DB_NOT_READY for a missing db, table or data.
         */
        public String update(HashMap<String, String> data) {
            String ret;
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = TextConcat.appendPair(new StringBuilder("UPDATE "), mTable, " SET ");
            StringBuilder s_col = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (s_col.length() > 0) {
                    s_col.append(",");
                }
                s_col.append(entry.getKey());
                s_col.append("=");
                String value = entry.getValue();
                if (value == null) {
                    value = "NULL";
                } else {
                    value = value.replace("'", "''");
                    value = DbStringUtil.concatenate("'", value, "'");
                }
                s_col.append(value);
            }
            sql = TextConcat.appendPair(new StringBuilder().append(sql).append(s_col),
                    getConditionClause(true), ";");
            ret = mDb.raw(sql);
            finish();
            return ret;
        }

        /**
         * Reads one column of the first matching row, or returns null when no row matches. Because
         * it goes through first(), mLimit is left at 1.
         */
        public String value(String key) {
            List<String> columns = new ArrayList<>();
            columns.add(key);
            HashMap<String, String> r = first(columns);
            if (r != null) {
                return r.get(key);
            }
            return null;
        }

        /**
         * The empty op makes the column text a bare condition, written exactly as given, such as
         * "deleted_at IS NULL".
         */
        public Query where(String input_column) {
            List<WhereClause> input = new ArrayList<>();
            input.add(new WhereClause(input_column, "", ""));
            return where(input);
        }

        public Query where(String column, String op, String val) {
            List<WhereClause> input = new ArrayList<WhereClause>();
            input.add(new WhereClause(column, op, val));
            return where(input);
        }

        /**
         * Appends to the last group, creating the first group when the list is empty, so
         * consecutive where() calls are ANDed together.
         */
        public Query where(List<WhereClause> input) {
            if (mWhereList.isEmpty()) {
                mWhereList.add(new ArrayList<WhereClause>());
            }
            int i = mWhereList.size() - 1;
            List<WhereClause> ls = mWhereList.get(i);
            ls.addAll(input);
            return this;
        }

        /**
         * A null or empty column or value adds no condition at all, so the read is not narrowed,
         * rather than comparing with NULL.
         */
        public Query whereEqual(String column, String value) {
            if (column == null || column.isEmpty() || value == null || value.isEmpty()) {
                return this;
            }
            return where(column, "=", value);
        }

        /**
         * Each item is quoted as where() quotes a value, e.g. ["1","2"] gives "column IN ('1','2')",
         * written as one bare condition so the list itself is not quoted.
         */
        public Query whereIn(String column, List<String> array) {
            // A null or empty list adds no condition, so the read is not narrowed by this column.
            if (array == null || array.isEmpty()) {
                return this;
            }
            StringBuilder s = new StringBuilder();
            String divider = ",";
            for (String item : array) {
                if (s.length() > 0) {
                    s.append(divider);
                }
                s.append("'").append(item.replace("'", "''")).append("'");
            }
            String e = "(" + s.toString() + ")";
            List<WhereClause> input = new ArrayList<WhereClause>();
            input.add(new WhereClause(column + " IN " + e, "", ""));
            return where(input);
        }

        /**
         * Like whereEqual(), a null or empty column or value adds nothing; otherwise it adds a
         * "!=" comparison.
         */
        public Query whereNotEqual(String column, String value) {
            if (column == null || column.isEmpty() || value == null || value.isEmpty()) {
                return this;
            }
            return where(column, "!=", value);
        }
    }

    /**
     * The engine names that engine() accepts, compared against the lower-cased input.
     */
    private final String[] SUPPORTED_DB = {"sqlite"};
    private final int mVersion;
    private final String mDbName;
    private final SOnDbEventHandler mOnDbEventHandler;
    private final Context mContext;
    /**
     * Defaults to sqlite, but mSDbSQLiteHelper is set only by engine(). An unsupported engine
     * therefore leaves every call returning null or ERROR_DB_NOT_READY, or doing nothing.
     */
    private String mDbType = "sqlite";
    private SDbSQLiteHelper mSDbSQLiteHelper;

    /**
     * Returned by raw() and by the Query writers when nothing can run, so callers can compare
     * results against it.
     */
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";
    private static final String TAG = "SDbQuery";
    private static final boolean DEBUG = false;

    public SDbQuery(Context context, String db_name, int version, SOnDbEventHandler event_handler) {
       this(context, db_name, version, event_handler, "sqlite");
    }

    /**
     * The fields are assigned before engine() because the helper built there receives the context,
     * name, version and handler.
     */
    public SDbQuery(Context context, String db_name, int version, SOnDbEventHandler event_handler, String db_engine) {
        mContext = context;
        mDbName = db_name;
        mVersion = version;
        mOnDbEventHandler = event_handler;
        engine(db_engine);
    }

    /**
     * Used by Query reads and by the row-id lookup in insertIgnore; returns null when there is no
     * helper.
     */
    private List<HashMap<String, String>> query(String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.query(sql);
            }
        }
        return null;
    }

    public void addTableColumn(String table, String column) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.addTableColumn(table, column);
            }
        }
    }

    public void alterTableColumn(String table, String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.alterTableColumn(table, sql);
            }
        }
    }

    public void createIndex(String key, String table, String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.createIndex(key, table, sql);
            }
        }
    }

    public void createTable(String table, String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.createTable(table, sql);
            }
        }
    }

    public void dropTable(String table) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.dropTable(table);
            }
        }
    }

    public void dropTableColumn(String table, String column) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.dropTableColumn(table, column);
            }
        }
    }

    /**
     * Matching ignores case. Each successful call builds a new helper in place of the old one; an
     * unknown name only logs a warning and keeps the current type and helper.
     */
    public void engine(String input) {
        for (String item : SUPPORTED_DB) {
            if (input.toLowerCase().equals(item)) {
                mDbType = item;
                mSDbSQLiteHelper = new SDbSQLiteHelper(mContext, this, mDbName, mVersion, mOnDbEventHandler);
                return;
            }
        }
        Log.w(TAG, "DO NOT SUPPORT DB " + input);
    }

    public void initialData(String table, String columns, String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.initialData(table, columns, sql);
            }
        }
    }

    /**
     * Returns the helper's exec() result; insertIgnore treats an empty string as success.
     */
    public String raw(String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.exec(sql);
            }
        }
        return ERROR_DB_NOT_READY;
    }

    public void renameTable(String sourceTableName, String targetTableName) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTable(sourceTableName, targetTableName);
            }
        }
    }

    public void renameTableColumn(String sourceTableName, String columns) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTableColumn(sourceTableName, columns);
            }
        }
    }

    public void renameTableColumn(String table, String old_column, String new_column) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTableColumn(table, old_column, new_column);
            }
        }
    }

    /**
     * Returns a new Query on each call, so the state of one chain does not carry into another.
     */
    public Query table(String table) {
        return new Query(this, table);
    }

    private static void log(String msg) {
    }

    /**
     * direction defaults to "ASC", and orderBy() sorts descending only for the exact text "desc".
     */
    public static class OrderClause {
        String column;
        String direction;

        public OrderClause(String input_column) {
            column = input_column;
            direction = "ASC";
        }
        public OrderClause(String input_column, String input_direction) {
            column = input_column;
            direction = input_direction;
        }
    }

    /**
     * A null column makes getConditionClause write op as raw text, and "(" or ")" columns act as
     * bracket markers. The two-argument constructor compares with "=".
     */
    public static class WhereClause {
        String column;
        String op;
        String val;

        public WhereClause(String input_column, String input_val) {
            column = input_column;
            op = "=";
            val = input_val;
        }

        public WhereClause(String input_column, String input_op, String input_val) {
            column = input_column;
            op = input_op;
            val = input_val;
        }
    }
}
