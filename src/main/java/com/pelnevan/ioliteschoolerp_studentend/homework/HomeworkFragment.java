/*
 * Shows the student's homework list in current and past sections, built from a local database that
 * each load first syncs with the server. loadDetails sends the last sync time when one is stored
 * and applies the returned new, changed and deleted items through HomeworkDataSource. It also
 * removes downloaded files of changed or deleted items, saves a new sync time and calls loadView.
 * loadView rebuilds the list from the database, opens HomeworkDetailsActivity for a tapped row
 * and, when the fragment was given a homework ID, opens that item once on its own. The loaded flag
 * keeps onStart from syncing again after the first response.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.HomeworkDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkFragment extends Fragment {

    View view;
    List<HomeworkItem> items;
    /**
     * Homework ID to open automatically once the list is built; -1 means none, and loadView resets
     * it to -1 after use.
     */
    private int id;
    /**
     * Set after every server response, even one that fails to parse, so onStart syncs only once
     * per fragment instance.
     */
    boolean loaded = false;
    String studentID;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homework,null);
        studentID = getActivity().getSharedPreferences(getString(R.string.FILE_USERS),Context.MODE_PRIVATE).getString("currentStudentID","");
        // getInt returns 0 when the arguments carry no id entry.
        id = getArguments().getInt("id");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The empty-list message stays hidden until loadView finds no homework.
        getActivity().findViewById(R.id.txtNoHomework).setVisibility(View.GONE);
        if(!loaded)
            loadDetails();
    }

    /**
     * Syncs and redraws regardless of the loaded flag.
     */
    public void refreshDetails() {
        loadDetails();
    }

    public void loadDetails() throws SQLException {
        final HomeworkDataSource datasource = new HomeworkDataSource(getActivity(),studentID);
        final SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,Context.MODE_PRIVATE);
        // Empty on the first run; in that case no lastDate is sent and params stays null.
        String lasthomeworksyncdate = sp.getString("lasthomeworksyncdate","");
        String url = sp.getString("config-url",null);
        final Date d = new Date();
        HashMap<String,String> params = null;
        if(!lasthomeworksyncdate.equals("")) {
            params = new HashMap<>();
            params.put("lastDate",lasthomeworksyncdate);
        }
        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(url + getResources().getString(R.string.homework_list), params,getActivity(), progressDialog,new Callback() {
            @Override
            public void getJSONData(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    JSONArray homeworks = (JSONArray) resultObj.get("assignment");

                    datasource.open();
                    // IDs stored before this sync. The update-or-insert choice and the deletion
                    // check both use this one snapshot.
                    Set<Integer> homeworkIDs = datasource.getHomeworkIDs();
                    for (int i = 0; i < homeworks.length(); i++) {
                        JSONObject homeworkObj = homeworks.getJSONObject(i);
                        int homeworkID = Integer.parseInt(homeworkObj.getString("id"));
                        // The type homework maps to 0 and anything else to 1. The status Completed
                        // maps to 1 and any other value to 0. The body is passed empty; the
                        // details screen fetches it when the stored body is empty.
                        int type = (homeworkObj.getString("type").equalsIgnoreCase("homework") ? 0 : 1);
                        int status = (homeworkObj.getString("status").equalsIgnoreCase("Completed") ? 1 : 0);
                        Homework homework = new Homework(homeworkID, homeworkObj.getString("title"), homeworkObj.getString("startdate"),
                                homeworkObj.getString("submissiondate"), homeworkObj.getString("subjectname"), homeworkObj.getInt("marks"),type,
                                "", homeworkObj.getString("submitteddate"), status, homeworkObj.getString("obtainedmarks"), homeworkObj.getString("remarks"));
                        // A known ID is updated, and its attachment records and downloaded files
                        // are dropped so that no old copy is opened for the changed item.
                        if (homeworkIDs.contains(homeworkID)) {
                            datasource.updateHomework(homework);
                            List<String> attachments = datasource.getHomeworkAttachments(homeworkID);
                            datasource.deleteHomeworkAttachments(homeworkID);
                            for (int j = 0; j < attachments.size(); j++) {
                                String root = Environment.getExternalStorageDirectory().toString();
                                File myDir = new File(root + "/IOLITE");
                                File attachment = new File(myDir, attachments.get(j));
                                // Only names that resolve inside the IOLITE folder are deleted,
                                // the same check the details screen applies before writing.
                                if (isWithinDirectory(myDir, attachment) && attachment.exists()) {
                                    attachment.delete();
                                }
                            }
                        } else {
                            datasource.insertHomework(homework);
                        }
                    }

                    // Items removed on the server are deleted locally, with their attachment
                    // records and files, only if they were stored before this sync.
                    JSONArray deletedHomeworksArray = (JSONArray) resultObj.get("deletedassignment");

                    try {
                        for (int i = 0; i < deletedHomeworksArray.length(); i++) {
                            JSONObject deletedHomeworkObj = deletedHomeworksArray.getJSONObject(i);

                            int homeworkID = Integer.parseInt(deletedHomeworkObj.getString("id"));
                            if (homeworkIDs.contains(homeworkID)) {
                                datasource.deleteHomework(homeworkID);

                                List<String> attachments = datasource.getHomeworkAttachments(homeworkID);
                                datasource.deleteHomeworkAttachments(homeworkID);
                                for (int j = 0; j < attachments.size(); j++) {
                                    String root = Environment.getExternalStorageDirectory().toString();
                                    File myDir = new File(root + "/IOLITE");
                                    File attachment = new File(myDir, attachments.get(j));
                                    if (isWithinDirectory(myDir, attachment) && attachment.exists()) {
                                        attachment.delete();
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {

                    }
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // next sync starts five minutes before this request

                    Date date = new Date(d.getTime()-300000);
                    // commit writes the sync time synchronously, before the list is redrawn.
                    sp.edit().putString("lasthomeworksyncdate",sdf.format(date)).commit();
                    Log.d("lasthomeworksyncdate",""+sdf.format(date));
                    loadView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loaded = true;
            }
        });
    }

    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the current and past lists from the database, which decides the split, and builds a
     * new adapter on each call.
     */
    void loadView() {
        HomeworkDataSource datasource = new HomeworkDataSource(getActivity(),studentID);
        datasource.open();
        final List<Homework> currentHomeworkList = datasource.getCurrentHomeWork();
        final List<Homework> pastHomework = datasource.getPastHomeWork();
        datasource.close();

        Log.d("SIZE", "" + currentHomeworkList.size() + " " + pastHomework.size());
        // When both lists are empty, the message replaces the list view.
        if(currentHomeworkList.size() == 0 && pastHomework.size() == 0) {
            getActivity().findViewById(R.id.txtNoHomework).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.homework_list).setVisibility(View.GONE);
            return;
        } else {
            getActivity().findViewById(R.id.txtNoHomework).setVisibility(View.GONE);
            getActivity().findViewById(R.id.homework_list).setVisibility(View.VISIBLE);
        }
        // Rows run header, current items, header, past items, so with n current items the headers
        // sit at positions 0 and n + 1.
        items = new ArrayList<>();
        items.add(new Header("Current"));
        for(Homework homework: currentHomeworkList) {
            items.add(new HomeworkListItem(homework));
        }

        items.add(new Header("Past"));
        for(Homework homework: pastHomework) {
            items.add(new HomeworkListItem(homework));
        }
        ListView homeworkList = (ListView) getActivity().findViewById(R.id.homework_list);
        ListAdapter adapter = new TwoTextArrayAdapter(getActivity(), items);
        homeworkList.setAdapter(adapter);
        homeworkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Pos",""+position);
                Intent i = new Intent(getActivity(), HomeworkDetailsActivity.class);
                // Maps a position back to its item while skipping both headers: with 3 current
                // items, position 2 opens current index 1 and position 5 opens past index 0.
                if(position>currentHomeworkList.size())
                    i.putExtra("homework", pastHomework.get(position-2-currentHomeworkList.size()));
                else
                    i.putExtra("homework", currentHomeworkList.get(position-1));
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
            }
        });
        // Finds the requested homework's row with the same offsets, current index i at i + 1 and
        // past index i at current size + i + 2, then simulates a click on it.
        if(this.id != -1) {
            int firstVisibleItemPos = -1;
            for(int i =0; i < currentHomeworkList.size(); i++) {
                if(this.id == currentHomeworkList.get(i).getHomeworkID()) {
                    firstVisibleItemPos = i+1;
                }
            }
            if(firstVisibleItemPos == -1) {
                for(int i = 0; i < pastHomework.size(); i++) {
                    if(this.id == pastHomework.get(i).getHomeworkID()) {
                        firstVisibleItemPos = currentHomeworkList.size()+i+2;
                    }
                }
            }
            if(firstVisibleItemPos != -1)
                homeworkList.performItemClick(homeworkList.getChildAt(firstVisibleItemPos), firstVisibleItemPos, homeworkList.getAdapter().getItemId(firstVisibleItemPos));
            // Cleared so the automatic open happens only once.
            this.id = -1;
        }
    }
    /**
     * Cancels the sync dialog if it is still showing when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();

    }

}
