/*
 * Shows a splash screen, opens the local database once, then after a delay picks the next screen
 * from the saved accounts and any notification extras in the launching intent. A notification
 * naming a saved student makes that student current and opens ConfigActivity with the student's
 * stored config URL, login type and notification type and id. Without one, a returning user with
 * exactly one saved account goes straight to ConfigActivity, several accounts lead to
 * SwitchUserActivity, and anyone else sees InstructionActivity.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DBHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StartActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before routing, passed to postDelayed in onStart.
     */
    int SPLASH_TIME_OUT = 2000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // The helper is created only to request a writable database once at launch; the handle is
        // not kept.
        DBHelper dbHelper = new DBHelper(getBaseContext());
        dbHelper.getWritableDatabase();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after SPLASH_TIME_OUT ms (2000 = 2 seconds). The splash closes once it has routed,
        // so back from the next screen leaves the app instead of routing again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = getIntent();
                intent.getExtras();
                // The users file holds "studentIDs", the set of every saved account, and
                // "currentStudentID", the account later screens act on; an empty set is used when
                // none are saved.
                SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
                Set userids = sp.getStringSet("studentIDs", new HashSet<String>());
                // Notification extras; the int values default to -1 when the launching intent does
                // not carry them.
                String notSID = intent.getStringExtra("notsid");
                int notType = intent.getIntExtra("nottype",-1);
                int nid = intent.getIntExtra("id",-1);
                // Example: notsid "42" with saved IDs {"42","57"} makes 42 current and reads its
                // config from FILE_CONFIG + "42". A notsid that is not saved closes the splash
                // without opening anything.
                if (notSID != null && !notSID.equals("")) {
                    if (userids.contains(notSID)) {
                        getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE).edit().putString("currentStudentID", notSID).commit();
                        SharedPreferences sp1 = getSharedPreferences(getString(R.string.FILE_CONFIG) + notSID, MODE_PRIVATE);
                        Intent i = new Intent(StartActivity.this, ConfigActivity.class);
                        String url = sp1.getString("config-url", null);
                        String loginType = sp1.getString("loginType", null);
                        i.putExtra("config-url", url);
                        i.putExtra("loginType", loginType);
                        i.putExtra("nottype", notType);
                        i.putExtra("id", nid);
                        i.putExtra("hasURL", true);
                        startActivity(i);
                    } else
                        finish();
                } else if (!sp.getBoolean("firstTime", true) && userids.size() != 0) {
                    if (userids.size() == 1) {
                        // With exactly one ID, the single next() call yields it.
                        Iterator it=userids.iterator();
                        String userid = it.next().toString();
                        sp.edit().putString("currentStudentID", userid).commit();
                        SharedPreferences sp1 = getSharedPreferences(getString(R.string.FILE_CONFIG) + userid, MODE_PRIVATE);
                        Intent i = new Intent(StartActivity.this, ConfigActivity.class);
                        String url = sp1.getString("config-url", null);
                        String loginType = sp1.getString("loginType", null);
                        i.putExtra("config-url", url);
                        i.putExtra("loginType", loginType);
                        i.putExtra("hasURL", true);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(StartActivity.this, SwitchUserActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(StartActivity.this, InstructionActivity.class);
                    startActivity(i);
                }
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

}
