/*
 * Reads gamepad profile payloads from the database built by DatabaseHelper and gives, per device
 * descriptor, the payload that applies to it. The table and column constants here are shared with
 * DatabaseHelper's schema. Lookups run in one read-only transaction, and each stored JSON string
 * is decoded through JsonGamepadProfilePayload, which substitutes empty configs for bad data.
 */
package com.android.server.input.data;

import android.annotation.NonNull;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteRawStatement;
import android.util.ArrayMap;

import com.android.internal.annotations.VisibleForTesting;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class for data persistence of GamepadProfile. This class is not
 * thread-safe and the caller is responsible for preserving the Ordering and
 * Consistency guarantees of the underlying data store.
 */
public final class GamepadProfileDataStore implements AutoCloseable {
    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_PAYLOAD = "payload";
    static final String TABLE_DEFAULT_PROFILES = "default_profiles";
    static final String TABLE_GLOBAL_PROFILES = "global_profiles";

    /**
     * Owns the database connection that close releases.
     */
    private GamepadProfileDataStore$DatabaseHelper mDatabaseHelper;

    public GamepadProfileDataStore(@NonNull File databaseFile) {
        this(GamepadProfileDataStore$DatabaseHelper.forFile(
                Objects.requireNonNull(databaseFile, "databaseFile must not be null")));
    }

    // The gamepad profiles feature is disabled, so no instance can be created.
    private GamepadProfileDataStore(GamepadProfileDataStore$DatabaseHelper databaseHelper) {
        throw new UnsupportedOperationException("Gamepad profiles feature is disabled.");
    }

    @VisibleForTesting
    public static GamepadProfileDataStore createInMemoryForTesting() {
        return new GamepadProfileDataStore(GamepadProfileDataStore$DatabaseHelper.inMemory());
    }

    public @NonNull Map<String, GamepadProfileDataStore$GamepadProfilePayload>
            getAppliedGamepadProfilePayloads() {
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Map<String, GamepadProfileDataStore$GamepadProfilePayload> payloads =
                new ArrayMap<>();
        // Both queries run in this one read-only transaction, and endTransaction in the finally
        // block ends it even if a query or decode throws.
        db.beginTransactionReadOnly();
        try {
            // Profiles applied to a device take precedence over its default profile.
            try (SQLiteRawStatement statement = db.createRawStatement(
                    "SELECT applied.descriptor, global.payload FROM applied_profiles applied"
                            + " INNER JOIN global_profiles global"
                            + " ON applied.profile_id = global.id")) {
                // The inner join leaves out applied rows whose profile_id has no global row.
                // Example: descriptor a, applied to profile 5 and also having a default, gets
                // profile 5's payload; descriptor b with only a default gets that default.
                while (statement.step()) {
                    // A malformed payload still yields an entry, with empty configs, rather than
                    // dropping the descriptor.
                    payloads.put(statement.getColumnText(0),
                            GamepadProfileDataStore$JsonGamepadProfilePayload.fromJsonString(
                                    statement.getColumnText(1)));
                }
            }
            try (SQLiteRawStatement statement = db.createRawStatement(
                    "SELECT descriptor, payload FROM default_profiles")) {
                while (statement.step()) {
                    final String descriptor = statement.getColumnText(0);
                    // A default row adds a descriptor only when the first query found no applied
                    // profile for it.
                    if (!payloads.containsKey(descriptor)) {
                        payloads.put(descriptor,
                                GamepadProfileDataStore$JsonGamepadProfilePayload.fromJsonString(
                                        statement.getColumnText(1)));
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Callers get a read-only view and cannot change the returned map.
        return Collections.unmodifiableMap(payloads);
    }

    /**
     * Lets tests insert rows directly through the helper's writable connection.
     */
    SQLiteDatabase getWritableDatabaseForTesting() {
        return mDatabaseHelper.getWritableDatabase();
    }

    @Override
    public void close() {
        mDatabaseHelper.close();
    }
}
