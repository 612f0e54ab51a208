/*
 * Lists the seating arrangement for one exam, showing subject, formatted time and room per row.
 * Each onStart reads the local seating store for the current student and exam. A null result
 * triggers a server request, whose "seatingarrangement" array is inserted and read back. Refresh
 * deletes the stored rows on a background thread and then reloads. The data source opened in
 * loadDetails stays open across the asynchronous request and is closed in its callback.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.ExamSeatingDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamSeatingViewActivity extends AppCompatActivity {
    private String examname;
    private int examId;
    String studentID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        Intent intent = getIntent();
        examname = intent.getStringExtra("examname");
        examId = intent.getIntExtra("examid", -1);
        getSupportActionBar().setTitle(examname);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences pref = getSharedPreferences(
                getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentID = pref.getString("currentStudentID", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh:
                refreshDetails();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // There is no loaded flag here, so every onStart hides the message and re-reads the store.
        findViewById(R.id.txtnoitems).setVisibility(View.GONE);
        loadDetails();
    }

    public void refreshDetails() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ExamSeatingViewActivity.this);
                progressDialog.setMessage("Checking for new details...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // This source takes the student ID in its constructor, so the delete call only
                // needs the exam ID.
                ExamSeatingDataSource examseatingsource = new ExamSeatingDataSource(studentID, ExamSeatingViewActivity.this);
                examseatingsource.open();
                examseatingsource.deleteExamSeating(examId);
                examseatingsource.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                loadDetails();
            }
        }.execute();
    }

    public void loadDetails() {
        final ExamSeatingDataSource datasource = new ExamSeatingDataSource(studentID, this);
        SharedPreferences pref = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String configURL = pref.getString("config-url", null);

        // On the network path this open connection is closed inside the callback, in both the
        // success and exception branches.
        datasource.open();
        List<ExamSeating> list = datasource.getExamSeating(examId);
        // Only null goes to the server. An empty list is shown as an empty list, with no message.
        if (list != null) {
            // The store is queried a second time rather than reusing list.
            loadSeatingInView(datasource.getExamSeating(examId));

            datasource.close();
        } else {

            HashMap<String, String> param = new HashMap<>();
            param.put("examId", String.valueOf(examId));
            progressDialog = new ProgressDialog(this);
            NetworkCall.networkCall(configURL
                            + getResources()
                            .getString(R.string.examseatingarrangementurl),
                    param, this, progressDialog, new Callback() {

                        @Override
                        public void getJSONData(String JSON) {
                            try {
                                JSONObject jobj = new JSONObject(JSON);
                                // The insert uses the connection opened before the request, and
                                // the rows are then read back from it for display.
                                datasource.insertExamSeating(examId, jobj.getJSONArray("seatingarrangement"));
                                loadSeatingInView(datasource.getExamSeating(examId));

                                datasource.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                datasource.close();
                            }
                        }
                    });
        }
    }

    /**
     * Each call to getView inflates a fresh row and ignores convertview, so rows are never
     * recycled.
     */
    class ExamSeatingAdapter extends ArrayAdapter<ExamSeating> {

        private final Context context;
        private final List<ExamSeating> seatinglist;

        public ExamSeatingAdapter(Context context, List<ExamSeating> seatinglist) {
            super(context, R.layout.drawer_list_item, seatinglist);
            this.context = context;
            this.seatinglist = seatinglist;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            LayoutInflater itemInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = itemInflater.inflate(R.layout.exam_seating, parent,
                    false);
            // Even positions (0, 2, 4 and so on) get the grey background, which alternates the row
            // colours.
            if(position%2==0){
                itemView.setBackgroundColor(getResources().getColor(R.color.borderGrey));
            }
            TextView tvSubject = (TextView) itemView
                    .findViewById(R.id.examSeatingSubject);
            TextView tvTime = (TextView) itemView
                    .findViewById(R.id.examSeatingTime);
            TextView tvRoom = (TextView) itemView
                    .findViewById(R.id.examSeatingRoom);

            tvSubject.setText(seatinglist.get(position).getSubject());
            try{
                // Reverse the date part and keep the time part as it is
                String[] dateAndTime=seatinglist.get(position).getDateTime().split(" ");
                String[] date=dateAndTime[0].split("-");
                // A value "A-B-C T" is shown as "C-B-A T". If there are fewer than two
                // space-separated parts or fewer than three dash-separated date parts, the index
                // throws. The exception is logged and the time view keeps its layout text.
                tvTime.setText(date[2]+"-"+date[1]+"-"+date[0] +" "+dateAndTime[1]);
            }catch (Exception e){
                e.printStackTrace();
            }
            tvRoom.setText(seatinglist.get(position).getRoomName());

            return itemView;
        }

    }

    public void loadSeatingInView(List<ExamSeating> list) {
        // Null is the only case that shows the "not available" message and hides the list.
        if (list == null) {
            TextView txtnoitems = (TextView) findViewById(R.id.txtnoitems);
            txtnoitems.setText("Seating Arrangement Not Available");
            txtnoitems.setVisibility(View.VISIBLE);
            findViewById(R.id.list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.list).setVisibility(View.VISIBLE);

            ListView listview = (ListView) findViewById(R.id.list);
            ExamSeatingAdapter adapter = new ExamSeatingAdapter(this, list);
            listview.setAdapter(adapter);
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
    /**
     * Shared by the refresh dialog and the network-call dialog, so onDestroy cancels whichever was
     * created last.
     */
    ProgressDialog progressDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog left showing so it does not outlive the destroyed activity.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
