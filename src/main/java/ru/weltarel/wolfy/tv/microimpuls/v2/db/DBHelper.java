/*
 * Keeps a single SQLiteOpenHelper for the process through getInstance, which holds only the
 * application context. Channel rows share one column set across two tables, channels and
 * programCategoryChannelList. Programme guide data is cached per channel and day: each fetch adds
 * a listOfPrograms row, whose id becomes the cacheId of its channelProgram rows, and reads take
 * only the newest entry. The inserting methods use insertOrThrow, and small lookups go through
 * longForQuery, which falls back to a given value when no row or a NULL comes back. Cursors
 * returned to callers are theirs to close.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

/**
 * The app's one database: the channel list and its categories, the categorized-TV lists, the
 * programme guide cache, favourites, search history and the server's pop-up messages.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "channels.db";
    /**
     * onUpgrade does nothing, so raising this number alone leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared by channels and programCategoryChannelList, so the same ContentValues fit either
     * table; is_hidden becomes 0 when a row leaves it out.
     */
    private static final String CHANNEL_COLUMNS = "(_id INTEGER PRIMARY KEY, channelId INTEGER, categoryId INTEGER, "
            + "channelName TEXT, icon TEXT, parentControl INTEGER, programName TEXT, programDescription TEXT, "
            + "program_category TEXT, programBeginTime INTEGER, programEndTime INTEGER, url TEXT, "
            + "is_favorited INTEGER, is_hidden INTEGER DEFAULT 0, has_record INTEGER, program_preview_url TEXT, meta TEXT)";

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads asking first get one instance; the application context is kept
     * so that no activity passed in is held.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The helper, or null while no one has created it with a context.
     */
    @Nullable
    public static DBHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("CREATE TABLE channels " + CHANNEL_COLUMNS);
        db.execSQL("CREATE TABLE programCategoryChannelList " + CHANNEL_COLUMNS);
        // id restarts at 1 after a clear: a spinner position is the id less one.
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, categoryId INTEGER, name TEXT, color TEXT, haveChannels INTEGER)");
        db.execSQL("CREATE TABLE programCategoryList (_id INTEGER PRIMARY KEY, categoryId INTEGER, name TEXT, haveChannels INTEGER)");
        // One row per programme fetch; its _id is the cacheId of the channelProgram rows written
        // for it.
        db.execSQL("CREATE TABLE listOfPrograms (_id INTEGER PRIMARY KEY, channelId INTEGER, date TEXT)");
        db.execSQL("CREATE TABLE channelProgram (_id INTEGER PRIMARY KEY, cacheId INTEGER, telecastId INTEGER, "
                + "programName TEXT, programShortName TEXT, programDescription TEXT, programCategory TEXT, "
                + "programRating INTEGER, programPreview TEXT, programBeginTime INTEGER, programEndTime INTEGER, "
                + "hasRecord INTEGER, programMeta TEXT, url TEXT, programPosition INTEGER)");
        // UNIQUE on channelId makes a second insert of the same channel throw from insertOrThrow;
        // addOrRemoveChannelFromFavorites deletes first, so it never inserts a duplicate.
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, channelId INTEGER UNIQUE)");
        db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY, searchKeyText TEXT)");
        db.execSQL("CREATE TABLE popMessages (_id INTEGER PRIMARY KEY, text TEXT, subject TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    private long longForQuery(String sql, long ifNone, String... args) {
        Cursor cursor = rawQuery(sql, args);
        try {
            // No row, or SQL NULL in the first column, gives ifNone; for example, MIN over no rows
            // returns one NULL row and so ifNone.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : ifNone;
        } finally {
            cursor.close();
        }
    }

    private int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    private void clear(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public void clearChannelsTable() {
        clear("channels");
    }

    public void clearListOfProgramsTable() {
        clear("listOfPrograms");
    }

    public void clearChannelProgramTable() {
        clear("channelProgram");
    }

    public void clearCategoriesTable() {
        clear("categories");
    }

    public void clearCategorizedTvCategoriesListTable() {
        clear("programCategoryList");
    }

    public void clearCategorizedTvChannelListTable() {
        clear("programCategoryChannelList");
    }

    public void writeChannel(ContentValues values) {
        // insertOrThrow raises SQLException on a failed insert instead of returning -1.
        getWritableDatabase().insertOrThrow("channels", null, values);
    }

    public void writeCategorizedChannel(ContentValues values) {
        getWritableDatabase().insertOrThrow("programCategoryChannelList", null, values);
    }

    public void updateChannel(ContentValues values, int channelId) {
        // Every row with that channelId is changed; a channel not stored is left alone without an
        // error.
        getWritableDatabase().update("channels", values, "channelId = ?", new String[]{String.valueOf(channelId)});
    }

    public void writeCategory(ContentValues values) {
        getWritableDatabase().insertOrThrow("categories", null, values);
    }

    public void writeCategorizedTvCategory(ContentValues values) {
        getWritableDatabase().insertOrThrow("programCategoryList", null, values);
    }

    /**
     * Starts a new cache entry for a channel's programmes of one day; the rows written with its
     * id (cacheId) replace those of older entries for the same channel and day.
     */
    public long writeNewProgramsCacheIndex(String channelId, String date) {
        ContentValues values = new ContentValues();
        values.put("channelId", channelId);
        values.put("date", date);
        // Returns the new row id, which the caller uses as cacheId for this entry's programme
        // rows.
        return getWritableDatabase().insertOrThrow("listOfPrograms", null, values);
    }

    public void writeProgramPosition(ContentValues values) {
        getWritableDatabase().insertOrThrow("channelProgram", null, values);
    }

    /**
     * The programmes of the newest cache entry for the channel and day (dd.MM.yyyy), in order.
     */
    public Cursor getProgramList(int channelId, String date) {
        // The subquery takes the highest listOfPrograms id for the channel and date, the newest
        // fetch. With none it yields NULL, which matches no cacheId, so the cursor is empty. Equal
        // begin times are ordered by programPosition.
        return rawQuery("SELECT * FROM channelProgram WHERE cacheId = "
                        + "(SELECT MAX(_id) FROM listOfPrograms WHERE channelId = ? AND date = ?) "
                        + "ORDER BY programBeginTime, programPosition",
                new String[]{String.valueOf(channelId), date});
    }

    /**
     * Keeps a message until it is deleted; the same message again is not stored twice.
     */
    public void addPopMessage(String text, String subject) {
        // A row is added only when the count of rows with this text and subject is 0.
        if (longForQuery("SELECT count(*) FROM popMessages WHERE text = ? AND subject IS ?", 0, text, subject) == 0) {
            ContentValues values = new ContentValues();
            values.put("text", text);
            values.put("subject", subject);
            getWritableDatabase().insertOrThrow("popMessages", null, values);
        }
    }

    /**
     * {text, subject} of the newest message, or null when there is none.
     */
    @Nullable
    public String[] getLastPopUpMessage() {
        Cursor cursor = rawQuery("SELECT text, subject FROM popMessages ORDER BY _id DESC LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
        }
    }

    public void deleteLastPopUpMessage() {
        // Removes the same row getLastPopUpMessage returns, the highest _id; on an empty table
        // nothing is deleted.
        getWritableDatabase().delete("popMessages", "_id = (SELECT MAX(_id) FROM popMessages)", null);
    }

    public int getChannelsCount() {
        return count("channels");
    }

    public int getCategoriesCount() {
        return count("categories");
    }

    public int getCategorizedTvCategoriesCount() {
        return count("programCategoryList");
    }

    public int getCategorizedTvChannelsCount() {
        return count("programCategoryChannelList");
    }

    public Cursor getCategorizedTvCategoriesListCursor() {
        return rawQuery("SELECT _id, categoryId, name FROM programCategoryList ORDER BY _id", null);
    }

    public Cursor getChannelRowCursorById(long id) {
        return rawQuery("SELECT * FROM channels WHERE _id = ?", new String[]{String.valueOf(id)});
    }

    public Cursor getChannelRowCursorByChannelId(int channelId) {
        return rawQuery("SELECT * FROM channels WHERE channelId = ?", new String[]{String.valueOf(channelId)});
    }

    public Cursor getCategoryRowCursorById(long id) {
        return rawQuery("SELECT * FROM categories WHERE id = ?", new String[]{String.valueOf(id)});
    }

    public Cursor getCategoryRowIdsCursor() {
        // Aliased to _id, the column name that cursor adapters require.
        return rawQuery("SELECT id AS _id FROM categories ORDER BY id", null);
    }

    /**
     * The categoryId of the category at this position of the list (0 is "all", -1), or -1.
     */
    public int getCategoryIdByPosition(int position) {
        // OFFSET counts from 0 in id order, so position 2 is the third row; a position past the
        // end gives -1, as does a NULL categoryId.
        return (int) longForQuery("SELECT categoryId FROM categories ORDER BY id LIMIT 1 OFFSET ?", -1, String.valueOf(position));
    }

    public int getCategoryIdByChannelId(int channelId) {
        // An unknown channel gives -1; with several matching rows, the first returned is used.
        return (int) longForQuery("SELECT categoryId FROM channels WHERE channelId = ?", -1, String.valueOf(channelId));
    }

    /**
     * 1 when the channel needs the parental PIN; an unknown channel needs it too.
     */
    public int getParentControl(int channelId) {
        return (int) longForQuery("SELECT parentControl FROM channels WHERE channelId = ?", 1, String.valueOf(channelId));
    }

    /**
     * The end (Unix seconds) of the programme now on that ends first, or -1.
     */
    public long getNearCompletionTimeOfProgramInUTS() {
        // Compares Unix seconds with the current time. Example: ends at 1000 and 1600 with the
        // current time at 1200 gives 1600; when nothing ends later, MIN is NULL and -1 comes back.
        return longForQuery("SELECT MIN(programEndTime) FROM channels WHERE programEndTime > ?", -1,
                String.valueOf(System.currentTimeMillis() / 1000));
    }

    public Cursor getChannelsFavoritesJoin() {
        // Only channels with a favourites row appear, ordered by the favourites row id.
        return rawQuery("SELECT channels._id AS _id FROM channels JOIN favorites USING (channelId) ORDER BY favorites._id", null);
    }

    public boolean isChannelInFavorites(int channelId) {
        return longForQuery("SELECT count(*) FROM favorites WHERE channelId = ?", 0, String.valueOf(channelId)) > 0;
    }

    /**
     * Adds the channel to the favourites, or removes it when it is there; returns how many
     * favourites there are then.
     */
    public int addOrRemoveChannelFromFavorites(int channelId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(channelId)};
        // delete returns how many rows it removed: 1 means the channel was a favourite and is now
        // gone, 0 means it was not, so it is inserted.
        if (db.delete("favorites", "channelId = ?", args) == 0) {
            ContentValues values = new ContentValues();
            values.put("channelId", channelId);
            db.insertOrThrow("favorites", null, values);
        }
        // Counted after the change, so it includes this channel's addition or removal.
        return count("favorites");
    }

    public void addSearchMessage(String searchKeyText) {
        ContentValues values = new ContentValues();
        values.put("searchKeyText", searchKeyText);
        // Each search adds a new row, even when the text repeats.
        getWritableDatabase().insertOrThrow("search", null, values);
    }

    public void deleteSearchRow(long id) {
        getWritableDatabase().delete("search", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The ids of the search history, newest first.
     */
    public Cursor getSearchTableCursor() {
        return rawQuery("SELECT _id FROM search ORDER BY _id DESC", null);
    }

    public Cursor getSearchRowCursorById(long id) {
        return rawQuery("SELECT * FROM search WHERE _id = ?", new String[]{String.valueOf(id)});
    }
}
