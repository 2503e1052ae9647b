/*
 * Shows details of one program. The name, description, preview URL and time come from intent
 * extras, and the channel icon and name are looked up in the database by channelId. Everything is
 * passed to the ProgramInfoViewFragment declared in the layout. The return button goes back and
 * the close button finishes the activity.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class ProgramInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_program_info_activity);

        Intent programInfoIntent = getIntent();
        // -1 marks a missing channel id, which skips the database lookup below.
        int channelId = programInfoIntent.getIntExtra("channelId", -1);
        String programDescription = programInfoIntent.getStringExtra("desc");
        String programName = programInfoIntent.getStringExtra("name");
        String previewUrl = programInfoIntent.getStringExtra("previewUrl");
        String programTime = programInfoIntent.getStringExtra("programTime");

        // Empty strings are what the fragment receives when the channel can't be looked up.
        String channelIconUrl = "";
        String channelName = "";

        FrameLayout closeButton = (FrameLayout) findViewById(R.id.closeView);
        TextView backButton = (TextView) findViewById(R.id.returnButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DBHelper dbHelper = DBHelper.getInstance();
        // The lookup also needs DBHelper's instance; if it is null the channel fields stay empty.
        if (dbHelper != null && -1 != channelId) {
            Cursor channelCursor = dbHelper.getChannelRowCursorByChannelId(channelId);
            // Only the first matching row is read, and the cursor is closed whether or not a row
            // was found.
            if (channelCursor.getCount() > 0) {
                channelCursor.moveToFirst();
                channelIconUrl = channelCursor.getString(channelCursor.getColumnIndex("icon"));
                channelName = channelCursor.getString(channelCursor.getColumnIndex("channelName"));
            }
            channelCursor.close();
        }

        // The fragment comes from the layout; if it is missing nothing is shown. Absent string
        // extras reach it as null.
        ProgramInfoViewFragment programInfoViewFragment = (ProgramInfoViewFragment) getFragmentManager().findFragmentById(R.id.fragmentChannelInfo);
        if (programInfoViewFragment != null) {
            programInfoViewFragment.setChannelInfo(channelIconUrl, channelName, programDescription, programName, previewUrl, programTime);
        }
    }
}
