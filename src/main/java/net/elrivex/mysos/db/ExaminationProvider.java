/*
 * Serves the two examination tables through a ContentProvider. A URI whose last segment is a table
 * name goes to insert, query, update or delete on that table. Six extra URIs ending in
 * /transaction, /commit or /rollback are sent through insert to begin, commit or end a
 * transaction; their ContentValues are ignored. Every operation shares one cached connection in
 * mDatabase. A batch therefore has to insert to a transaction URI, then insert its rows, then
 * insert to the commit or rollback URI.
 */
package net.elrivex.mysos.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ExaminationProvider extends ContentProvider {
    public static final String AUTHORITY = "net.elrivex.mysos.forme.db.ExaminationProvider";
    private static final String URI_BASE = "content://" + AUTHORITY;

    /**
     * Codes 1–3 are the list table's begin, commit and rollback, and 4–6 are the data table's. Any
     * other URI returns NO_MATCH and takes insert's default branch.
     */
    private static final UriMatcher uriMatcher;

    // 検診データベースのテーブルURI
    private static final String URI_EXAMINATION_LIST_DATA =
            URI_BASE + "/" + ExaminationOpenHelper.EXAMINATION_LIST_DATA_TABLE;
    public static final Uri EXAMINATION_LIST_DATA_TOKEN_URI = Uri
            .parse(URI_EXAMINATION_LIST_DATA);

    private static final String URI_EXAMINATION_DATA =
            URI_BASE + "/" + ExaminationOpenHelper.EXAMINATION_DATA_TABLE;
    public static final Uri EXAMINATION_DATA_TOKEN_URI = Uri
            .parse(URI_EXAMINATION_DATA);

    public static final Uri URI_EXAMINATION_LIST_TRANSACTION_START = Uri
            .parse(URI_EXAMINATION_LIST_DATA + "/transaction");

    public static final Uri URI_EXAMINATION_TRANSACTION_START = Uri
            .parse(URI_EXAMINATION_DATA + "/transaction");

    public static final Uri URI_EXAMINATION_LIST_TRANSACTION_COMMIT = Uri
            .parse(URI_EXAMINATION_LIST_DATA + "/commit");

    public static final Uri URI_EXAMINATION_TRANSACTION_COMMIT = Uri
            .parse(URI_EXAMINATION_DATA + "/commit");

    public static final Uri URI_EXAMINATION_LIST_TRANSACTION_ROLLBACK = Uri
            .parse(URI_EXAMINATION_LIST_DATA + "/rollback");

    public static final Uri URI_EXAMINATION_TRANSACTION_ROLLBACK = Uri
            .parse(URI_EXAMINATION_DATA + "/rollback");

    static {
        // Codes 1 and 4 both call beginTransaction on the same connection, so the table named in
        // the URI does not limit which writes the transaction covers.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 検診リスト用のトランザクション
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_LIST_DATA_TABLE
                        + "/transaction", 1);
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_LIST_DATA_TABLE + "/commit",
                2);
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_LIST_DATA_TABLE
                        + "/rollback", 3);
        // 検診データ用のトランザクション
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_DATA_TABLE + "/transaction", 4);
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_DATA_TABLE + "/commit", 5);
        uriMatcher.addURI(AUTHORITY,
                ExaminationOpenHelper.EXAMINATION_DATA_TABLE
                        + "/rollback", 6);
    }

    private ExaminationOpenHelper mOpenHelper;

    /**
     * The transaction state lives on this connection. SQLiteDatabase binds a transaction to the
     * thread that began it, so begin, row inserts and commit must all arrive on that thread.
     */
    private SQLiteDatabase mDatabase = null;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Opening a writable database here runs onCreate or onUpgrade as soon as the provider
        // starts, not on the first request.
        mOpenHelper = new ExaminationOpenHelper(context);

        /*
         * 作成したデータベースへ接続する
         */
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return false;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        mDatabase = this.getWritableDatabase();

        // getTableName throws IllegalArgumentException for the transaction URIs and for any URI
        // ending in a row id.
        String table_name = getTableName(uri);

        return mDatabase.delete(table_name, where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table_name;
        long id;
        Uri result;

        mDatabase = this.getWritableDatabase();
        result = null;

        int sync = uriMatcher.match(uri);
        switch (sync) {
            case 1:
                mDatabase.beginTransaction();
                break;
            // setTransactionSuccessful throws IllegalStateException if no transaction is open, so
            // a commit URI without a matching begin fails.
            case 2:
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                break;
            // Ending without marking the transaction successful rolls back every write since
            // begin.
            case 3:
                mDatabase.endTransaction();
                break;
            case 4:
                mDatabase.beginTransaction();
                break;
            case 5:
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                break;
            case 6:
                mDatabase.endTransaction();
                break;
            default:
                // For example, an insert to .../examinationdatatable that gets id 5 returns
                // .../examinationdatatable/5. SQLite returns -1 on failure, and the method then
                // returns null.
                table_name = getTableName(uri);
                id = mDatabase.insert(table_name, null, initialValues);
                if (id > -1)
                    result = Uri.parse(uri + "/" + id);
                break;
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        mDatabase = this.getWritableDatabase();
        String table_name = getTableName(uri);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table_name);
        // In strict mode, SQLiteQueryBuilder checks the selection before it runs the query. The
        // returned cursor belongs to the caller, who must close it.
        qb.setStrict(true);

        Cursor cur = qb.query(mDatabase, projection, selection, selectionArgs,
                null, null, sortOrder);

        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String table_name = getTableName(uri);
        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(table_name, values, selection, selectionArgs);

        return count;
    }

    private static String getTableName(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!ExaminationOpenHelper.EXAMINATION_LIST_DATA_TABLE.equals(table)
                && !ExaminationOpenHelper.EXAMINATION_DATA_TABLE.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /**
     * Reopens when no connection is cached or the cached one is read-only. Otherwise it returns
     * the same object, which keeps any open transaction.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mDatabase == null || mDatabase.isReadOnly())
            mDatabase = mOpenHelper.getWritableDatabase();
        return mDatabase;
    }
}
