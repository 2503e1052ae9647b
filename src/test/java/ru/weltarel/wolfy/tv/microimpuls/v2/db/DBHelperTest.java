/*
 * Checks DBHelper, reached through getInstance, after setUp has parsed two categories and four
 * channels into it through ApiResponseParser. The names helper runs a query for ids, then looks up
 * each id's channelName, so tests compare readable ordered lists. Tests cover filtering and
 * ordering channels, category ids after a reload, favourites kept across a channel reload, the
 * search history, programme days and pop-up messages.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.app.Application;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.TestHost.json;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static final String CATEGORIES = "{'error':0,'categories':["
            + "{'id':10,'name':'News','color':'FF0000'},{'id':20,'name':'Kids','color':'00FF00'}]}";
    /**
     * Channel 3 is hidden, channel 2 is parent controlled, and channel 4 omits both flags yet
     * still passes the is_hidden != 1 filters below; id order and name order differ, so ORDER BY
     * is really tested.
     */
    private static final String CHANNELS = "{'error':0,'channels':["
            + "{'id':1,'category_id':10,'name':'Zeta News','url':'http://s/1','is_parent_control':0},"
            + "{'id':2,'category_id':20,'name':'Alpha Kids','url':'http://s/2','is_parent_control':1},"
            + "{'id':3,'category_id':10,'name':'Beta News','url':'http://s/3','is_hidden':1},"
            + "{'id':4,'category_id':10,'name':'Gamma News','url':'http://s/4'}]}";

    private Application app;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance();
        ApiResponseParser.parseChannelCategories(app, json(CATEGORIES));
        ApiResponseParser.parseChannels(app, json(CHANNELS));
    }

    /**
     * Maps the first column of each result row to that channel's channelName, closing each row
     * cursor and then the id cursor.
     */
    private List<String> names(String sql, String... args) {
        List<String> names = new ArrayList<>();
        Cursor ids = db.rawQuery(sql, args);
        while (ids.moveToNext()) {
            Cursor row = db.getChannelRowCursorById(ids.getLong(0));
            row.moveToFirst();
            names.add(row.getString(row.getColumnIndex("channelName")));
            row.close();
        }
        ids.close();
        return names;
    }

    @Test
    public void channelsOfOneCategoryAndAllInNameOrder() {
        // ChannelsPresenter: the visible channels of the category at a spinner position.
        assertEquals(-1, db.getCategoryIdByPosition(0));
        // Position 0 is the -1 entry for all channels, so the first parsed category, News with id
        // 10, sits at position 1.
        int news = db.getCategoryIdByPosition(1);
        assertEquals(10, news);
        // Beta News is left out because it is hidden, and Gamma comes before Zeta by name, not by
        // id.
        assertEquals(List.of("Gamma News", "Zeta News"),
                names("SELECT _id FROM channels WHERE categoryId = " + news + " AND is_hidden != 1 ORDER BY channelName ASC"));
        assertEquals(List.of("Alpha Kids", "Gamma News", "Zeta News"),
                names("SELECT _id FROM channels WHERE is_hidden != 1 ORDER BY channelName ASC"));
        // SearchPresenter: a channel found by name.
        assertEquals(List.of("Alpha Kids"), names("SELECT _id FROM channels WHERE is_hidden != 1 AND channelName LIKE ?", "%kid%"));
        assertEquals(1, db.getParentControl(2));
        assertEquals(20, db.getCategoryIdByChannelId(2));
        // A list tap on a row that a reload has removed reads no channel.
        assertEquals(-1, new ChannelRow(db.getChannelRowCursorById(99)).getChannelId());
    }

    @Test
    public void categoryIdsRestartAfterAReload() throws Exception {
        // A second parse of the same categories replaces the rows: the first row id is 1 again and
        // holds Все каналы, and the count is 3, the two categories plus that entry, rather than 5.
        ApiResponseParser.parseChannelCategories(app, json(CATEGORIES));
        Cursor ids = db.getCategoryRowIdsCursor();
        assertTrue(ids.moveToFirst());
        assertEquals(1, ids.getLong(0));
        Cursor all = db.getCategoryRowCursorById(ids.getLong(0));
        all.moveToFirst();
        assertEquals("Все каналы", all.getString(all.getColumnIndex("name")));
        assertEquals(3, db.getCategoriesCount());
        all.close();
        ids.close();
    }

    @Test
    public void favouriteAddedAndRemovedSurvivesAReload() throws Exception {
        // The returned values match the favourites count after each toggle: 1 after adding 4, 2
        // after adding 1, and 1 again when 4 is removed.
        assertEquals(1, db.addOrRemoveChannelFromFavorites(4));
        assertEquals(2, db.addOrRemoveChannelFromFavorites(1));
        // Reloading the channels must keep both favourites.
        ApiResponseParser.parseChannels(app, json(CHANNELS));
        assertTrue(db.isChannelInFavorites(4));
        // The ids from getChannelsFavoritesJoin are turned into an IN list by sqlOf, so names can
        // read them in channelName order.
        assertEquals(List.of("Gamma News", "Zeta News"), names("SELECT _id FROM (" + sqlOf(db.getChannelsFavoritesJoin()) + ")"));
        assertEquals(1, db.addOrRemoveChannelFromFavorites(4));
        assertFalse(db.isChannelInFavorites(4));
    }

    /**
     * Builds a channels query from the ids in the cursor's first column, joined by commas with
     * none after the last, and closes the cursor.
     */
    private static String sqlOf(Cursor cursor) {
        StringBuilder ids = new StringBuilder("SELECT _id FROM channels WHERE _id IN (");
        while (cursor.moveToNext()) ids.append(cursor.getLong(0)).append(cursor.isLast() ? "" : ",");
        cursor.close();
        return ids.append(") ORDER BY channelName").toString();
    }

    @Test
    public void searchQueryStoredAndDeleted() {
        db.addSearchMessage("news");
        db.addSearchMessage("kids");
        // The search table cursor lists the newest query first, so its first id belongs to kids.
        Cursor ids = db.getSearchTableCursor();
        assertTrue(ids.moveToFirst());
        long newest = ids.getLong(0);
        Cursor row = db.getSearchRowCursorById(newest);
        row.moveToFirst();
        assertEquals("kids", row.getString(row.getColumnIndex("searchKeyText")));
        row.close();
        ids.close();
        // Deleting that id leaves one of the two queries.
        db.deleteSearchRow(newest);
        ids = db.getSearchTableCursor();
        assertEquals(1, ids.getCount());
        ids.close();
    }

    @Test
    public void programmeDayStoredTwiceIsReadOnce() throws Exception {
        String day = "{'error':0,'programs':[{'id':7,'name':'Morning','begin_time':1000,'end_time':2000},"
                + "{'id':8,'name':'Noon','begin_time':2000,'end_time':3000}]}";
        // Storing the same day twice reports 2 programmes each time, yet the table holds two rows
        // for that channel and day, not four.
        assertEquals(2, (int) ApiResponseParser.parseProgramsList(app, "1", "13.12.2026", json(day)));
        assertEquals(2, (int) ApiResponseParser.parseProgramsList(app, "1", "13.12.2026", json(day)));
        Cursor programs = db.getProgramList(1, "13.12.2026");
        assertEquals(2, programs.getCount());
        programs.moveToFirst();
        assertEquals("Morning", programs.getString(programs.getColumnIndex("programName")));
        programs.close();
        // Another day for the same channel has no rows.
        assertEquals(0, db.getProgramList(1, "14.12.2026").getCount());
    }

    @Test
    public void popUpMessageKeptOnceUntilDeleted() {
        // The same message added twice is kept once; getLastPopUpMessage gives the text then the
        // title, and null once it is deleted.
        db.addPopMessage("Pay by Friday", "Billing");
        db.addPopMessage("Pay by Friday", "Billing");
        assertArrayEquals(new String[]{"Pay by Friday", "Billing"}, db.getLastPopUpMessage());
        db.deleteLastPopUpMessage();
        assertNull(db.getLastPopUpMessage());
    }
}
