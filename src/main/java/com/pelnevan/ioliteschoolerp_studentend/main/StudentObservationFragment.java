/*
 * Shows the student's observations in a list and keeps a local database copy in step with the
 * server through incremental fetches. loadDetails sends the last sync time, which is left out on
 * the first run. It applies the returned new, changed and deleted records through
 * ObservationDataSource and stores a new sync time. It then reads every stored observation back
 * and binds it to the list through ObservationAdapter. Tapping a row opens the diary item activity
 * with that observation's date and text. An observation ID passed in the fragment arguments is
 * opened automatically once after loading. The loaded flag stops onStart from fetching again after
 * a response has been handled; refreshDetails forces a new fetch.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.ObservationDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentObservationFragment extends Fragment{
    View view;
    List<Observation> observations;
    ListView lv;
    String studentID;
    ProgressDialog progressDialog; //For NetworkCall
    /**
     * Read in onCreateView with getInt, which yields 0, not -1, when the key is absent from the
     * arguments.
     */
    int id; //ID of the Observation to be opened directly, -1 if none.
    /**
     * Set after any response is handled, including one that failed to parse, so onStart does not
     * load again.
     */
    boolean loaded = false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.listview,null);
        //Getting student's ID
        SharedPreferences spUsers = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = spUsers.getString("currentStudentID","");
        id = getArguments().getInt("id"); //getting ID of the observation from the bundle.
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        //hide the "No items" text.
        getActivity().findViewById(R.id.txtnoitems).setVisibility(View.GONE);
        if(!loaded) {
            //loading details.
            loadDetails();
        }
    }
    public void refreshDetails(){
        //refresh method to force reload the observations and the listview.
        loadDetails();
    }
    public void loadDetails() throws SQLException {
        final ObservationDataSource datasource= new ObservationDataSource(getContext(), studentID);
        //Creating a new database instance for retrieving the data.
        final SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+ studentID, Context.MODE_PRIVATE);
        // An empty value means this student has never synced, so params stays null and the request
        // carries no lastDate.
        String lastSyncDate = sp.getString("lastobsyncdate", "");
        String url= sp.getString("config-url",null) + getResources().getString(R.string.observationurl);
        // Captured before the request is sent, so the saved sync time is based on when the fetch
        // started, not when its response arrived.
        final Date currentDate = new Date();
        HashMap<String, String> params = null;
        if(!lastSyncDate.equals("")) {
            params = new HashMap<>();
            params.put("lastDate", lastSyncDate);
        }

        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(url, params, getActivity(), progressDialog, new Callback() {
            @Override
            public void getJSONData(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    JSONArray jsonObservations = (JSONArray) jo.get("observations");
                    datasource.open();
                    // The IDs already in the local table decide between update and insert below,
                    // so an observation that is sent again is overwritten, not duplicated.
                    Set<Integer> currentObservations = datasource.getObservationIDs();
                    for (int i = 0; i < jsonObservations.length(); i++) {
                        JSONObject jobj = jsonObservations.getJSONObject(i);
                        int id = Integer.parseInt(jobj.getString("id"));
                        // Line breaks in the description (CRLF, CR or LF) become <br> before
                        // storage; \r\n is tried first so a CRLF pair yields one tag, not two.
                        Observation observation = new Observation(Integer.parseInt(jobj.getString("id")), jobj.getString("date"), jobj.getString("description").replaceAll("\\r\\n|\\r|\\n", "<br>"));
                        if (currentObservations.contains(id)) {
                            datasource.updateObservation(observation);
                        } else {
                            datasource.insertObservation(observation);
                        }
                    }
                    //Deleting the older observations.
                    JSONArray deletedObservations = (JSONArray) jo.get("deletedobservation");
                    // Deletions apply only to IDs that were stored when this sync began; unknown
                    // IDs are ignored.
                    for (int i = 0; i < deletedObservations.length(); i++) {
                        JSONObject jobj = deletedObservations.getJSONObject(i);
                        int id = Integer.parseInt(jobj.getString("id"));
                        if (currentObservations.contains(id)) {
                            datasource.deleteObservation(id);
                        }
                    }
                    SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    //update the last sync date.
                    Date lastSyncDate = new Date(currentDate.getTime() - 300000); //removing 5 minutes from the sync date.
                    sp.edit().putString("lastobsyncdate", sdfDB.format(lastSyncDate)).commit();
                    // The list is rebuilt from the whole local table, not from the response, so
                    // observations from earlier syncs stay visible.
                    observations = datasource.getAllObservations();
                    datasource.close();

                    if (observations.size() == 0) {
                        //if no observations are present, then show the textview saying "No Observations".
                        view.findViewById(R.id.txtnoitems).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.list).setVisibility(View.GONE);
                    } else {
                        //else show the listview with the details.
                        view.findViewById(R.id.txtnoitems).setVisibility(View.GONE);
                        view.findViewById(R.id.list).setVisibility(View.VISIBLE);

                        lv = (ListView) view.findViewById(R.id.list);
                        ObservationAdapter adapter = new ObservationAdapter(getContext(), observations);
                        lv.setAdapter(adapter);

                        // Reads the observations field by position, which matches the rows because
                        // the adapter was given the same list.
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                //open the observation when clicked
                                Intent intent = new Intent("com.pelnevan.ioliteschoolerp_studentend.DIARY_ITEM_VIEW_ACTIVITY");
                                intent.putExtra("activitytitle", "Student Observation");
                                intent.putExtra("date", observations.get(position).getDate());
                                intent.putExtra("data", observations.get(position).getDescription());
                                startActivity(intent);
                                //set the animations.
                                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                            }
                        });
                        // Here id is the field taken from the arguments; the loop variables named
                        // id above are scoped to their loops.
                        if(id != -1){
                            //open the observation with the given id directly.
                            int position =-1;
                            // Checks every item, so if an ID appeared twice the last position
                            // would win; position stays -1 when the observation is not stored.
                            for (int i = 0; i < observations.size(); i++) {
                                if((id == observations.get(i).getObservationID()))
                                    position = i;
                            }
                            Log.d("Position", String.valueOf(position));
                            if(position !=-1)
                                lv.performItemClick(lv.getChildAt(position), position, lv.getAdapter().getItemId(position));
                            // Reset so that later refreshes do not open the same observation
                            // again.
                            id =-1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response, or one lacking either array, skips the sync-date
                    // update and the list binding, so the next load asks for the same range again.
                    datasource.close();
                }
                loaded = true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
    //custom adapter for reading the observations into the listview.
    class ObservationAdapter extends ArrayAdapter<Observation> {

        public ObservationAdapter(Context context, List<Observation> values) {
            super(context, R.layout.drawer_list_item, values);
            this.context = context;
            this.observations = values;
        }

        private final Context context;
        private final List<Observation> observations;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and gives each row the same icon; only the title
            // text differs between items.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.image_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.image_list_title);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_list_image);
            imageView.setImageResource(R.drawable.studentobservation_small_icon);
            String strDate = observations.get(position).getDate();
            // The stored date is rewritten from year-month-day to day-month-year order;
            // parse(String) reads from the start and ignores trailing text, so a value with a time
            // part still converts.
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateObj = curFormater.parse(strDate);
                SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy");
                String newDateStr = postFormater.format(dateObj);
                textView.setText(newDateStr);
            } catch (ParseException e) {
                // A value that does not start with a yyyy-MM-dd date is shown exactly as stored.
                textView.setText(strDate);
            }
            return rowView;
        }
    }
}
