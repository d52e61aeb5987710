/*
 * Content provider over one SQLite database that holds categories, images per category, a
 * latest-images list, searchable image descriptions and per-image vote counts. A UriMatcher maps
 * paths under one authority to route codes. query, insert, update and delete switch on those codes
 * to pick a table, and id paths add an _id, imgid or catid condition taken from a path segment.
 * Image queries left-join Votes so each row carries a vote count, the edited route lists files
 * instead of database rows, and applyBatch wraps a batch in one transaction.
 */
package com.evlazo.materialwallpaper.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmoticonosProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mundoapp.emoticonos.EmoticonosProvider";
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY);
    public static final Uri favUri = Uri.withAppendedPath(contentUri, "/fav");
    public static final Uri catUri = Uri.withAppendedPath(contentUri, "/cat");
    public static final Uri imgUri = Uri.withAppendedPath(contentUri, "/img");
    public static final Uri imgCatUri = Uri.withAppendedPath(contentUri, "/img/cat");
    public static final Uri latestUri = Uri.withAppendedPath(contentUri, "/latest");
    public static final Uri searchUri = Uri.withAppendedPath(contentUri, "/search");
    public static final Uri votesUri = Uri.withAppendedPath(contentUri, "/votes");
    public static final Uri editedUri = Uri.withAppendedPath(contentUri, "/edited");

    /**
     * Route codes returned by uriMatcher; the code below only compares them in switch statements.
     */
    private static final int url_cat = 0x10;
    private static final int url_cat_id = 0x11;
    private static final int url_img = 0x20;
    private static final int url_img_id = 0x21;
    private static final int url_img_cat_id = 0x22;
    private static final int url_latest = 0x30;
    private static final int url_edited = 0x71;
    private static final int url_fav = 0x40;
    private static final int url_search = 0x50;
    private static final int url_search_id = 0x51;
    private static final int url_vote = 0x60;
    private static final int url_vote_id = 0x61;

    /**
     * A path not registered below matches NO_MATCH. insert, update and delete then throw, while
     * query's default branch only breaks.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "cat", url_cat);
        // "#" matches a numeric segment only, so cat/12 gives url_cat_id while cat/abc matches no
        // route.
        uriMatcher.addURI(AUTHORITY, "cat/#", url_cat_id);
        uriMatcher.addURI(AUTHORITY, "img", url_img);
        uriMatcher.addURI(AUTHORITY, "img/#", url_img_id);
        // img/cat/7 gives url_img_cat_id with the category id in path segment 2. It cannot collide
        // with img/#, because that pattern needs a numeric second segment.
        uriMatcher.addURI(AUTHORITY, "img/cat/#", url_img_cat_id);
        uriMatcher.addURI(AUTHORITY, "latest", url_latest);
        uriMatcher.addURI(AUTHORITY, "fav", url_fav);
        uriMatcher.addURI(AUTHORITY, "search", url_search);
        uriMatcher.addURI(AUTHORITY, "search/#", url_search_id);
        uriMatcher.addURI(AUTHORITY, "votes", url_vote);
        uriMatcher.addURI(AUTHORITY, "votes/#", url_vote_id);
        uriMatcher.addURI(AUTHORITY, "edited", url_edited);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * The table and any id condition come only from the URI. The caller's selection and
     * selectionArgs are not passed to the database.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        String whereClause = null;
        String[] whereArgs = null;
        switch (uriMatcher.match(uri)) {
            // Falls through to url_cat to share the table name, so cat/5 updates the Category row
            // with _id 5.
            case url_cat_id:
                whereClause = BaseColumns._ID + "=?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
            case url_cat:
                table = "Category";
                break;
            // Falls through to url_img, so img/42 updates the CategoryList rows with imgid 42;
            // VoteTask sets fav this way.
            case url_img_id: {
                if (uriMatcher.match(uri) == url_img_id) {
                    whereClause = "imgid=?";
                    whereArgs = new String[]{uri.getPathSegments().get(1)};
                } else {
                    whereClause = "catid=?";
                    whereArgs = new String[]{uri.getPathSegments().get(2)};
                }
            }
            case url_img:
                table = "CategoryList";
                break;
            // These routes have no where clause, so they update every row of their table.
            case url_search:
                table = "Descriptions";
                break;
            case url_latest:
                table = "Latesttable";
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * Route conditions are added with appendWhere, and their values are collected in args in the
     * same order. SQLiteQueryBuilder puts the appendWhere text before the caller's selection, so
     * concatArgs puts args before selectionArgs to keep the placeholders aligned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final List<String> args = new ArrayList<String>();
        Uri notification = EmoticonosProvider.contentUri;
        String groupBy = null;
        // limit applies to every database route, while pattern, exclude and exclude_pattern are
        // read only by the image listings.
        String limit = uri.getQueryParameter("limit");
        String pattern = uri.getQueryParameter("pattern");
        String excludeCat = uri.getQueryParameter("exclude");
        String excludePattern = uri.getQueryParameter("exclude_pattern");
        boolean hasWhere = false;
        final int url_match = uriMatcher.match(uri);
        switch (url_match) {
            case url_latest:
                // The inner join keeps only latest entries whose image exists in CategoryList. The
                // caller's projection is replaced, and by default rows come newest imgid first, at
                // most 200 of them.
                qb.setTables("Latesttable INNER JOIN CategoryList ON Latesttable.imgid=CategoryList.imgid " +
                        "LEFT JOIN Votes ON CategoryList.imgid=Votes.imgid");
                projection = new String[]{"Latesttable._id", "CategoryList.imgid", "CategoryList.imgurl", "CategoryList.catid", "CategoryList.catname", "CategoryList.fav", "Votes.votes"};
                if (sortOrder == null) sortOrder = "Latesttable.imgid DESC";
                if (limit == null) limit = "200";
                break;
            case url_img_cat_id:
            // img/<id> filters on CategoryList.imgid and img/cat/<id> on catid. Both then fall
            // into the listing code to share its filters and table, and hasWhere tells the later
            // filters to prefix " AND ".
            case url_img_id: {
                if (url_match == url_img_id) {
                    qb.appendWhere("CategoryList.imgid=?");
                    args.add(uri.getPathSegments().get(1));
                } else {
                    qb.appendWhere("catid=?");
                    args.add(uri.getPathSegments().get(2));
                }
                hasWhere = true;
            }
            //no break
            case url_img:
            case url_fav:
                // fav=1 matches images whose flag was set through update, as VoteTask does.
                if (url_match == url_fav) {
                    qb.appendWhere("fav=1");
                    hasWhere = true;
                }
                // optional filters from the query parameters, only for image listings
                if (!TextUtils.isEmpty(excludeCat)) {
                    // Each filter adds " AND " only when a condition precedes it, and adds its
                    // value in placeholder order. For example, fav with exclude=3 gives "fav=1 AND
                    // catid!=?" with args [3].
                    if (hasWhere) {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("catid!=?");
                    args.add(excludeCat);
                    hasWhere = true;
                }
                // Both pattern values are used as LIKE patterns unchanged, so callers must supply
                // their own % wildcards.
                if (!TextUtils.isEmpty(excludePattern)) {
                    if (hasWhere) {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("imgurl NOT LIKE ?");
                    args.add(excludePattern);
                    hasWhere = true;
                }
                if (!TextUtils.isEmpty(pattern)) {
                    if (hasWhere) {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("imgurl LIKE ?");
                    args.add(pattern);
                }
                // The fixed projection qualifies every column, because CategoryList and Votes both
                // have _id and imgid columns; the caller's projection is ignored.
                qb.setTables("CategoryList LEFT JOIN Votes ON CategoryList.imgid=Votes.imgid");
                projection = new String[]{"CategoryList._id", "CategoryList.imgid", "CategoryList.imgurl", "CategoryList.catid", "CategoryList.catname", "CategoryList.fav", "Votes.votes"};
                if (sortOrder == null) sortOrder = "CategoryList.imgid DESC";
                break;
            // cat/<id> filters on _id and then falls into url_cat for the table; the caller's
            // projection is kept on both category routes.
            case url_cat_id:
                qb.appendWhere("_id=?");
                args.add(uri.getPathSegments().get(1));
            case url_cat:
                qb.setTables("Category");
                break;
            case url_search: {
                // q is split on commas or whitespace, with surrounding spaces absorbed, so "red,
                // cat dog" gives [red, cat, dog]. Each token becomes a "description like ?" with
                // the value token + "%", and the tokens are joined by OR, so a prefix match on any
                // token qualifies.
                final String query = uri.getQueryParameter("q");
                qb.setTables("Descriptions INNER JOIN CategoryList ON Descriptions.imgid=CategoryList.imgid " +
                        "LEFT JOIN Votes ON CategoryList.imgid=Votes.imgid");
                final String[] tokens = query.split("\\s*(,|\\s)\\s*");
                boolean first = true;
                for (final String token : tokens) {
                    if (!first) qb.appendWhere(" OR ");
                    qb.appendWhere("description like ?");
                    args.add(token + "%");
                    first = false;
                }
                projection = new String[]{"CategoryList._id", "CategoryList.imgid", "CategoryList.imgurl",
                        "CategoryList.catid", "CategoryList.catname", "CategoryList.fav", "Descriptions.description", "Votes.votes"};
                // Grouping by imgid and sorting by count(*) descending ranks images by how many
                // joined rows matched. An image matched by two description rows sorts before one
                // matched by a single row.
                groupBy = "CategoryList.imgid";
                // Search cursors watch searchUri; every other database route watches the root
                // contentUri.
                notification = searchUri;
                sortOrder = " count(*) desc";
                if (limit == null) limit = "200";
                break;
            }
            // Returns before touching the database. It lists the EditedEmoji directory on external
            // storage, and a missing directory or a plain file there gives an empty cursor.
            case url_edited: {
                File dir = new File(Environment.getExternalStorageDirectory() + "/EditedEmoji");
                String[] fileNames = dir.exists() && dir.isDirectory() ? dir.list() : null;
                return buildEditedImagesCursor(dir, fileNames);
            }
            default:
                break;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        qb.buildQuery(projection, selection, concatArgs(args, selectionArgs), groupBy, null, sortOrder, limit);
        // Route values come first in the argument array, matching the order of their conditions in
        // the WHERE text.
        final Cursor cur = qb.query(db, projection, selection, concatArgs(args, selectionArgs), groupBy, null, sortOrder, limit);
        if (cur != null) cur.setNotificationUri(getContext().getContentResolver(), notification);
        cur.getCount();
        return cur;
    }

    /**
     * Returns the route values followed by the caller's, or the caller's array unchanged (possibly
     * null) when there are no route values. For example, [7] and ["x"] give ["7", "x"].
     */
    private static String[] concatArgs(List<String> queryArgs, String[] args) {
        int size = queryArgs.size();
        if (size == 0) return args;
        String[] fullArgs = new String[size + (args != null ? args.length : 0)];
        for (int i = 0; i < size; ++i) fullArgs[i] = queryArgs.get(i);
        int offset = size;
        size = args != null ? args.length : 0;
        for (int i = 0; i < size; ++i) fullArgs[offset + i] = args[i];
        return fullArgs;
    }

    /**
     * Only the collection routes accept inserts, and the new row id is appended to the given URI.
     * SQLiteDatabase.insert returns -1 on error, and that value is appended as it is. A duplicate
     * catid or imgid is dropped by the table's ON CONFLICT IGNORE rule.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table;
        switch (uriMatcher.match(uri)) {
            case url_cat:
                table = "Category";
                break;
            case url_img:
                table = "CategoryList";
                break;
            case url_latest:
                table = "Latesttable";
                break;
            case url_search:
                table = "Descriptions";
                break;
            case url_vote:
                table = "Votes";
                break;
            default:
                throw new UnsupportedOperationException();
        }
        final long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * The caller's selection is ignored. The latest, cat and img routes delete every row of their
     * table, and id routes delete only matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        String whereClause = null;
        String[] whereArgs = null;
        switch (uriMatcher.match(uri)) {
            case url_latest:
                table = "Latesttable";
                break;
            case url_cat_id:
                whereClause = BaseColumns._ID + "=?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                table = "Category";
                break;
            case url_cat:
                table = "Category";
                break;
            // Both id forms fall through to url_img for the table name, so img/cat/3 deletes every
            // CategoryList row of category 3.
            case url_img_id:
            case url_img_cat_id: {
                if (uriMatcher.match(uri) == url_img_id) {
                    whereClause = "imgid=?";
                    whereArgs = new String[]{uri.getPathSegments().get(1)};
                } else {
                    whereClause = "catid=?";
                    whereArgs = new String[]{uri.getPathSegments().get(2)};
                }
            }
            case url_img:
                table = "CategoryList";
                break;
            case url_search_id:
                whereClause = "imgid=?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                table = "Descriptions";
                break;
            // Removes every Votes row for that image; this is the first operation of VoteTask's
            // batch.
            case url_vote_id:
                whereClause = "imgid=?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                table = "Votes";
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Opens emoticonos.db at schema version 3, creating the schema fresh or upgrading it step by
     * step from an older version.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            super(context, "emoticonos.db", null, 3);
        }

        @Override
        public final void onCreate(final SQLiteDatabase db) {
            // UNIQUE ... ON CONFLICT IGNORE keeps the existing row when a catid or imgid is
            // inserted again. Descriptions and Votes have no such rule, so an imgid can repeat
            // there.
            db.execSQL("CREATE TABLE Category(_id INTEGER PRIMARY KEY AUTOINCREMENT,catid INTEGER,catname TEXT,catimgurl TEXT,UNIQUE(catid) ON CONFLICT IGNORE)");
            db.execSQL("CREATE TABLE CategoryList(_id INTEGER PRIMARY KEY,imgid INTEGER,imgurl TEXT,catname TEXT,catid INTEGER,fav INTEGER NOT NULL DEFAULT 0,UNIQUE(imgid) ON CONFLICT IGNORE)");
            db.execSQL("CREATE TABLE Latesttable(_id INTEGER PRIMARY KEY,imgid INTEGER,UNIQUE(imgid) ON CONFLICT IGNORE)");
            // LOCALIZED is the Android collation that orders text by the current locale.
            db.execSQL("CREATE TABLE Descriptions(_id INTEGER PRIMARY KEY,imgid INTEGER,description TEXT COLLATE LOCALIZED)");
            db.execSQL("CREATE TABLE Votes(_id INTEGER PRIMARY KEY,imgid INTEGER,votes INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE INDEX CategoryList_catid ON CategoryList(catid);");
            db.execSQL("CREATE INDEX CategoryList_fav ON CategoryList(fav);");
            db.execSQL("CREATE INDEX Descriptions_imgid ON Descriptions(imgid);");
            db.execSQL("CREATE INDEX Descriptions_description ON Descriptions(description);");
            db.execSQL("CREATE INDEX Votes_imgid ON Votes(imgid);");
            db.execSQL("CREATE INDEX Votes_votes ON Votes(votes);");
        }

        @Override
        public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // The steps build on each other: a version 1 database gets the Votes table and then
            // has Category cleared, while a version 2 database only has Category cleared.
            if (oldVersion < 2) {
                db.execSQL("CREATE TABLE Votes(_id INTEGER PRIMARY KEY,imgid INTEGER,votes INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE INDEX Votes_imgid ON Votes(imgid);");
                db.execSQL("CREATE INDEX Votes_votes ON Votes(votes);");
            }
            if (oldVersion < 3) {
                db.execSQL("DELETE FROM Category");
            }
        }
    }

    /**
     * Runs the whole batch in one transaction and passes the results so far to each operation so
     * that back-references resolve. An exception skips setTransactionSuccessful, so endTransaction
     * rolls back every operation in the batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same columns as the image listings, so the same readers can show edited files.
     * Names are sorted and numbered from 0, every row gets the same catid, an empty catname, and
     * fav and votes of 0. For example, [b.png, a.png] gives a.png as row 0 and b.png as row 1.
     */
    private static Cursor buildEditedImagesCursor(File dir, String[] fileNames) {
        MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "imgid", "imgurl", "catid", "catname", "fav", "votes"});
        if (fileNames != null) {
            final int catid = 9999;
            Arrays.sort(fileNames);
            int id = 0;
            for (String name : fileNames) {
                String imgurl = "file://" + new File(dir, name).getAbsolutePath();
                // The plain id is read before id++ increments it, so _id and imgid get the same
                // number in each row.
                c.addRow(new Object[]{id, id++, imgurl, catid, "", 0, 0});
            }
        }
        return c;
    }
}
