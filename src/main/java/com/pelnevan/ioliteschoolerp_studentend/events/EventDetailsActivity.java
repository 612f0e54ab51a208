/*
 * Shows one event's details for the current student and lets them act on it. onStart requests the
 * event by id over the network, and getEventDetails parses the reply into the text fields, the
 * registration flags and a list of child events. onClick then uses those flags to decide which
 * screen or message each action button opens. The loaded flag links these steps: it is set once a
 * reply has been handled, so later onStart calls skip the request, and onActivityResult clears it
 * after a successful online registration so the details are fetched again. Tapping a child event
 * opens another instance of this screen for that child.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tvTotalEvents, tvEventType, tvEventVenue, tvCapacity, tvFees, tvFromDate, tvToDate, tvDescription;
    ImageButton ibOnlineReg, ibRegDetail, ibPrint, ibWinner, ibGallery;
    CheckBox cbIsReg, cbOnlineReg;
    Bundle bundle, childBundle;
    HashMap<String, String> childEventDetails, eventParams, eventDetail;
    ArrayList<Event> subchildEventList, childEventList;
    HashMap<String, String> studentData;
    SharedPreferences sp;
    /**
     * The four flags hold the raw strings from the last parsed reply: isreg and isOnlineReg are
     * compared with "Yes", and isStudentReg and isFeeReceipt with "1" or "0". They start empty, so
     * every flag check in onClick fails until a reply arrives.
     */
    String configurl, eventid, eventname, isreg = "", isOnlineReg = "", isFeeReceipt = "", type, feeReceiptLink, isStudentReg = "", studentID;
    ProgressDialog progressDialog;
    LinearLayout blankfocus;

    /**
     * Variable for RecyclerView UI Component
     */
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * Set in the finally block of getEventDetails whether parsing worked or not, so onStart
     * requests the details only once per instance unless onActivityResult clears it.
     */
    boolean loaded = false;

    /**
     * Child event dates arrive as dd-MM-yyyy and are shown as d MMM,yyyy, so a date token
     * 07-03-yyyy is shown as 7 Mar,yyyy.
     */
    SimpleDateFormat fromUser = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM,yyyy");

    boolean setReg = false;

    /**
     * A fresh random order of the five event icons, rebuilt on every onStart; the adapter picks
     * each row's icon from it by position.
     */
    List<Integer> shuffledIcons;

    int eventIcons[] = {
            R.drawable.icon_event1,
            R.drawable.icon_event2,
            R.drawable.icon_event3,
            R.drawable.icon_event4,
            R.drawable.icon_event5
    };

    /**
     * Request code 100 is the online registration form started from onClick. A result code of 200
     * clears loaded, so the onStart that follows fetches the details again and picks up the new
     * registration state; any other result keeps the details already shown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("IN", "ACTIVITY RESULT");

        if (requestCode == 100) {

            if (resultCode == 200) {

                loaded = false;

            } else {

                loaded = true;

            }

        }

    }


    /**
     * Layout Initialization and Binding
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        eventname = getIntent().getStringExtra("eventtitle");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(eventname);

        // Config preferences are kept per student: the file name is the FILE_CONFIG string
        // followed by the current student id read from the users file, and its config-url value is
        // the prefix joined to each request path here.
        studentID = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID", "");
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);

        /**
         * Variable for UI Component
         */

        tvEventType = (TextView) findViewById(R.id.tv_eventdetail_type);
        tvEventVenue = (TextView) findViewById(R.id.tv_eventdetail_venue);
        tvCapacity = (TextView) findViewById(R.id.tv_eventdetail_capacity);
        tvFees = (TextView) findViewById(R.id.tv_eventdetail_fees);
        tvFromDate = (TextView) findViewById(R.id.tv_eventdetail_regfromdate);
        tvToDate = (TextView) findViewById(R.id.tv_eventdetail_regtodate);
        tvDescription = (TextView) findViewById(R.id.tv_eventdetail_desc);
        ibOnlineReg = (ImageButton) findViewById(R.id.ib_eventdetails_onlinereg);
        ibRegDetail = (ImageButton) findViewById(R.id.ib_eventdetails_regdetail);
        ibPrint = (ImageButton) findViewById(R.id.ib_eventdetails_print);
        ibWinner = (ImageButton) findViewById(R.id.ib_eventdetails_winner);
        ibGallery = (ImageButton) findViewById(R.id.ib_eventdetails_gallery);
        tvTotalEvents = (TextView) findViewById(R.id.tv_eventdetail_totalevents);
        blankfocus = (LinearLayout) findViewById(R.id.blankfocus);
        cbIsReg = (CheckBox) findViewById(R.id.cb_eventdetail_isreg);
        cbOnlineReg = (CheckBox) findViewById(R.id.cb_eventdetail_onlinereg);

        /**
         * Variable initialization
         */

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // eventParams is the request body for the details call; onStart puts this screen's eventid
        // into it before each request.
        eventParams = new HashMap<>();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        subchildEventList = new ArrayList<>();
        eventDetail = new HashMap<>();
        childEventList = new ArrayList<>();
        childEventDetails = new HashMap<>();
        bundle = new Bundle();
        studentData = new HashMap<>();

        /**
         * get Intent Data
         */

        eventid = getIntent().getStringExtra("eventid");
        type = getIntent().getStringExtra("type");

        Log.d("TYPE", type);

    }


    @Override
    public void onStart() {

        super.onStart();

        blankfocus.requestFocus();


        // Copying the icon ids into a list lets Collections.shuffle reorder them while the array
        // keeps its own order.
        shuffledIcons = new ArrayList<>();
        for (int i = 0; i < eventIcons.length; i++) {

            shuffledIcons.add(eventIcons[i]);

        }

        Collections.shuffle(shuffledIcons);

        eventParams.put("eventid", eventid);

        bundle = getIntent().getBundleExtra("eventdetails");
        childBundle = new Bundle();
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
        configurl = sp.getString("config-url", "");

        // Without a connection nothing is requested and loaded stays false, so the next onStart
        // tries again.
        if (ConnectionDetector.checkConnection(this)) {

            if (!loaded) {

                progressDialog = new ProgressDialog(this);
                // Posts eventParams to config-url plus the event details path and hands the reply
                // to getEventDetails. The new ProgressDialog kept in the field is the one that
                // onDestroy cancels.
                NetworkCall.networkCall(sp.getString("config-url", "") + getResources().getString(R.string.eventdetailsURL), eventParams, EventDetailsActivity.this, progressDialog, new com.pelnevan.ioliteschoolerp_studentend.utility.Callback() {
                    @Override
                    public void getJSONData(String json) {

                        getEventDetails("", json);

                    }
                });

            }


        }


        if (setReg) {

            isStudentReg = "1";

        }


        // Upcoming events offer online registration, and any other type shows winners and gallery
        // instead. Visibility is set on each start, before any reply has arrived.
        if (type.equals("upcoming")) {

            ibGallery.setVisibility(View.GONE);
            ibWinner.setVisibility(View.GONE);
            ibOnlineReg.setVisibility(View.VISIBLE);

        } else {

            ibWinner.setVisibility(View.VISIBLE);
            ibGallery.setVisibility(View.VISIBLE);
            ibOnlineReg.setVisibility(View.GONE);

        }


        // Listeners are set again on every start; each call replaces the previous listener, so a
        // tap still runs onClick once.
        ibOnlineReg.setOnClickListener(this);
        ibRegDetail.setOnClickListener(this);
        ibPrint.setOnClickListener(this);
        ibWinner.setOnClickListener(this);
        ibGallery.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // isreg, isOnlineReg and isStudentReg are filled only by getEventDetails; until a load
            // succeeds they are empty, and the buttons answer as for an event without registration.
            case R.id.ib_eventdetails_onlinereg:

                // The form opens only when the event takes registrations, allows them online, and
                // the student is not yet registered ("0"). It is started for a result so that
                // onActivityResult can trigger a reload.
                if (isreg.equals("Yes")) {

                    if (isOnlineReg.equals("Yes")) {

                        if (isStudentReg.equals("0")) {

                            Intent intent = new Intent(getBaseContext(), OnlineRegFormActivity.class);
                            intent.putExtra("eventid", eventid);
                            startActivityForResult(intent, 100);
                            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                        } else {

                            alertDialog("Your Registration is completed.If you want to edit or cancel registration contact to Administrator.");

                        }

                    } else {

                        alertDialog("Online Registration is not available for this Event. Please contact Administrator.");

                    }

                } else {

                    alertDialog("Online Registration is not available for this Event. Please contact Administrator.");

                }
                break;

            case R.id.ib_eventdetails_regdetail:
                eventParams.put("eventid", eventid);

                // Registration details need isreg "Yes" and isStudentReg "1". Otherwise the
                // message depends on type, so a past event says the student did not register
                // rather than has not registered yet.
                if (isreg.equals("Yes")) {

                    if (isStudentReg.equals("1")) {

                        Intent intent = new Intent(getBaseContext(), RegistrationDetailActivity.class);
                        intent.putExtra("eventid", eventid);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                    } else {

                        alertDialog("You have not registered for this event yet.");

                    }

                } else {

                    if (type.equals("upcoming")) {

                        alertDialog("You have not registered for this event yet.");

                    } else {

                        alertDialog("You did not register for this event.");

                    }

                }

                break;

            case R.id.ib_eventdetails_print:

                // A fee receipt opens only for a registered student whose isFeeReceipt is "1".
                // feeReceiptLink, the link field of the last reply, is passed on, and the receipt
                // screen appends it to its own config-url.
                if (isStudentReg.equals("1")) {

                    if (isFeeReceipt.equals("1")) {

                        Bundle bundle = new Bundle();
                        bundle.putString("actiontype", "feereceipt");
                        Intent intent = new Intent(getBaseContext(), EventFeeReceiptActivity.class);
                        bundle.putString("receiptlink", feeReceiptLink);
                        bundle.putString("title", "Fee Receipt");
                        bundle.putString("eventid", eventid);
                        intent.putExtra("actiondatabundle", bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                    } else {

                        alertDialog("You have not paid Fees.");

                    }

                } else {
                    if (type.equals("upcoming")) {

                        alertDialog("You have not registered for this event yet.");

                    } else {

                        alertDialog("You did not register for this event.");

                    }
                }

                break;

            case R.id.ib_eventdetails_winner:
                // Winners and gallery need no flags and open for any event, passing only the event
                // id, a title and an action type in the actiondatabundle extra.
                Bundle winnerbundle = new Bundle();
                winnerbundle.putString("actiontype", "winnerdetails");
                Intent winnerintent = new Intent(getBaseContext(), EventWinnerActivity.class);
                winnerbundle.putString("eventid", eventid);
                winnerbundle.putString("title", "Winners Details");
                winnerintent.putExtra("actiondatabundle", winnerbundle);
                startActivity(winnerintent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;

            case R.id.ib_eventdetails_gallery:
                Bundle gallerybundle = new Bundle();
                gallerybundle.putString("actiontype", "gallery");
                Intent galleryintent = new Intent(getBaseContext(), EventGalleryActivity.class);
                gallerybundle.putString("title", eventname);
                gallerybundle.putString("eventid", eventid);
                gallerybundle.putString("eventname", eventname);
                galleryintent.putExtra("actiondatabundle", gallerybundle);
                startActivity(galleryintent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;

        }

    }


    /**
     * Methods
     */

    public void getEventDetails(String tag, String json) {

        // Expects a reply with an eventdetails object and a childeventdetails array. Clearing the
        // list first stops a repeated load from appending the children twice.
        childEventList.clear();

        Log.d("JSON", json);

        try {

            JSONObject response = new JSONObject(json);
            JSONObject eventObject = response.getJSONObject("eventdetails");

            // Every getString throws if its key is missing, which jumps to the catch; fields and
            // flags already set keep their new values and the rest keep their old ones.
            eventDetail.put("eventid", eventObject.getString("eventid"));
            eventDetail.put("isstudentregistered", eventObject.getString("isstudentregistred"));
            isStudentReg = eventObject.getString("isstudentregistred");
            isreg = eventObject.getString("isregistration");
            isOnlineReg = eventObject.getString("isonlineregistration");
            isFeeReceipt = eventObject.getString("isfeesreceipt");
            feeReceiptLink = eventObject.getString("link");

            //Set Event Details
            tvEventType.setText(eventObject.getString("eventtype"));
            tvEventVenue.setText(eventObject.getString("address"));
            // The description is HTML and is rendered as styled text instead of being shown with
            // its tags.
            tvDescription.setText(Html.fromHtml(eventObject.getString("description")));
            tvCapacity.setText(eventObject.getString("maxcapacity"));
            tvFromDate.setText(eventObject.getString("fromregistrationdate"));
            tvToDate.setText(eventObject.getString("toregistrationdate"));
            Log.d("Fees", eventObject.getString("eventfees"));
            tvFees.setText(eventObject.getString("eventfees"));

            Log.d("IsReg", isreg);
            Log.d("IsStudentReg", isStudentReg);

            // The checkboxes only display the two flags: any value other than "Yes", such as "No"
            // or an empty string, unchecks the box and labels it No.
            if (isreg.equals("Yes")) {

                cbIsReg.setChecked(true);
                cbIsReg.setText("Yes");

            } else {

                cbIsReg.setChecked(false);
                cbIsReg.setText("No");

            }

            if (isOnlineReg.equals("Yes")) {

                cbOnlineReg.setChecked(true);
                cbOnlineReg.setText("Yes");

            } else {

                cbOnlineReg.setChecked(false);
                cbOnlineReg.setText("No");

            }

            //Set Child Events

            JSONArray childEvents = response.getJSONArray("childeventdetails");

            // The count is shown even when there are no children, as "( Total Events : 0 )".
            tvTotalEvents.setText("( Total Events : " + childEvents.length() + " )");

            // The adapter is built only when there is at least one child, and it holds
            // childEventList itself, not a copy.
            if (childEvents.length() > 0) {

                for (int i = 0; i < childEvents.length(); i++) {

                    JSONObject daydetail = childEvents.getJSONObject(i);
                    String eventFromDate = daydetail.getString("fromeventdate");
                    String eventToDate = daydetail.getString("toeventdate");
                    // Each date string is split on runs of whitespace, and the first token is the
                    // dd-MM-yyyy date. With three tokens, such as a date followed by 10:30 and AM,
                    // the time becomes "10:30 AM"; otherwise the second token alone is the time.
                    String[] fromdate_temp = eventFromDate.split("\\s+");
                    String[] todate_temp = eventToDate.split("\\s+");
                    String fromtime = "";
                    String totime = "";

                    if (fromdate_temp.length == 3) {

                        fromtime = fromdate_temp[1] + " " + fromdate_temp[2];

                    } else {

                        fromtime = fromdate_temp[1];

                    }

                    if (todate_temp.length == 3) {

                        totime = todate_temp[1] + " " + todate_temp[2];

                    } else {

                        totime = todate_temp[1];

                    }

                    // Each Event stores the child's id and title with the split date and time
                    // parts; onBindViewHolder reformats the dates later.
                    childEventList.add(new Event(daydetail.getString("eventid"), daydetail.getString("eventtitle"), fromdate_temp[0], fromtime, todate_temp[0], totime));

                }

                adapter = new EventListAdapter(childEventList);
                recyclerView.setAdapter(adapter);

            }


        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Runs even when parsing fails, so a bad reply is not requested again on the next
            // onStart.
            loaded = true;

        }

    }


    /**
     * Shows the message in a dialog with a blank title and one Ok button; its null listener simply
     * closes the dialog.
     */
    public void alertDialog(String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage(message);
        alert.setPositiveButton("Ok", null);
        alert.create().show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:


                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);


        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Leaving this screen by finish, including through the up button, which calls onBackPressed,
     * plays the reverse slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }


    /**
     * RecyclerView Adapter
     */

    class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ObjectHolder> {

        /**
         * As an inner class, the adapter reads the activity's shuffledIcons, date formats,
         * eventParams and type directly.
         */
        private ArrayList<Event> eventList;

        class ObjectHolder extends RecyclerView.ViewHolder {

            ImageView ivEvent;
            TextView tvEventName, tvFromDate, tvToDate, tvEventDay;
            LinearLayout llEvent;

            public ObjectHolder(View itemView) {
                super(itemView);

                ivEvent = (ImageView) itemView.findViewById(R.id.iv_event);
                tvEventName = (TextView) itemView.findViewById(R.id.tv_event_name);
                tvFromDate = (TextView) itemView.findViewById(R.id.tv_event_fromdate);
                tvToDate = (TextView) itemView.findViewById(R.id.tv_event_todate);
                tvEventDay = (TextView) itemView.findViewById(R.id.tv_event_eventday);
                llEvent = (LinearLayout) itemView.findViewById(R.id.ll_event);

            }

        }

        public EventListAdapter(ArrayList<Event> eventList) {
            this.eventList = eventList;
        }

        @Override
        public EventListAdapter.ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_events, parent, false);
            return new EventListAdapter.ObjectHolder(view);

        }


        @Override
        public void onBindViewHolder(ObjectHolder holder, final int position) {

            final Event event = eventList.get(position);
            // position % 5 cycles through the five shuffled icons, so row 7 gets index 2, the same
            // icon as row 2.
            holder.ivEvent.setImageResource(shuffledIcons.get(position % 5));
            holder.tvEventName.setText(event.getEventName());

            try {

                // Parsing stops at the first bad date: fields set before it keep their new text,
                // and later ones keep whatever the view already held.
                SimpleDateFormat eventDay = new SimpleDateFormat("d");

                holder.tvEventDay.setText(eventDay.format(fromUser.parse(event.getEventFromDate())));

                holder.tvFromDate.setText(dateFormat.format(fromUser.parse(event.getEventFromDate())) + " " + event.getEventFromTime());

                holder.tvToDate.setText(dateFormat.format(fromUser.parse(event.getEventToDate())) + " " + event.getEventToTime());

            } catch (Exception e) {

                e.printStackTrace();

            }

            eventParams.put("eventid", event.getEventId());

            holder.llEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening a child starts a new instance of this screen with the child's id and
                    // title and the parent's type, so children of children can be browsed the same
                    // way. Without a connection, a NoInternetConnectionFragment is shown instead.
                    if (ConnectionDetector.checkConnection(getBaseContext())) {

                        Intent intent = new Intent(getBaseContext(), EventDetailsActivity.class);
                        intent.putExtra("eventid", event.getEventId());
                        intent.putExtra("eventtitle", event.getEventName());
                        intent.putExtra("type", type);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                    } else {

                        NoInternetConnectionFragment netFragment = new NoInternetConnectionFragment();
                        netFragment.show(getSupportFragmentManager(), "No Internet");

                    }

                }
            });

        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // cancelled here.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.cancel();

        }

    }

}
