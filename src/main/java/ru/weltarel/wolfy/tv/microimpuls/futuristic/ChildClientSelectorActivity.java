/*
 * Shows the names of child clients passed in the intent, one per row. Tapping a row stores the id
 * at the same index as the current client id and leaves the screen. The id and name arrays are
 * matched only by position, so the caller must send them in the same order.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import im.micro.dimm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class ChildClientSelectorActivity extends Activity {
    /**
     * Map key used both when building each row and in the adapter's from array, linking the name
     * to R.id.clientName.
     */
    private final String ATTRIBUTE_NAME_TEXT = "text";

    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST = "childClients";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_clients_selector);

        ListView childClientsListView = (ListView) findViewById(R.id.childClientsList);

        Intent intent = getIntent();
        // Both extras are read without null checks; the click handler indexes the id array with
        // the row position of the name list.
        final int[] childClientsIds = intent.getIntArrayExtra("childClientsIds");
        String[] childClientsNames = intent.getStringArrayExtra("childClientsNames");

        // Capacity comes from the id count while the rows come from the names, one map per name.
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(childClientsIds.length);
        Map<String, Object> m;
        for (String childClientsName : childClientsNames) {
            m = new HashMap<String, Object>();
            m.put(ATTRIBUTE_NAME_TEXT, childClientsName);
            data.add(m);
        }

        String[] from = {ATTRIBUTE_NAME_TEXT};
        int[] to = {R.id.clientName};

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.child_client_list_item, from, to);
        childClientsListView.setAdapter(simpleAdapter);
        childClientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the index into both arrays; the id is stored as a string.
                AppVariables.setClientId(String.valueOf(childClientsIds[position]));

                // Going back closes this screen once the choice is stored, so the caller sees the
                // new client id on return.
                onBackPressed();
            }
        });
    }
}
