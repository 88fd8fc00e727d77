package com.melveto.mylibrary.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Raw SQL access for DAO tests: checks what a DAO stored, and lays down old schema versions. */
public final class DbTestSupport {
    private DbTestSupport() {}

    /** First column of the first row of {@code sql}, run on the helper's own database. */
    public static long scalar(SQLiteOpenHelper helper, String sql) {
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            return db.compileStatement(sql).simpleQueryForLong();
        } finally {
            db.close();
        }
    }

    /** Creates database {@code name} at {@code version} with the given statements, as an old install left it. */
    public static void createOldDatabase(String name, int version, String... statements) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            for (String sql : statements) {
                db.execSQL(sql);
            }
            db.setVersion(version);
        } finally {
            db.close();
        }
    }
}
