/*
 * Runs the student app's main screen: a navigation drawer whose rows each swap a fragment into
 * content_frame, and an action bar menu for logout, refresh, security settings and password
 * change. onCreate reads the current student ID and builds the drawer list, which fixes the
 * DRAWER_* row indexes from per-student module switches. It then opens the row a notification
 * intent names, shows home, or keeps the restored fragment. selectItem records the shown row in
 * pos, which Refresh and the saved state read. Last, onCreate makes sure a Firebase token is
 * stored for this student and app version and posts it to the server URL in the student's config
 * preferences.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.academics.AcademicsMenuFragment;
import com.pelnevan.ioliteschoolerp_studentend.dailyreport.DailyReportFragment;
import com.pelnevan.ioliteschoolerp_studentend.events.EventListFragment;
import com.pelnevan.ioliteschoolerp_studentend.fees.FeesDetailsFragment;
import com.pelnevan.ioliteschoolerp_studentend.homework.HomeworkFragment;
import com.pelnevan.ioliteschoolerp_studentend.initialization.ChangePasswordActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.SetSecuritySettingsActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.SwitchUserActivity;
import com.pelnevan.ioliteschoolerp_studentend.route.RouteDetailsFragment;
import com.pelnevan.ioliteschoolerp_studentend.student.StudentDetailsMenuFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that owns the drawer, the content_frame fragment swaps, the options menu and the device
 * token registration for the logged-in student.
 */
public class NavActivity extends AppCompatActivity {

    /**
     * The drawer container; selectItem closes it after every selection.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's ListView; row positions match the indexes in navItems and the DRAWER_* fields.
     */
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Title shown while the drawer is closed; setTitle keeps it current so onDrawerClosed can put
     * it back.
     */
    private CharSequence mTitle;
    /**
     * Title shown while the drawer is open, taken once from the activity title in onCreate.
     */
    private CharSequence mDrawerTitle;

    /**
     * Preferences file that holds the stored token and the app version it was stored under.
     */
    SharedPreferences FCMprefs;

    boolean loaded = false;

    /**
     * Request code that onRequestPermissionsResult matches to resume a fees receipt download.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 200;

    /**
     * ID of the logged-in student; it names the config preferences file and the token key, so it
     * must be read before either is used.
     */
    private String studentID;

    /**
     * Drawer row currently shown, set by selectItem and saved across recreation. The refresh
     * action compares it with the DRAWER_* fields.
     */
    int pos;

    /**
     * Row index of each drawer entry, assigned in list order by prepareNavigationDrawerList. An
     * entry keeps -1 when its module is switched off, so its row does not exist.
     */
    int DRAWER_HOME = -1, DRAWER_STUDENTDETAILS = -1, DRAWER_FEESDETAILS = -1,
            DRAWER_ACADEMICS = -1, DRAWER_NOTICE = -1, DRAWER_NOTIFICATION = -1,
            DRAWER_ACADEMICCALENDAR = -1, DRAWER_OBSERVATION = -1, DRAWER_HOMEWORK = -1,
            DRAWER_LOGSHEET = -1, DRAWER_BUSROUTES = -1, DRAWER_EVENTS = -1,
            DRAWER_QUERIES = -1, DRAWER_DAILY_REPORT = -1;

    /**
     * Dialog handed to the registration network call; it is kept in a field so onDestroy can
     * cancel it if it is still showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Firebase token for this device, either read from FCMprefs or received from
     * FirebaseInstanceId.
     */
    private String regid;
    /**
     * Key in FCMprefs for the versionCode stored with the token; a mismatch makes the stored token
     * count as absent.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Key in FCMprefs for the token, set in onCreate to "registration_id" plus the student ID.
     * Each student on the device therefore has its own entry. It is static, so the most recent
     * onCreate decides its value.
     */
    private static String PROPERTY_REG_ID;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Drawer entries in row order, built once in onCreate. selectItem reads titles from it by
     * position.
     */
    List<NavItem> navItems;

