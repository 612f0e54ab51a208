/*
 * Lists school events one page at a time, switching between upcoming and past events. onCreateView
 * binds the views and starts in "upcoming" mode. onStart wires the paging controls and loads the
 * first page once. loaddata sends the page number and type to the event list address, and
 * getJSONData takes the server's pageno and totalpages as the new paging state before filling
 * EventListAdapter. The previous and next buttons, the page number field and the type buttons all
 * change pageno or type and call loaddata again. Tapping an event opens EventDetailsActivity when
 * a connection is available, and a no-internet dialog otherwise.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListFragment extends Fragment implements Callback, View.OnClickListener {
    View view;
    /**
     * Set true after each reply and false by the paging controls; onStart loads only while it is
     * false, so returning from the details screen keeps the current page.
     */
    boolean loaded = false;
    Bundle bundle;
    String studentID;
    HashMap<String, String> eventParams, eventDetailParams;
    private RecyclerView recyclerView;
    ArrayList<Event> eventList;
    private RecyclerView.Adapter adapter;
    SharedPreferences sp;
    ProgressDialog progressDialog;
    EditText etPageNo;
    ImageButton ibNext, ibPrev;
    Button btnUpcoming, btnPast, btnSearch;
    LinearLayout pagingLayout;
    TextView tvTotalPages, tvNoEventMsg;
    LinearLayout blankfocus;
    String type;

    /**
     * The page to request. getJSONData replaces it with the server's value, so it always reflects
     * the last page returned.
     */
    int pageno = 1;
    int totalpages;
    ArrayList<Event> childEventList;
    /**
     * Exactly five icons; rows pick one by position % 5.
     */
    int[] eventIcons = {R.drawable.icon_event1, R.drawable.icon_event2, R.drawable.icon_event3, R.drawable.icon_event4, R.drawable.icon_event5};
    List<Integer> shuffledIcons;
    /**
     * Parses the dd-MM-yyyy date part of the server's event dates; dateFormat renders it as, for
     * example, "5 Mar,<year>" in an English locale.
     */
    SimpleDateFormat fromUser = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM,yyyy");
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_eventlist, container, false);
        studentID = getContext().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID","");
        pagingLayout = (LinearLayout) view.findViewById(R.id.paging_layout);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        ibNext = (ImageButton) view.findViewById(R.id.btn_nextPage);
        ibPrev = (ImageButton) view.findViewById(R.id.btn_previousPage);
        btnPast = (Button) view.findViewById(R.id.rb_eventlist_past);
        btnUpcoming = (Button) view.findViewById(R.id.rb_eventlist_upcoming);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPages = (TextView) view.findViewById(R.id.tv_totalpage);
        tvNoEventMsg = (TextView) view.findViewById(R.id.tv_no_event_msg);
        eventParams = new HashMap<String, String>();
        eventDetailParams = new HashMap<String, String>();
        childEventList = new ArrayList<Event>();
        eventList = new ArrayList<Event>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        bundle = new Bundle();
        // Default mode; its button is highlighted to match, and loaddata sends this value as
        // "type".
        type = "upcoming";
        btnUpcoming.setBackgroundResource(R.drawable.button_skyblue_border);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt from eventIcons in random order on every start.
        shuffledIcons = new ArrayList<>();
        for (int i = 0; i < eventIcons.length; i++) {
            shuffledIcons.add(eventIcons[i]);
        }
        Collections.shuffle(shuffledIcons);
        btnSearch.setOnClickListener(this);
        ibPrev.setOnClickListener(this);
        ibNext.setOnClickListener(this);
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter acts like the search button. Returning false lets the key event continue
                // to other handlers.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchEvents();
                }
                return false;
            }
        });
        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Clearing on focus lets the user type a new page number without deleting the old
                // one; the keyboard is requested on both focus gain and loss.
                if(hasFocus){
                    etPageNo.setText("");
                }
                showKeyboard(etPageNo);
            }
        });
        if (!loaded) {
            Log.d("ON LOAD", type);
            loaddata();
        }
        btnUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching type keeps the current pageno, so the request asks for that page of
                // the other list.
                type = "upcoming";
                loaddata();
                btnUpcoming.setBackgroundResource(R.drawable.button_skyblue_border);
                btnPast.setBackgroundResource(R.drawable.button_darkblue);
            }
        });
        btnPast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "past";
                loaddata();
                btnPast.setBackgroundResource(R.drawable.button_skyblue_border);
                btnUpcoming.setBackgroundResource(R.drawable.button_darkblue);
            }
        });
        // Removes any "eventid" key so list requests carry only pageno and type.
        if (eventParams.containsKey("eventid")) {
            eventParams.remove("eventid");
        }
    }

    public void loaddata() {
        // The config file name is suffixed with the student id read in onCreateView, matching the
        // per-student file used by other screens.
        sp = getContext().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
        eventParams.put("pageno", String.valueOf(pageno));
        eventParams.put("type", type);
        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(sp.getString("config-url", "") + getResources().getString(R.string.eventlistURL), eventParams, getActivity(), progressDialog, this);
    }

    @Override
    public void getJSONData(String jsonData) {
        eventList.clear();
        try {
            JSONObject resultObject = new JSONObject(jsonData);
            JSONArray jsonArray = resultObject.getJSONArray("eventdetails");
            // The server's page numbers overwrite local state and are echoed into the page field
            // and the "/ N" total label.
            pageno = resultObject.getInt("pageno");
            totalpages = resultObject.getInt("totalpages");
            etPageNo.setText(String.valueOf(pageno));
            tvTotalPages.setText("/ " + totalpages);
            if (jsonArray.length() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                tvNoEventMsg.setVisibility(View.GONE);
                pagingLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject listObj = jsonArray.getJSONObject(i);
                    String fromDate = listObj.getString("fromeventdate");
                    String toDate = listObj.getString("toeventdate");
                    // Event times look like "<date> 10:30" or "<date> 10:30 AM"; splitting on
                    // whitespace gives two or three tokens, and a third token is joined back onto
                    // the time ("10:30 AM"). A value with no time part throws here and is caught
                    // below.
                    String[] fromArray = fromDate.split("\\s+");
                    String[] toArray = toDate.split("\\s+");
                    String fromTime = fromArray.length == 3 ? fromArray[1] + " " + fromArray[2] : fromArray[1];
                    String toTime = toArray.length == 3 ? toArray[1] + " " + toArray[2] : toArray[1];
                    Event event = new Event(listObj.getString("eventid"), listObj.getString("eventtitle"), fromArray[0], fromTime, toArray[0], toTime);
                    eventList.add(event);
                }
                adapter = new EventListAdapter(eventList);
                recyclerView.setAdapter(adapter);
            } else {
                Log.d("MESSAGE", "NO EVENTS");
                // An empty page hides paging and shows a message that names the current type.
                pagingLayout.setVisibility(View.GONE);
                if(type.equals("upcoming")){
                    tvNoEventMsg.setText("No Upcoming Events Found!");
                }
                else{
                    tvNoEventMsg.setText("No Past Events Found!");
                }
                tvNoEventMsg.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loaded = true;
            // Runs after every reply, success or not, so the keyboard opened for the page field is
            // closed.
            hideKeyboard();
        }

    }

    class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventHolder> {
        private ArrayList<Event> eventList;

        public EventListAdapter(ArrayList<Event> eventList) {
            this.eventList = eventList;

        }

        @NonNull
        @Override
        public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View cardView = layoutInflater.inflate(R.layout.cardview_events, parent, false);
            EventHolder eventHolder = new EventHolder(cardView);
            return eventHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull EventHolder holder, int position) {
            final Event event = eventList.get(position);
            holder.ivEvent.setImageResource(shuffledIcons.get(position % 5));
            // Icon cycles through the five drawables by position; row 7 gets eventIcons[2].
            holder.ivEvent.setImageResource(eventIcons[position % 5]);
            holder.tvEventName.setText(event.getEventName());
            try {
                // The day badge shows just the day of month, e.g. "5"; a date that fails to parse
                // skips the remaining date texts for that row.
                holder.tvEventDay.setText(new SimpleDateFormat("d").format(fromUser.parse(event.getEventFromDate())));
                holder.tvFromDate.setText("Starts at " + dateFormat.format(fromUser.parse(event.getEventFromDate())) + " " + event.getEventFromTime());
                holder.tvToDate.setText("Ends at " + dateFormat.format(fromUser.parse(event.getEventToDate())) + " " + event.getEventToTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.llEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks connectivity before leaving, so the details screen is opened only
                    // when online.
                    if (ConnectionDetector.checkConnection(getContext())) {
                        Intent i = new Intent(getActivity(), EventDetailsActivity.class);
                        i.putExtra("eventid", event.getEventId());
                        i.putExtra("eventtitle", event.getEventName());
                        // Passes the current type so the details screen knows whether the event is
                        // upcoming or past.
                        i.putExtra("type", type);
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    } else {
                        NoInternetConnectionFragment noInternetConnectionFragment = new NoInternetConnectionFragment();
                        noInternetConnectionFragment.show(getActivity().getSupportFragmentManager(), "No Internet");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        class EventHolder extends RecyclerView.ViewHolder {
            ImageView ivEvent;
            TextView tvEventName, tvFromDate, tvToDate, tvEventDay;
            LinearLayout llEvent;

            public EventHolder(View itemView) {
                super(itemView);
                ivEvent = (ImageView) itemView.findViewById(R.id.iv_event);
                tvEventName = (TextView) itemView.findViewById(R.id.tv_event_name);
                tvFromDate = (TextView) itemView.findViewById(R.id.tv_event_fromdate);
                tvToDate = (TextView) itemView.findViewById(R.id.tv_event_todate);
                tvEventDay = (TextView) itemView.findViewById(R.id.tv_event_eventday);
                llEvent = (LinearLayout) itemView.findViewById(R.id.ll_event);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previousPage:
                loaded = false;
                // Stays on page 1 rather than requesting page 0; moving focus to blankfocus takes
                // it off the page field.
                if (pageno > 1) {
                    pageno -= 1;
                    loaddata();
                    blankfocus.requestFocus();
                }
                break;
            case R.id.btn_nextPage:
                loaded = false;
                // Stops at the last page the server reported. The bound comes from totalpages of
                // the previous reply.
                if (pageno != totalpages) {
                    pageno += 1;
                    loaddata();
                    blankfocus.requestFocus();
                }
                break;
            case R.id.btn_search:
                loaded = false;
                searchEvents();
                break;
        }
    }

    public void searchEvents() {
        loaded = false;
        hideKeyboard();
        // An empty field shows a toast and restores the current page number without sending a
        // request.
        if(!etPageNo.getText().toString().equals("")) {
            int pnum = Integer.parseInt(etPageNo.getText().toString());
            // Accepts only 1..totalpages; for totalpages 4, entering 5 shows a toast and puts the
            // old pageno back.
            if (pnum <= totalpages && pnum >= 1) {
                pageno = pnum;
                loaddata();
            } else {
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageno));

            }
        }
        else{
            etPageNo.setText(String.valueOf(pageno));
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
        }
        blankfocus.requestFocus();
    }

    private void hideKeyboard(){
        // Uses the page field's window token, so it closes the keyboard that field opened.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    private void showKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A progress dialog still showing when the fragment is destroyed is cancelled so it does
        // not outlive the screen.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
    }
}
