/*
 * Shows the winners of one event as a scrolling list of cards. onCreate reads the title and event
 * id from the launching intent, opens the current student's config preferences and prepares the
 * RecyclerView. onStart requests the winners until a response has been handled, passing this
 * activity as the Callback whose getJSONData receives the reply. getJSONData turns each element of
 * "eventwinnerdetails" into a Winner and binds the list through WinnerListAdapter, or shows a
 * notice when the array is empty.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventWinnerActivity extends AppCompatActivity implements Callback {

    Bundle bundle;
    String eventid;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    ArrayList<Winner> winnersList;
    /**
     * Set in getJSONData's finally block, so after any response, even one that fails to parse,
     * later onStart calls do not request the winners again.
     */
    boolean loaded=false;
    HashMap<String,String> parameterMap;
    ProgressDialog progressDialog;
    SharedPreferences sp;
    TextView tvNoData;
    /**
     * Suffixed with the student ID in onCreate, so each student has separate settings; for student
     * "42" the file read is "ConfigPreferences42".
     */
    String FILE_CONFIG="ConfigPreferences";
    String FILE_USERS = "Users";
    String studentID;

    /**
     * These keys must match the server's JSON field names.
     */
    final String PARAMETER_EVENTID="eventid",PARAMETER_REGISTRANTNAME="registrantname",
            PARAMETER_PRIZENAME="prizename",PARAMETER_REMARKS="remarks",
            PARAMETER_EVENTNAME="eventname";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_winner);

        // The launching intent must carry this bundle with "title" and "eventid", because the next
        // lines read from it directly.
        bundle=getIntent().getBundleExtra("actiondatabundle");
        String title = bundle.getString("title");
        eventid=bundle.getString("eventid");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        // With no current student stored, the ID is empty and the plain "ConfigPreferences" file
        // is used.
        studentID = getSharedPreferences(FILE_USERS,MODE_PRIVATE).getString("currentStudentID","");
        FILE_CONFIG = FILE_CONFIG+studentID;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        winnersList=new ArrayList<>();
        parameterMap=new HashMap<>();

        tvNoData = (TextView) findViewById(R.id.tv_no_data_available);

        // Must run after FILE_CONFIG is suffixed above, or the shared, unsuffixed file would be
        // read.
        sp=getSharedPreferences(FILE_CONFIG,MODE_PRIVATE);
    }


    @Override
    public void onStart(){
        super.onStart();
        tvNoData.setVisibility(View.GONE);
        if(!loaded)
            loadData();
    }

    public void loadData(){
        // The map is reused, so this put only replaces the single "eventid" entry on each call.
        parameterMap.put("eventid",eventid);
        // Kept in a field so onDestroy can cancel it if the activity goes away while the request
        // is still running.
        progressDialog = new ProgressDialog(this);
        // The full URL is the stored "config-url" base followed by the eventwinnersURL resource
        // path; if no base is stored, only the path is used.
        NetworkCall.networkCall(sp.getString("config-url","")+getResources().getString(R.string.eventwinnersURL),
                parameterMap,this,progressDialog,this);
    }

    @Override
    public void getJSONData(String jsonData){
        try {
            JSONObject jo = new JSONObject(jsonData);
            // A missing "eventwinnerdetails" key throws here, and the catch below leaves the list
            // and views as they were.
            JSONArray ja = jo.getJSONArray("eventwinnerdetails");
            // A response replaces the list, so an earlier request's answer is not shown twice.
            winnersList.clear();
            if(ja.length()>0) {
                tvNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject winnerObject = ja.getJSONObject(i);
                    // getString throws if any of the five fields is absent, which skips the
                    // adapter setup below, so none of the winners is displayed.
                    winnersList.add(new Winner(
                            winnerObject.getString(PARAMETER_EVENTID),
                            winnerObject.getString(PARAMETER_REGISTRANTNAME),
                            winnerObject.getString(PARAMETER_PRIZENAME),
                            winnerObject.getString(PARAMETER_REMARKS),
                            winnerObject.getString(PARAMETER_EVENTNAME)
                    ));
                }
                // The adapter holds the same list object as the activity, so the cleared and
                // refilled list is what it binds.
                adapter = new WinnerListAdapter(winnersList);
                recyclerView.setAdapter(adapter);
            }else{
                tvNoData.setText("Winners have not been declared for this event yet.");
                recyclerView.setVisibility(View.GONE);
                tvNoData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            loaded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every close, including the Up button, which goes through onBackPressed, so each
        // exit uses the same slide animation.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(progressDialog!=null)
            if(progressDialog.isShowing())
                progressDialog.cancel();
    }

    class WinnerListAdapter extends RecyclerView.Adapter<WinnerListAdapter.ObjectHolder>{

        private ArrayList<Winner> winnersList;

        WinnerListAdapter(ArrayList<Winner> winnersList){
            this.winnersList=winnersList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_winner_details,parent, false);
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(final ObjectHolder holder, int position) {
            // Each card shows four of the Winner's fields; the event id is kept but not displayed.
            final Winner winner=winnersList.get(position);
            holder.tvEventName.setText(winner.getEventName());
            holder.tvWinnerName.setText(winner.getRegistrantName());
            holder.tvWinnerPrize.setText(winner.getPrizeName());
            holder.tvRemarks.setText(winner.getRemarks());
        }

        @Override
        public int getItemCount() {
            return winnersList.size();
        }

        class ObjectHolder extends RecyclerView.ViewHolder {
            TextView tvWinnerName,tvWinnerPrize,tvEventName,tvRemarks;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvWinnerName = (TextView) itemView.findViewById(R.id.tv_winner_winnername);
                tvWinnerPrize = (TextView) itemView.findViewById(R.id.tv_winner_prizename);
                tvEventName = (TextView) itemView.findViewById(R.id.tv_winner_eventname);
                tvRemarks = (TextView) itemView.findViewById(R.id.tv_winner_remarks);
            }
        }
    }

    /**
     * Holds one element of the server's winners array; values come from the JSON keys named in the
     * PARAMETER_ constants.
     */
    class Winner{
        String registrantName,prizeName,eventId,remarks,eventName;

        public Winner(String eventId,String registrantName,String prizeName, String remarks, String eventName){
            this.eventId=eventId;
            this.registrantName=registrantName;
            this.prizeName=prizeName;
            this.remarks=remarks;
            this.eventName = eventName;
        }

        public String getEventId() {
            return eventId;
        }

        public String getRegistrantName() {
            return registrantName;
        }

        public String getPrizeName() {
            return prizeName;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getEventName() {
            return eventName;
        }
    }
}
