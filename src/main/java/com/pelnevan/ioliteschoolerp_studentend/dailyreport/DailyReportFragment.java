/*
 * Shows the current student's daily work as a list, syncing it from the server into the local
 * database before it is shown. onCreateView builds the list and reads the student ID and an
 * optional report id, and onStart calls loadDetails. The network callback in loadDetails writes
 * added, changed and removed reports into DailyReportDataSource, stores a new sync time and calls
 * loadView. loadView reloads every row from the database into the shared dailyReports list that
 * the inner adapter reads, toggles the empty-state text, and may open one report's details.
 */
package com.pelnevan.ioliteschoolerp_studentend.dailyreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DailyReportDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyReportFragment extends Fragment {

    RecyclerView recyclerView;
    DailyReportAdapter adapter;
    View view;
    /**
     * Rows the adapter reads on every bind and count; loadView replaces this list rather than
     * filling it, which works because the adapter always reads the field.
     */
    List<DailyReport> dailyReports;
    boolean loaded = false;
    /**
     * Report to open automatically once data is loaded; -1 means none, and loadView resets it to
     * -1 after its first check so later reloads don't reopen the screen.
     */
    private int id;
    /**
     * Created anew for each loadDetails call and kept only so onDestroy can cancel the latest one.
     */
    ProgressDialog progressDialog;
    /**
     * Scopes the per-student config preferences file and every database query; empty when no
     * current student has been saved.
     */
    String studentID;


    public DailyReportFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.layout_recyclerview, null);

        // Starts empty so getItemCount works before the first load finishes.
        dailyReports = new ArrayList<>();
        adapter = new DailyReportAdapter();

        recyclerView  = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SharedPreferences users = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = users.getString("currentStudentID", "");
        // Requires an arguments Bundle; when it lacks "id", getInt returns 0 and loadView will
        // look for a report with ID 0.
        id = getArguments().getInt("id");


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loaded becomes true only inside the network callback, so later starts skip the request
        // and keep the placeholder or list that loadView chose. refreshDetails always reloads.
        if(!loaded) {
            // The placeholder is hidden until loadView shows it again when there are no rows.
            getActivity().findViewById(R.id.tv_no_data_available).setVisibility(View.GONE);
            loadDetails();
        }
    }

    /**
     * Reloads whatever the value of loaded, for callers that want fresh data after the first
     * start.
     */
    public void refreshDetails(){
        loadDetails();
    }

    /**
     * Sends the last sync time, if any, to the configured base URL plus the daily report path and
     * applies the reply in the callback. The start time is captured in date before the call, so
     * the stored sync time does not depend on how long the reply takes.
     */
    public void loadDetails() throws SQLException {
        DailyReportDataSource datasource = new DailyReportDataSource(getActivity(), studentID);


        // Config is kept per student by appending the student ID to the file name; config-url is
        // the server base URL, null if never set.
        SharedPreferences file = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);

        String lastSyncDate = file.getString("lastdailyreportsyncdate", "");
        HashMap<String, String> datesubmit = null;
        String url = file.getString("config-url", null);
        Date date = new Date();
        // With no stored sync time the request carries no parameters at all; otherwise it sends
        // lastDate.
        if(!lastSyncDate.equals("")) {
            datesubmit = new HashMap<>();
            datesubmit.put("lastDate", lastSyncDate);
        }
        progressDialog = new ProgressDialog(getActivity());
            NetworkCall.networkCall(url+getResources().getString(R.string.url_dailyreportlist), datesubmit, getActivity(),progressDialog, new Callback() {
                @Override
                public void getJSONData(String json) {
                    try {
                        JSONObject jsonResponse = new JSONObject(json);

                        JSONArray dailyworkArray = (JSONArray) jsonResponse.get("dailywork");

                        DailyReport d;

                        // Opened inside the callback and closed after the try, so both the success
                        // and JSON-error paths release it.
                        datasource.open();

                        // IDs already stored decide, per report, between update and insert, and
                        // also limit which deletions are applied.
                        Set<Integer> existingDailyReportIDs = datasource.getdailyreportIDs();

                        for (int i = 0; i < dailyworkArray.length(); i++) {

                            JSONObject daily = dailyworkArray.getJSONObject(i);

                            int id = Integer.parseInt(daily.getString("id"));
                            String startDate = daily.getString("startdate");
                            String submissionDate = daily.getString("submissiondate");

                            // The start date's three dash-separated parts are reversed, so
                            // first-second-third is stored as third-second-first; fewer than three
                            // parts throws ArrayIndexOutOfBoundsException.
                            String dateSplits[] = startDate.split("-");
                            startDate = dateSplits[2] + "-" + dateSplits[1] + "-" + dateSplits[0];

                            Log.d("DATE", submissionDate);
                            // Empty and N/A submission dates are stored unchanged; any other value
                            // is reversed the same way.
                            if(!submissionDate.equals("") && !submissionDate.equals("N/A")) {
                                dateSplits = submissionDate.split("-");
                                submissionDate = dateSplits[2] + "-" + dateSplits[1] + "-" + dateSplits[0];
                            }

                            String subject = daily.getString("subjectname");
                            String chapter = daily.getString("chaptername");

                            // Only ID, dates, subject and chapter come from the reply; the other
                            // fields are stored as empty strings.
                            d = new DailyReport(id, "", startDate, submissionDate, subject, "", "", chapter);

                            if (existingDailyReportIDs.contains(d.getDailyReportID())) {
                                datasource.updateDailyReport(d);
                                // Attachment names are read before their rows are deleted, since
                                // afterwards the list would be empty and the files would stay on
                                // disk.
                                List<String> fileList = datasource.getDailyReportAttachments(d.getDailyReportID());
                                datasource.deleteDailyReportAttachments(d.getDailyReportID());
                                for(int j = 0; j < fileList.size(); j+=1) {
                                    String ExternalStorageDirectoryPath = Environment
                                            .getExternalStorageDirectory()
                                            .toString();
                                    // Attachment files sit by name in the IOLITE folder at the
                                    // root of external storage; names with no file there are
                                    // skipped.
                                    File targetDirector = new File(ExternalStorageDirectoryPath + "/IOLITE");
                                    File f = new File(targetDirector, fileList.get(j));

                                    if (f.exists()) {
                                        f.delete();

                                    }
                                }
                            } else {
                                datasource.insertDailyReport(d);
                            }
                        }


                        // get throws JSONException when the reply has no deleteddailywork key,
                        // which skips the sync-time update and loadView.
                        JSONArray jsondeletedailyworkArray = (JSONArray) jsonResponse.get("deleteddailywork");

                        // A non-numeric id here ends the loop early; remaining deletions are
                        // skipped but the sync time is still saved.
                        try {
                            for (int i = 0; i < jsondeletedailyworkArray.length(); i++) {

                                JSONObject deletedDailyReport = jsondeletedailyworkArray.getJSONObject(i);

                                int id = Integer.parseInt(deletedDailyReport.getString("id"));
                                // IDs the device never stored are ignored.
                                if (existingDailyReportIDs.contains(id)) {
                                    datasource.deleteDailyReport(id);
                                    Log.d("DELETED", "YES");
                                    List<String> fileList = datasource.getDailyReportAttachments(id);
                                    datasource.deleteDailyReportAttachments(id);
                                    for(int j = 0; j < fileList.size(); j+=1) {
                                        String ExternalStorageDirectoryPath = Environment
                                                .getExternalStorageDirectory()
                                                .toString();
                                        File targetDirector = new File(ExternalStorageDirectoryPath + "/IOLITE");
                                        File f = new File(targetDirector, fileList.get(j));

                                        if (f.exists()) {
                                            f.delete();
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException ex) {

                        }

                        // Stores the request start time minus five minutes, so a request begun at
                        // 10:00:00 stores 09:55:00 as the next lastDate.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long timeInMillis = date.getTime();
                        Date before5Min = new Date(timeInMillis - 5 * 60 * 1000);
                        file.edit().putString("lastdailyreportsyncdate", sdf.format(before5Min)).commit();
                        loadView();
                    } catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Runs on both the success and JSON-error paths, so a failed parse also stops
                    // onStart from requesting again.
                    datasource.close();
                    loaded = true;
                }
            });
    }

    /**
     * Reads every stored report for the student, not only the ones just synced, and swaps them
     * into the adapter.
     */
    private void loadView() {

        DailyReportDataSource dataSource = new DailyReportDataSource(getActivity(), studentID);
        dataSource.open();
        dailyReports = dataSource.getAllDailyReport();
        dataSource.close();
        adapter.notifyDataSetChanged();
        // With no rows the empty-state text replaces the list; otherwise the list is shown and the
        // text hidden.
        if(dailyReports.size() == 0){
            getActivity().findViewById(R.id.tv_no_data_available).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.recyclerview).setVisibility(View.GONE);
        }
        else {
            getActivity().findViewById(R.id.tv_no_data_available).setVisibility(View.GONE);
            getActivity().findViewById(R.id.recyclerview).setVisibility(View.VISIBLE);
            // Finds the position of the report passed in the arguments and opens its details; if
            // it isn't stored nothing opens, and id is cleared either way.
            if(id != -1) {
                int pos = -1;
                for (int i = 0; i < dailyReports.size(); i += 1) {
                    if (id == dailyReports.get(i).getDailyReportID()) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    System.out.println("Not : pos=" + pos);
                    Intent intent = new Intent(getActivity(), DailyReportDetailsActivity.class);
                    intent.putExtra("id", dailyReports.get(pos).getDailyReportID());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
                id = -1;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog still showing when the fragment is destroyed, such as when the reply
        // has not yet arrived.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Reads dailyReports from the enclosing fragment on every call, so notifyDataSetChanged after
     * loadView reassigns the list is enough to redraw.
     */
    class DailyReportAdapter extends RecyclerView.Adapter<DailyReportAdapter.DailyReportViewHolder> {

        @Override
        public int getItemCount() {
            return dailyReports.size();
        }

        @Override
        public void onBindViewHolder(DailyReportViewHolder viewHolder, int i) {

            // The side stripe cycles through three colours by position: row 4 gives 4 % 3 = 1, so
            // light red.
            switch(i%3) {
                case 0:
                    viewHolder.vLine.setBackgroundColor(getResources().getColor(R.color.border_blue));
                    break;
                case 1:
                    viewHolder.vLine.setBackgroundColor(getResources().getColor(R.color.lightred));
                    break;
                case 2:
                    viewHolder.vLine.setBackgroundColor(getResources().getColor(R.color.leaveColor));
                    break;
                default:
                    viewHolder.vLine.setBackgroundColor(getResources().getColor(R.color.border_blue));
                    break;
            }

            DailyReport d = dailyReports.get(i);

            viewHolder.tvChapter.setText(d.getChapter());
            viewHolder.tvSubject.setText(d.getSubject());


            String startDate = d.getStartDate();
            String submissionDate = d.getSubmissionDate();

            // Reverses the stored dash-separated parts again, so a value stored as
            // third-second-first is shown as first-second-third; real submission dates get the
            // same reversal below.
            String dateSplits[] = startDate.split("-");
            startDate = dateSplits[2] + "-" + dateSplits[1] + "-" + dateSplits[0];

            if(!submissionDate.equals("") && !submissionDate.equals("N/A")) {
                dateSplits = submissionDate.split("-");
                submissionDate = dateSplits[2] + "-" + dateSplits[1] + "-" + dateSplits[0];
            }

            viewHolder.tvStartDate.setText(startDate);
            viewHolder.tvSubmissionDate.setText(submissionDate);

            // Visibility follows the stored value, hiding the field for empty or N/A dates; it is
            // set both ways because holders are reused across rows.
            if(d.getSubmissionDate().equals("") || d.getSubmissionDate().equals("N/A")) {
                viewHolder.tvSubmissionDate.setVisibility(View.GONE);
            }
            else {
                viewHolder.tvSubmissionDate.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public DailyReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates against the parent without attaching, so the RecyclerView adds the row
            // itself.
            View view = getActivity().getLayoutInflater().inflate(R.layout.row_daily_report, viewGroup, false);
            DailyReportViewHolder holder = new DailyReportViewHolder(view);

            return holder;
        }

        class DailyReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TextView tvChapter;
            TextView tvSubject;
            TextView tvStartDate;
            TextView tvSubmissionDate;
            View vLine;

            DailyReportViewHolder(View view) {
                super(view);

                tvChapter = (TextView) view.findViewById(R.id.tv_chapter);
                tvSubject = (TextView) view.findViewById(R.id.tv_subject);
                tvStartDate = (TextView) view.findViewById(R.id.tv_startdate);
                tvSubmissionDate = (TextView) view.findViewById(R.id.tv_enddate);
                vLine = view.findViewById(R.id.v_line);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {


                Intent whichDetails = new Intent(getActivity(), DailyReportDetailsActivity.class);

                // getAdapterPosition maps the tapped holder to its current row in dailyReports.
                whichDetails.putExtra("id", dailyReports.get(getAdapterPosition()).getDailyReportID());
                startActivity(whichDetails);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
            }
        }
    }
}
