/*
 * Robolectric tests of three appcore helpers. FasterBaseAdapter takes its row ids from one cursor
 * and fetches each row through another. The login answer parser records the server's time.
 * Connectivity follows the active network set on the shadowed ConnectivityManager.
 */
package ru.weltarel.wolfy.tv.appcore;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    /**
     * Rows keyed by the first column of the id cursor, as the presenters' queries give them.
     */
    @Test
    public void adapterReadsEachRowByTheIdInItsFirstColumn() {
        // A mutable list, so the test can add a name later; row id 10 + i stands for names[i].
        final List<String> names = new ArrayList<>(List.of("a", "b"));
        FasterBaseAdapter adapter = new FasterBaseAdapter(RuntimeEnvironment.getApplication(), new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                MatrixCursor row = new MatrixCursor(new String[]{"_id", "name"});
                // The id maps back to the list: 11 - 10 = 1 gives "b".
                row.addRow(new Object[]{id, names.get((int) id - 10)});
                return row;
            }

            @Override
            public Cursor getRowIds() {
                // This cursor's first column is named categoryId, not _id, and its second holds no
                // real name. The test passes only if the adapter takes each id from column 0 and
                // each shown text from the row cursor.
                MatrixCursor ids = new MatrixCursor(new String[]{"categoryId", "name"});
                for (int i = 0; i < names.size(); i++) ids.addRow(new Object[]{10 + i, "ignored"});
                return ids;
            }
        }) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return new TextView(context);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view).setText(cursor.getString(1));
            }
        };
        assertEquals(2, adapter.getCount());
        assertEquals(11, adapter.getItemId(1));
        // A null convertView makes the adapter call newView, then bindView with the row cursor for
        // id 11, whose column 1 is "b".
        assertEquals("b", ((TextView) adapter.getView(1, null, null)).getText().toString());
        names.add("c");
        // After this call the count and views follow the list's new size: position 2 is id 12,
        // list index 2, "c".
        adapter.notifyDataSetChanged();
        assertEquals(3, adapter.getCount());
        assertEquals("c", ((TextView) adapter.getView(2, null, null)).getText().toString());
    }

    @Test
    public void loginTimeIsTheServerTimeTheLoginAnswerGave() throws Exception {
        // Clears the database, bus and session values that another test may have left in this
        // process.
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // json turns the single quotes into double ones; a result of 0 is expected for an answer
        // whose error field is 0.
        assertEquals(0, ApiResponseParser.parseLoginResponse(app,
                TestHost.json("{'authkey':'k1','utc_time':1765584000,'error':0}")));
        assertEquals(1765584000L, AppVariables.getLoginUtsTime());
        // The time offset is set on its own and read back unchanged as the server-to-device
        // difference.
        AppVariables.setTimeOffsetSeconds(-3600);
        assertEquals(-3600L, AppVariables.getServerToDeviceTimeDiffSeconds());
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Connectivity.isConnected(app));
        assertNotEquals("NONE", Connectivity.getConnectionTypeString(app));
        // With no active network the helpers must report no connection and the type NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isConnected(app));
        assertEquals("NONE", Connectivity.getConnectionTypeString(app));
        // The address text must hold no '%', the mark an IPv6 scope suffix would add.
        assertFalse(Connectivity.getIPAddress(true).contains("%"));
    }
}
