/*
 * Keeps a per-account SQLite log of grid operations. Local edits become new operations that take
 * the next sequence number and are stored as pending. Operations received from elsewhere are
 * stored as already synced. Acknowledgements clear the pending flag on rows that were sent. read
 * returns the log in seq,id order, either in full or as the first 20 pending rows, and pending
 * reports whether anything is still unsent. Every method that touches the database is synchronized
 * on the instance, so writeDaily can call read and write while it holds its own open transaction.
 */
package com.seltabex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeGridStore extends SQLiteOpenHelper {
    NativeGridStore(Context context) {
        // Write-ahead logging lets reads run alongside an open write transaction.
        super(context, "dividend-grid.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The (account,id) primary key makes a second insert of the same operation id a no-op
        // under the CONFLICT_IGNORE used by insert.
        db.execSQL("CREATE TABLE grid_ops(account TEXT NOT NULL,id TEXT NOT NULL,seq INTEGER NOT NULL,payload TEXT NOT NULL,pending INTEGER NOT NULL,PRIMARY KEY(account,id))");
        // Serves both the highest-seq lookup in write and the ordered scan in read.
        db.execSQL("CREATE INDEX grid_order ON grid_ops(account,seq)");
        db.execSQL("CREATE INDEX grid_pending ON grid_ops(account,pending)");
    }

    /**
     * There is only schema version 1, so any version change fails the open instead of migrating.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int old, int now) { throw new IllegalStateException("不支持的网格数据库版本"); }

    /**
     * The next sequence number is the account's highest seq plus one, read and used inside the
     * same transaction. For example, a highest seq of 41 gives 42, and an empty log gives 1.
     * Deletions skip validation and carry no data.
     */
    synchronized JSONObject write(String owner, String kind, String entity, JSONArray parents, JSONObject data, boolean deleted) throws Exception {
        if (!deleted) GridModel.validate(kind, data);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long seq;
            try (Cursor cursor = db.rawQuery("SELECT seq FROM grid_ops WHERE account=? ORDER BY seq DESC LIMIT 1", new String[]{owner})) { seq = cursor.moveToFirst() ? cursor.getLong(0) : 0; }
            // Once a log reaches this cap, every further write for that account is rejected.
            if (seq >= 1_000_000_000_000L) throw new IllegalStateException("操作序号超出范围");
            JSONObject operation = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("entity", entity).put("kind", kind).put("seq", seq + 1)
                    .put("parents", parents).put("deleted", deleted).put("at", Instant.now().toString());
            if (!deleted) operation.put("data", data);
            // The limit counts UTF-8 bytes plus 7, so a serialized operation of 1018 bytes already
            // exceeds 1024.
            int bytes = operation.toString().getBytes(StandardCharsets.UTF_8).length + 7;
            if (parents.length() > 12 || bytes > 1024) throw new IllegalArgumentException("记录内容过长，请缩短名称或先核对多端版本");
            // Stored with pending=1 so that read(owner, true) returns it until acknowledge clears
            // the flag.
            insert(db, owner, operation, 1);
            db.setTransactionSuccessful();
            return operation;
        } finally { db.endTransaction(); }
    }

    /**
     * Optimistic check: the day's revision hash from the full log must equal the hash the caller
     * saw, otherwise nothing is written. Each change goes through write, which runs as a nested
     * transaction. If any step throws, setTransactionSuccessful is never reached and every change
     * rolls back together.
     */
    synchronized void writeDaily(String owner, String target, String date, String expectedHash, int count, String version, long unitCents) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // read is synchronized on the same instance, so this reentrant call sees the log as of
            // this transaction.
            GridModel model = new GridModel(read(owner, false));
            if (!model.dayRevision(target, date).equals(expectedHash)) throw new IllegalStateException("当天记录已更新，请重新打开后修改");
            JSONArray changes = model.dailyChange(target, date, count, version, unitCents, expectedHash).getJSONArray("changes");
            for (int index = 0; index < changes.length(); index++) {
                JSONObject change = changes.getJSONObject(index);
                // optJSONObject yields null for changes without data. write only validates data
                // when the change is not a deletion.
                write(owner, "sale", change.getString("entity"), change.getJSONArray("parents"), change.optJSONObject("data"), change.getBoolean("deleted"));
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private void insert(SQLiteDatabase db, String owner, JSONObject operation, int pending) throws JSONException {
        ContentValues row = new ContentValues();
        row.put("account", owner); row.put("id", operation.getString("id")); row.put("seq", operation.getLong("seq"));
        row.put("payload", operation.toString()); row.put("pending", pending);
        // On a duplicate (account,id) the existing row stays as it was, including its pending
        // flag.
        db.insertWithOnConflict("grid_ops", null, row, SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized void receive(String owner, JSONArray operations) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Received operations are marked as not pending, so they are never queued for upload.
            for (int index = 0; index < operations.length(); index++) insert(db, owner, operations.getJSONObject(index), 0);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized void acknowledge(String owner, JSONArray ids) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues row = new ContentValues(); row.put("pending", 0);
            // An id with no matching row updates nothing and raises no error.
            for (int index = 0; index < ids.length(); index++) db.update("grid_ops", row, "account=? AND id=?", new String[]{owner, ids.getString(index)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized JSONArray read(String owner, boolean pendingOnly) throws JSONException {
        JSONArray operations = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT payload FROM grid_ops WHERE account=?" + (pendingOnly ? " AND pending=1" : "") + " ORDER BY seq,id" + (pendingOnly ? " LIMIT 20" : ""),
                new String[]{owner})) {
            while (cursor.moveToNext()) operations.put(new JSONObject(cursor.getString(0)));
        }
        return operations;
    }

    synchronized boolean pending(String owner) {
        // True as soon as one unacknowledged row exists for the account.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM grid_ops WHERE account=? AND pending=1 LIMIT 1", new String[]{owner})) { return cursor.moveToFirst(); }
    }
}