    /**
     * Notification type and item id from the launching intent, both -1 when absent. selectItem
     * hands them to the opened fragment and resets them so they apply only once.
     */
    int notType, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);

        Log.v("NavigationActivity", "Navigation");
        /**
         * Get the student ID of the current logged in student from the prefs file.
         */
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        // Falls back to an empty ID when no student is stored, which then names the config file
        // and token key with no suffix.
        studentID = prefs.getString("currentStudentID","");

        /**
         * initialise the drawer and create the Drawer List, load all the items in the DrawerListAdapter.
         * Also sets the Listener on the drawermenu to select an option from the list.
         */
        mTitle = mDrawerTitle = getTitle();
        // The drawer views come from activity_nav; the list must exist before the adapter and
        // click listener are attached.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The drawer list must be built before the notification switch below, because that switch
        // reads the DRAWER_* indexes this call assigns.
        navItems = prepareNavigationDrawerList();
        mDrawerList.setAdapter(new DrawerListAdapter(this, navItems));

        // A tap on a row goes to selectItem with that row's position.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable the up and home buttons for the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Makes the app icon act as the drawer toggle; onOptionsItemSelected passes its clicks to
        // mDrawerToggle first.
        getSupportActionBar().setHomeButtonEnabled(true);

        // to initialise the drawer toggle to synchronise the drawer with the actionbar
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open
                , R.string.drawer_close) {
            // Restores the screen's title when the drawer closes and rebuilds the options menu.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            // Shows the activity title while the drawer is open and rebuilds the options menu.
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // The toggle receives drawer open and close events so the icon and titles follow the
        // drawer state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        Intent intent = getIntent();

        // Intent extras from a notification; -1 means the activity was not opened from one.
        notType = intent.getIntExtra("nottype",-1);
        id = intent.getIntExtra("id",-1);

        // Only on first creation; after recreation the FragmentManager restores the shown
        // fragment, so selecting again would replace it.
        if (savedInstanceState == null) {

            // performItemClick calls DrawerItemClickListener, which runs selectItem with the given
            // position. If that module is switched off, its index is -1, and selectItem then shows
            // home.
            if (notType!= -1) {
                Log.d("NOTIFICATION RECEIVED", String.valueOf(notType));
                Log.d("ID", String.valueOf(id));
                // open the drawer entry matching the notification type
                switch (notType) {
                    // Type 0 opens the notice board row.
                    case 0:
                        ListView lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_NOTICE),
                                DRAWER_NOTICE,
                                lv.getAdapter().getItemId(DRAWER_NOTICE));
                        break;
                    // Type 1 opens the notifications row.
                    case 1:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_NOTIFICATION),
                                DRAWER_NOTIFICATION,
                                lv.getAdapter().getItemId(DRAWER_NOTIFICATION));
                        break;
                    // Types 2 and 5 both open the academics row; selectItem passes notType on to
                    // AcademicsMenuFragment so it can tell them apart.
                    case 2:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_ACADEMICS),
                                DRAWER_ACADEMICS,
                                lv.getAdapter().getItemId(DRAWER_ACADEMICS));
                        break;
                    // Type 4 opens the observation row.
                    case 3:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_HOMEWORK),
                                DRAWER_HOMEWORK,
                                lv.getAdapter().getItemId(DRAWER_HOMEWORK));
                        break;
                    // Type 5 also leads to the academics row.
                    case 4:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_OBSERVATION),
                                DRAWER_OBSERVATION,
                                lv.getAdapter().getItemId(DRAWER_OBSERVATION));
                        break;
                    // Type 6 opens student details, which also receives notType and id.
                    case 5:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_ACADEMICS),
                                DRAWER_ACADEMICS,
                                lv.getAdapter().getItemId(DRAWER_ACADEMICS));
                        break;
                    case 6:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_STUDENTDETAILS),
                                DRAWER_STUDENTDETAILS,
                                lv.getAdapter().getItemId(DRAWER_STUDENTDETAILS));
                        break;
                    // Type 7 opens the log sheet row and type 8 the daily report row. Any other
                    // type opens nothing.
                    case 7:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_LOGSHEET), DRAWER_LOGSHEET, lv.getAdapter().getItemId(DRAWER_LOGSHEET));
                        break;
                    case 8:
                        lv = mDrawerList;
                        lv.performItemClick(lv.getChildAt(DRAWER_DAILY_REPORT), DRAWER_DAILY_REPORT, lv.getAdapter().getItemId(DRAWER_DAILY_REPORT));
                        break;
                }
            }
            else{
                // Plain launch: home is shown.
                selectItem(DRAWER_HOME);
            }
        } else {
            // The restored fragment keeps its row, which Refresh reads.
            pos = savedInstanceState.getInt("pos");
        }

        // The key must be set before getRegistrationId and storeRegistrationId run, since both
        // read it.
        PROPERTY_REG_ID = "registration_id" + studentID;
        // FCMprefs must be assigned before getRegistrationId, which reads from it.
        FCMprefs = getFCMPreferences(getBaseContext());

        // If Play services are missing, checkPlayServices has already shown a dialog or finished
        // the activity, so no token work is done.
        if (checkPlayServices()) {

            regid = getRegistrationId();
            Log.d("STORED REGID", regid);

            // An empty value means there is no stored token, or it was stored under another app
            // version. A new token is fetched only when a connection is present; otherwise nothing
            // is sent this time.
            if (regid.isEmpty()) {
                if (ConnectionDetector.checkConnection(this)) {
                    // The token arrives asynchronously. Tying the listener to this activity stops
                    // the callback once the activity is destroyed. The token is stored with the
                    // current versionCode before it is sent.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    regid = instanceIdResult.getToken();
                                    Log.v("NewToken", regid+"");
                                    storeRegistrationId(getBaseContext(), regid);
                                    sendRegistrationIdToBackend(regid);
                                }
                            });
                }
            } else {
                // A stored token is posted to the server again on every onCreate.
                Log.v("REGID",regid);
                sendRegistrationIdToBackend(regid);
            }

        } else {
            Log.d("FCM","NO PLAY SERVICES");
        }
        Log.d("CHECK", "END");
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the
     * platform's resolution dialog and returns false. Any other error finishes the activity and
     * returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored token for the current student, or "" when none is stored. It also returns
     * "" when the stored versionCode differs from the installed one; Integer.MIN_VALUE stands in
     * when no version was saved. Example: token stored under versionCode 5, app now at 6, so "" is
     * returned and onCreate fetches a new token.
     */
    private String getRegistrationId() {
        String registrationId = FCMprefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = FCMprefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getBaseContext());
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Opens a private preferences file named after this class's simple name, shared by all
     * students. Entries are kept apart by the student-specific key.
     */
    private SharedPreferences getFCMPreferences(Context context) {
        return getSharedPreferences(NavActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads the installed versionCode from the package manager. A missing package becomes a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Posts the token and the login type to the config URL joined with the gcmregistration path.
     * Both values come from this student's config preferences, and each is "" if not set. The
     * callback ignores the response.
     */
    private void sendRegistrationIdToBackend(String regid) {
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);
        String url = sp.getString("config-url", "");
        String type = sp.getString("loginType", "");

        Log.v("RegId--",this.regid+"");

        class FCMCallBack implements Callback {
            @Override
            public void getJSONData(String jsonData) {
            }
        }

        // Request parameters: "type" is the stored login type and "regid" is the token passed in.
        HashMap<String,String> configMap = new HashMap<>();
        configMap.put("type",type);
        configMap.put("regid",regid);

        // A new dialog replaces the field each time; the network call shows it with the given
        // message.
        progressDialog = new ProgressDialog(this);

        NetworkCall.networkCall(url+getResources().getString(R.string.gcmregistration), configMap, this, progressDialog, "Registering your device...\nPlease wait...", new FCMCallBack());
    }

    /**
     * Stores the token and the current versionCode together, so getRegistrationId can later
     * discard tokens from an older app version. commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = FCMprefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * to add item to the action bar
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu from logoutmenu supplies the logout, refresh, security settings and change
        // password items handled below.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.logoutmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes clicks on the home icon to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()){
            // Logout opens SwitchUserActivity and finishes this activity, so back does not return
            // here.
            case R.id.action_logout:
                Intent intent = new Intent(NavActivity.this,SwitchUserActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                finish();
                return true;

            // Refresh finds the fragment for the current row by the tag selectItem gave it, and
            // reloads it only if it is visible. If a fragment's tag or row changes in selectItem,
            // it must change here too. Rows with no branch here fall through to break and then to
            // the superclass.
            case R.id.action_nav_refresh:
                // pos is never -1, so a switched-off module's -1 index matches no branch.
                if (pos == DRAWER_HOME) {
                    HomeDetailsFragment homeDetailsFragment = (HomeDetailsFragment) getSupportFragmentManager()
                            .findFragmentByTag("HOME_DETAILS");
                    if (homeDetailsFragment != null && homeDetailsFragment.isVisible()) {
                        homeDetailsFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_FEESDETAILS) {
                    FeesDetailsFragment feesDetailsFragment = (FeesDetailsFragment) getSupportFragmentManager()
                            .findFragmentByTag("FEES_DETAILS");
                    if (feesDetailsFragment != null && feesDetailsFragment.isVisible()) {
                        feesDetailsFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_NOTICE) {
                    NoticeBoardFragment noticeBoardFragment = (NoticeBoardFragment) getSupportFragmentManager()
                            .findFragmentByTag("NOTICE_BOARD_DETAILS");
                    if (noticeBoardFragment != null && noticeBoardFragment.isVisible()) {
                        noticeBoardFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_NOTIFICATION) {
                    NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager()
                            .findFragmentByTag("NOTIFICATION_DETAILS");
                    if (notificationFragment != null && notificationFragment.isVisible()) {
                        notificationFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_ACADEMICCALENDAR) {
                    AcademicCalendarFragment academicCalendarFragment = (AcademicCalendarFragment) getSupportFragmentManager()
                            .findFragmentByTag("CALENDAR_FRAGMENT");
                    if (academicCalendarFragment != null && academicCalendarFragment.isVisible()) {
                        academicCalendarFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_OBSERVATION) {
                    StudentObservationFragment studentObservationFragment = (StudentObservationFragment) getSupportFragmentManager()
                            .findFragmentByTag("STUDENT_OBSERVATION_FRAGMENT");
                    if (studentObservationFragment != null && studentObservationFragment.isVisible()) {
                        studentObservationFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_HOMEWORK) {
                    HomeworkFragment homeworkFragment = (HomeworkFragment) getSupportFragmentManager()
                            .findFragmentByTag("HOMEWORK_FRAGMENT");
                    if (homeworkFragment != null && homeworkFragment.isVisible()) {
                        homeworkFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_BUSROUTES) {
                    RouteDetailsFragment routeDetailsFragment = (RouteDetailsFragment) getSupportFragmentManager()
                            .findFragmentByTag("ROUTE_DETAILS");
                    if (routeDetailsFragment != null && routeDetailsFragment.isVisible()) {
                        routeDetailsFragment.refreshDetails();
                    }
                    return true;
                } else if (pos == DRAWER_EVENTS) {
                    EventListFragment eventListFragment = (EventListFragment) getSupportFragmentManager()
                            .findFragmentByTag("EVENT_LIST");
                    if (eventListFragment != null && eventListFragment.isVisible()) {
                        // The events fragment reloads through loaddata instead of refreshDetails.
                        eventListFragment.loaddata();
                    }
                    return true;
                }  else if (pos == DRAWER_DAILY_REPORT) {
                    DailyReportFragment dailyReportFragment = (DailyReportFragment) getSupportFragmentManager()
                            .findFragmentByTag("DailyReport");
                    if (dailyReportFragment != null && dailyReportFragment.isVisible()) {
                        dailyReportFragment.refreshDetails();
                    }
                    return true;
                }

                // Reached when the current row has no refresh handling, such as student details,
                // academics, log sheet or queries.
                break;
            // Security settings and password change open on top of this activity without finishing
            // it.
            case R.id.action_security_settings:
                intent = new Intent(NavActivity.this, SetSecuritySettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                return true;
            case R.id.action_change_password:
                intent = new Intent(NavActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes drawer taps, and the performItemClick calls in onCreate, to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            selectItem(position);

        }
    }

    /**
     * Shows the fragment for the given drawer row in content_frame, marks the row as checked, sets
     * the title and closes the drawer. The row must be an index into navItems, or -1, the row of a
     * module switched off, which a notification for it clicks: home is shown then.
     */
    private void selectItem(int position) {
        // The fragment tags used below are what the refresh action and onRequestPermissionsResult
        // look up.
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (position == -1)
            position = DRAWER_HOME;

        // Recorded before the fragment swap, so the refresh action and onSaveInstanceState see the
        // row now shown.
        pos = position;

        // The if/else chain compares against the DRAWER_* indexes. Once position is no longer -1,
        // a switched-off module's -1 can never match.
        if (position == DRAWER_HOME) {
            HomeDetailsFragment fragment = new HomeDetailsFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "HOME_DETAILS").commit();

        } else if(position == DRAWER_STUDENTDETAILS){
            Fragment fragment = new StudentDetailsMenuFragment();
            // The notification type and id go to this fragment only once. Both are reset
            // afterwards, so later taps on this row (or another) open the plain screen.
            if(notType!=-1) {
                Bundle bundle = new Bundle();
                bundle.putInt("nottype", notType);
                bundle.putInt("id", id);
                fragment.setArguments(bundle);
                notType = -1;
                id = -1;
            }
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "STUDENT_DETAILS_MENU").commit();
        }
        else if(position == DRAWER_FEESDETAILS){
            fragmentManager.beginTransaction().replace(R.id.content_frame, new FeesDetailsFragment(), "FEES_DETAILS").commit();
        }
        else if(position == DRAWER_ACADEMICS){

            Fragment fragment = new AcademicsMenuFragment();
            if(notType!=-1) {


                Bundle bundle = new Bundle();

                bundle.putInt("nottype", notType);
                bundle.putInt("id", id);
                fragment.setArguments(bundle);
                notType = -1;
                id = -1;
            }
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "ACADEMICS_MENU").commit();
        }
        else if(position == DRAWER_NOTICE){

            // The notice id is handed over and then cleared, so a later tap on this row passes -1
            // and opens the plain list. notType is left as it is.
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);

            id = -1;

            Fragment fragment = new NoticeBoardFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "NOTICE_BOARD_DETAILS").commit();
        }
        else if(position == DRAWER_NOTIFICATION){

            // Same one-time hand-over of the notification id as the notice board.
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);

            id = -1;

            Fragment fragment = new NotificationFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "NOTIFICATION_DETAILS").commit();
        }
        else if(position == DRAWER_ACADEMICCALENDAR){
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AcademicCalendarFragment(), "CALENDAR_FRAGMENT").commit();
        }
        else if(position == DRAWER_OBSERVATION){

            // Observation, homework, log sheet and daily report follow the same pattern: pass the
            // id once, then clear it.
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);

            id = -1;

            Fragment fragment = new StudentObservationFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "STUDENT_OBSERVATION_FRAGMENT").commit();
        }
        else if(position == DRAWER_HOMEWORK){

            Bundle bundle = new Bundle();
            bundle.putInt("id", id);

            id = -1;

            Fragment fragment = new HomeworkFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "HOMEWORK_FRAGMENT").commit();
        }
        else if(position == DRAWER_LOGSHEET) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            id = -1;

            Fragment fragment = new LogSheetListFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "LOGSHEET").commit();
        }
        else if(position == DRAWER_BUSROUTES){
            // Bus routes sets its title here as well; the setTitle after the chain then applies
            // the drawer entry's title.
            setTitle("Bus Routes");
            fragmentManager.beginTransaction().replace(R.id.content_frame,new RouteDetailsFragment(), "ROUTE_DETAILS").commit();
        }
        else if(position == DRAWER_EVENTS){
            fragmentManager.beginTransaction().replace(R.id.content_frame,new EventListFragment(),"EVENT_LIST").commit();
        }
        else if(position == DRAWER_QUERIES){
            fragmentManager.beginTransaction().replace(R.id.content_frame, new QueriesFragment(),"Query").commit();
        }
        else if(position == DRAWER_DAILY_REPORT){

            Bundle bundle = new Bundle();
            bundle.putInt("id",id);
            id = -1;

            Fragment fragment = new DailyReportFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame,fragment,"DailyReport").commit();
        }

        // position is a valid row here, so navItems.get cannot go out of range. Checking the row
        // highlights it in the drawer.
        mDrawerList.setItemChecked(position, true);
        setTitle(navItems.get(position).getTitle());
        // Closing the drawer fires onDrawerClosed, which shows mTitle.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown row so onCreate can restore pos after recreation.
        outState.putInt("pos", pos);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeping mTitle in sync lets onDrawerClosed restore the latest screen title instead of
        // the original one.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle before the state of the drawer is restored
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; it shows QuitFragment as a dialog tagged "Quit
        // Dialog".
        QuitFragment quitFragment = new QuitFragment();
        quitFragment.show(getSupportFragmentManager(), "Quit Dialog");

    }

    @Override
    public void finish() {
        // Every finish, including the one from checkPlayServices and logout, plays the push-left
        // transition.
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults means the request was cancelled, and it is treated like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");

                    // On grant, the receipt download resumes only if the fees fragment is still
                    // the visible one; otherwise the grant does nothing further.
                    FeesDetailsFragment feesDetailsFragment = (FeesDetailsFragment) getSupportFragmentManager()
                            .findFragmentByTag("FEES_DETAILS");
                    if (feesDetailsFragment != null && feesDetailsFragment.isVisible()) {
                        feesDetailsFragment.downloadFeesReceipt();
                    }
                } else {

                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
            }
        }
    }

    /**
     * Builds the drawer entries in a fixed order and gives each DRAWER_* field the index its entry
     * gets. Home, student details and academics are always added. Every other entry depends on a
     * flag in this student's config preferences, which is true when missing. Example: with fees
     * off, home 0, student details 1, academics 2, notice 3; all later indexes shift down one and
     * DRAWER_FEESDETAILS stays -1.
     */
    private List<NavItem> prepareNavigationDrawerList(){
        // Local counter for the next row index, separate from the pos field.
        int pos = 0;
        List<NavItem> navItems_ = new ArrayList<NavItem>();

        // Home Option
        navItems_.add(new NavItem(getString(R.string.dr_home),getResources().getString(R.string.dri_home)));
        DRAWER_HOME = pos++;

        // Student Details Option
        navItems_.add(new NavItem(getString(R.string.dr_student_details),getResources().getString(R.string.dri_student_details)));
        DRAWER_STUDENTDETAILS = pos++;

        /*
            Read Module setting from the sharedPreferences,set fees option if
            the fees details is set true in config file
         */
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);
        // A missing flag defaults to true, so a new student with no config sees every module.
        boolean check = sharedPreferences.getBoolean("feesdetails", true);

        // Student Fees Option
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_fees),getResources().getString(R.string.dri_fees)));
            DRAWER_FEESDETAILS = pos++;
        }

        navItems_.add(new NavItem(getString(R.string.dr_academics),getResources().getString(R.string.dri_academics)));
        DRAWER_ACADEMICS = pos++;

        check = sharedPreferences.getBoolean("noticeboard", true);

        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_noticeboard),getResources().getString(R.string.dri_noticeboard)));
            DRAWER_NOTICE = pos++;
        }
        check = sharedPreferences.getBoolean("notification", true);
        if(check){
            navItems_.add(new NavItem(getString(R.string.dr_notification),getResources().getString(R.string.dri_notification)));
            DRAWER_NOTIFICATION = pos++;
        }

        check = sharedPreferences.getBoolean("acacalendar", true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_aca_calendar), getResources().getString(R.string.dri_aca_calendar)));
            DRAWER_ACADEMICCALENDAR = pos++;
        }

        check = sharedPreferences.getBoolean("observation", true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_observation), getResources().getString(R.string.dri_observation)));
            DRAWER_OBSERVATION = pos++;
        }

        check = sharedPreferences.getBoolean("hw", true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_hw), getResources().getString(R.string.dri_hw)));
            DRAWER_HOMEWORK = pos++;
        }

        check = sharedPreferences.getBoolean("logsheet", true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_logsheet), getResources().getString(R.string.dri_logsheet)));
            DRAWER_LOGSHEET = pos++;
        }

        // Daily report is placed before bus routes and events, so it takes a lower index than both
        // when all three are on.
        check = sharedPreferences.getBoolean("dailyreport",true);
        if(check){
            navItems_.add(new NavItem(getString(R.string.dr_daily_report), getResources().getString(R.string.dri_daily_report)));
            DRAWER_DAILY_REPORT = pos++;
        }

        check = sharedPreferences.getBoolean("busroutes", true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_bus_routes), getResources().getString(R.string.dri_bus_routes)));
            DRAWER_BUSROUTES = pos++;
        }

        check = sharedPreferences.getBoolean("events",true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_events), getResources().getString(R.string.dri_events)));
            DRAWER_EVENTS = pos++;
        }
        check = sharedPreferences.getBoolean("queries",true);
        if(check) {
            navItems_.add(new NavItem(getString(R.string.dr_queries), getResources().getString(R.string.dri_queries)));
            DRAWER_QUERIES = pos++;
        }

        return navItems_;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Cancelling a dialog that is still showing keeps its window from outliving the activity.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
