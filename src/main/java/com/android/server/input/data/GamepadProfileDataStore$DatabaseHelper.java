/*
 * Opens the SQLite database behind the gamepad profile store, either at a given file or in memory,
 * and creates its three tables at schema version 1. Saved profiles live in global_profiles under
 * generated ids, default_profiles holds one payload per device descriptor, and applied_profiles
 * points a descriptor at a global profile. Foreign keys are switched on for each connection, so
 * removing a global profile also removes the descriptors applied to it.
 */
package com.android.server.input.data;

import static com.android.server.input.data.GamepadProfileDataStore.COLUMN_ID;
import static com.android.server.input.data.GamepadProfileDataStore.COLUMN_NAME;
import static com.android.server.input.data.GamepadProfileDataStore.COLUMN_PAYLOAD;
import static com.android.server.input.data.GamepadProfileDataStore.TABLE_DEFAULT_PROFILES;
import static com.android.server.input.data.GamepadProfileDataStore.TABLE_GLOBAL_PROFILES;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Objects;

/**
 * Helper class to manage database open, creation, and upgrades.
 */
final class GamepadProfileDataStore$DatabaseHelper extends SQLiteOpenHelper {

    private GamepadProfileDataStore$DatabaseHelper(@Nullable Context context, @Nullable String dbName) {
        super(context, dbName, null, 1);
    }

    static GamepadProfileDataStore$DatabaseHelper forFile(@NonNull File dbFile) {
        Objects.requireNonNull(dbFile, "dbFile must not be null");
        // SQLiteOpenHelper resolves a named database through getDatabasePath, so this wrapper
        // returns dbFile itself after creating any missing parent directories.
        final Context context = new ContextWrapper(null) {
            @Override
            public File getDatabasePath(String name) {
                final File parent = dbFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                return dbFile;
            }
        };
        return new GamepadProfileDataStore$DatabaseHelper(context, dbFile.getAbsolutePath());
    }

    static GamepadProfileDataStore$DatabaseHelper inMemory() {
        // A null name makes SQLiteOpenHelper open a private in-memory database that is discarded
        // on close.
        return new GamepadProfileDataStore$DatabaseHelper(null, null);
    }

    @Override
    public void onConfigure(@NonNull SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off per connection by default, and without it the
        // ON DELETE CASCADE in applied_profiles would not run.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GLOBAL_PROFILES + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME + " TEXT NOT NULL, " +
                COLUMN_PAYLOAD + " TEXT NOT NULL" +
                ")");

        db.execSQL("CREATE TABLE " + TABLE_DEFAULT_PROFILES + " (" +
                "descriptor TEXT PRIMARY KEY NOT NULL, " +
                COLUMN_PAYLOAD + " TEXT NOT NULL" +
                ") WITHOUT ROWID");

        // Descriptor is the primary key, so each device has at most one applied profile.
        db.execSQL("CREATE TABLE applied_profiles (" +
                "descriptor TEXT PRIMARY KEY NOT NULL, " +
                "profile_id INTEGER NOT NULL " +
                "REFERENCES " + TABLE_GLOBAL_PROFILES + "(" + COLUMN_ID + ") " +
                "ON DELETE CASCADE" +
                ") WITHOUT ROWID");
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
