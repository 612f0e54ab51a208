/*
 * Shows the current student's medical reports as a list of dates, and opens the full report when a
 * row is tapped. The server address comes from per-student settings. The request goes through
 * NetworkCall with this activity as the Callback, so the reply text arrives in getJSONData.
 * getJSONData fills the shared medicalReports list, which ReportAdapter reads by position. The
 * loaded flag makes onStart fetch again on each return until a non-empty list has been shown,
 * while the refresh menu item always fetches.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalReportListActivity extends AppCompatActivity implements Callback {

    ProgressDialog progressDialog;
    ReportAdapter adapter;
    /**
     * Backing list for ReportAdapter; it is changed only in getJSONData, and each change is
     * followed by notifyDataSetChanged so the rows match it.
     */
    ArrayList<MedicalReport> medicalReports;
    RecyclerView recyclerView;
    /**
     * Becomes true only after a non-empty report array is shown, so an empty reply or a parse
     * failure leaves it false and the next onStart requests again.
     */
    boolean loaded = false;
    String studentID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_recyclerview);
        getSupportActionBar().setTitle("Medical Reports");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        medicalReports = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        SharedPreferences userFile = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        // Defaults to empty when no student is stored; it picks the per-student config file that
        // loadMedicalReports reads.
        studentID = userFile.getString("currentStudentID", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:
                refreshDetails();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, not only after onCreate, so this
        // flag is what stops a repeat download on return from the detail screen.
        if(!loaded){
            loadMedicalReports();
        }
    }

    void loadMedicalReports(){
        // Config is kept in one preferences file per student, named FILE_CONFIG followed by the
        // student ID.
        SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String configUrl = configFile.getString("config-url", "");
        // A new dialog is made per request and kept in the field so onDestroy can close the
        // current one.
        progressDialog = new ProgressDialog(this);
        // The address is the stored base URL with the medical-report path appended.
        NetworkCall.networkCall(configUrl + getString(R.string.url_medical_reports), null, this, progressDialog, this);
    }

    @Override
    public void getJSONData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            // The reply must be an object holding a "medicalreport" array; a missing key throws
            // and lands in the catch below.
            JSONArray jsonArray = jsonData.getJSONArray("medicalreport");

            TextView tvNoData = (TextView) findViewById(R.id.tv_no_data_available);
            // An empty array swaps the list for the no-data message; any earlier reports stay in
            // medicalReports but are hidden.
            if (jsonArray.length() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                tvNoData.setText("No Medical Reports Available !");
            } else {
                tvNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The shown reports are replaced only once an answer has arrived, so a refresh
                // without a connection leaves the rows and the list in step.
                medicalReports.clear();
                // Each element becomes one MedicalReport; getString throws if any of the eleven
                // keys is missing, which ends the loop with only the reports read so far in the
                // list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    MedicalReport report = new MedicalReport();
                    report.setBloodEx(item.getString("bloodex"));
                    report.setCardioEx(item.getString("cardiovascularex"));
                    report.setChestEx(item.getString("chestex"));
                    report.setDate(item.getString("date"));
                    report.setDental(item.getString("dental"));
                    report.setGeneralEx(item.getString("generalex"));
                    report.setHeight(item.getString("height"));
                    report.setRemarks(item.getString("remarks"));
                    report.setVision(item.getString("vision"));
                    report.setUrineEx(item.getString("urineex"));
                    report.setWeight(item.getString("weight"));
                    medicalReports.add(report);
                }
                adapter.notifyDataSetChanged();
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the adapter is still told to redraw, so the rows match whatever the
            // list holds at that point.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows show only each report's date, and the full record goes to the detail screen on tap.
     */
    class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

        @Override
        public ReportAdapter.ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.row_medical_report, parent, false);
            return new ReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReportViewHolder holder, int position) {
            holder.tvDate.setText(medicalReports.get(position).getDate());
        }

        @Override
        public int getItemCount() {
            return medicalReports.size();
        }

        class ReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TextView tvDate;

            ReportViewHolder(View view) {
                super(view);
                tvDate = (TextView) view.findViewById(R.id.tv_date);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The tapped row's adapter position picks the report; putExtra accepts the whole
                // object only if MedicalReport is Parcelable or Serializable.
                MedicalReport report = medicalReports.get(getAdapterPosition());
                Intent intent = new Intent(MedicalReportListActivity.this, MedicalReportDetailActivity.class);
                intent.putExtra("report", report);
                startActivity(intent);
                // This push-in pair is mirrored by the one in finish, so coming back slides the
                // other way.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        }
    }

    void refreshDetails(){
        // getJSONData empties the list when the new reports arrive.
        loadMedicalReports();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so it replaces the default closing transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running at destruction may leave its dialog up; cancelling it keeps the
        // dialog from outliving the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
