/*
 * Lists a student's current notices by syncing them from the server into a local NoticesDataSource
 * and showing them from there. The first onStart runs loadDetails, which sends the last sync time,
 * applies returned new, changed and deleted notices, saves a new sync time and binds what the
 * store then holds; later onStart calls only read the store through loadNoticesFromDB. The notices
 * field is shared by both loads and by openNotice, which starts the notice view for the tapped
 * position. An "id" argument other than -1 makes the first sync open that notice by itself.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.NoticesDataSource;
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

public class NoticeBoardFragment extends Fragment {

    View view;
    String studentID;
    ProgressDialog progressDialog;
    /**
     * Replaced by each load; openNotice indexes it by list position, so it must match the list
     * bound to the adapter.
     */
    List<Notice> notices;
    ListView lv;
    /**
     * Notice to open after the first sync, or -1 for none; reset after use so it opens only once.
     */
    int id;
    /**
     * Set after the first network reply even when parsing fails; from then on onStart reads only
     * the local store.
     */
    boolean loaded = false;
    // Opens the tapped notice; the list bound after a load and the one bound from the store share it.
    final AdapterView.OnItemClickListener openNotice = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Starts the notice screen through a custom action, passing the tapped notice's title,
            // id and data.
            Intent intent = new Intent("com.pelnevan.ioliteschoolerp_studentend.NOTICE_VIEW_ACTIVITY");
            intent.putExtra("noticetitle", notices.get(position).getTitle());
            intent.putExtra("noticeid", notices.get(position).getNotice_ID());
            intent.putExtra("noticedata", notices.get(position).getData());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_noticeboard, null);
        studentID = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID", "");
        // The fragment must be created with an arguments bundle; a missing "id" key reads as 0.
        id = getArguments().getInt("id");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The empty-state text stays hidden until a load finds no notices.
        getActivity().findViewById(R.id.txtnonotice).setVisibility(View.GONE);
        if (!loaded) loadDetails();
        else loadNoticesFromDB();
    }

    private void loadNoticesFromDB() {
        // Reads the store off the main thread; the list is bound in onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                NoticesDataSource dataSource = new NoticesDataSource(getActivity(), studentID);
                dataSource.open();
                notices = dataSource.getCurrentNotices();
                dataSource.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (notices.size() == 0) {
                    getActivity().findViewById(R.id.txtnonotice).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.noticelist).setVisibility(View.GONE);
                } else if (isAdded() && ((ListView) getActivity().findViewById(R.id.noticelist)).getAdapter() == null) {
                    // A new list view, or one that a failed load left empty, shows the stored
                    // notices, unless another section has replaced this one meanwhile.
                    lv = (ListView) getActivity().findViewById(R.id.noticelist);
                    lv.setAdapter(new NoticeAdapter(getActivity(), notices));
                    lv.setOnItemClickListener(openNotice);
                }
            }
        }.execute();
    }

    /**
     * Public entry for a fresh server sync; it runs loadDetails unchanged.
     */
    public void refreshDetails() {
        loadDetails();
    }

    public void loadDetails() throws SQLException {
        final SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
        String url = sp.getString("config-url", null);

        final NoticesDataSource dataSource = new NoticesDataSource(getActivity(), studentID);

        // Empty when this student has never synced; then no lastDate parameter is sent.
        String lastNoticeSyncDate = sp.getString("lastnoticesyncdate", "");

        // Taken before the request, so the saved sync time reflects when the request began rather
        // than when the reply arrived.
        final Date nextLastSyncDate = new Date();

        HashMap<String, String> lastSyncDate = null;
        if (!lastNoticeSyncDate.equals("")) {
            lastSyncDate = new HashMap<>();
            lastSyncDate.put("lastDate", lastNoticeSyncDate);
        }
        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(url + getResources().getString(R.string.noticelisturl), lastSyncDate, getActivity(), progressDialog, "Loading...", new Callback() {
            @Override
            public void getJSONData(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray noticesList = (JSONArray) jsonObject.get("notice");
                    dataSource.open();
                    // IDs held before this sync decide between update and insert, and which
                    // deletions apply.
                    Set<Integer> noticeIDsList = dataSource.getNoticeIDs();
                    for (int i = 0; i < noticesList.length(); i++) {
                        JSONObject notice = noticesList.getJSONObject(i);
                        int currentNoticeID = Integer.parseInt(notice.getString("noticeid"));
                        // Notices are stored with empty data; the server's list gives only id,
                        // title and the two dates.
                        Notice currentNotice = new Notice(currentNoticeID, notice.getString("title"), notice.getString("startdate"), notice.getString("enddate"), "");
                        if (noticeIDsList.contains(currentNoticeID)) {
                            // A notice already held is updated and its stored attachments are
                            // removed.
                            dataSource.updateNotice(currentNotice);
                            dataSource.deleteNoticeAttachments(currentNoticeID);
                        } else dataSource.insertNotice(currentNotice);
                    }

                    // Deleted ids are removed only when the store holds them; others are ignored.
                    JSONArray deletedNotes = (JSONArray) jsonObject.get("deletednotice");

                    int id;

                    for (int i = 0; i < deletedNotes.length(); i++) {
                        id = Integer.parseInt(deletedNotes.getJSONObject(i).getString("id"));
                        if (noticeIDsList.contains(id)) {
                            dataSource.deleteNotice(id);
                            dataSource.deleteNoticeAttachments(id);
                        }
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The saved time is the request start minus five minutes, so a request begun
                    // at 10:00:00 stores 09:55:00 and changes from just before it are fetched
                    // again next time, where the update path absorbs the repeats.
                    java.util.Date date = new java.util.Date(nextLastSyncDate.getTime() - 5 * 60 * 1000);
                    sp.edit().putString("lastnoticesyncdate", dateFormat.format(date)).commit();
                    Log.d("lastnoticesyncdate", "" + dateFormat.format(date));
                    // Expired notices are purged before the current ones are read back for
                    // display.
                    dataSource.deletePastNotice();

                    notices = dataSource.getCurrentNotices();
                    dataSource.close();

                    if (notices.size() == 0) {
                        getActivity().findViewById(R.id.txtnonotice).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.noticelist).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.txtnonotice).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.noticelist).setVisibility(View.VISIBLE);
                        lv = (ListView) getActivity().findViewById(R.id.noticelist);
                        lv.setAdapter(new NoticeAdapter(getActivity(), notices));
                        lv.setOnItemClickListener(openNotice);

                        if (NoticeBoardFragment.this.id != -1) {
                            int index = -1;
                            // Scans every row without breaking, so the last matching position
                            // wins.
                            for (int i = 0; i < notices.size(); i++) {
                                if (NoticeBoardFragment.this.id == notices.get(i).getNotice_ID()) {
                                    index = i;
                                }
                            }
                            if (index != -1) {
                                // Runs openNotice for the found position, exactly as if the user
                                // had tapped it.
                                lv.performItemClick(lv.getChildAt(index), index, lv.getAdapter().getItemId(index));
                            }
                            // Cleared even when no notice matched, so later syncs never open it.
                            NoticeBoardFragment.this.id = -1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the store is closed and the list keeps its previous
                    // contents.
                    dataSource.close();
                }
                loaded = true;
            }
        });
    }

    /**
     * Builds each row in code: the start date right-aligned above the title, both in white.
     */
    class NoticeAdapter extends ArrayAdapter<Notice> {
        private final List<Notice> noticeList;

        public NoticeAdapter(Context context, List<Notice> noticeList) {
            super(context, R.layout.drawer_list_item, noticeList);
            this.noticeList = noticeList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is built on every call; convertView is not used.
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.VERTICAL);

            TextView tvDate = new TextView(getActivity());
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                // Start dates are stored as yyyy-MM-dd and shown as dd-MM-yyyy.
                java.util.Date datestr = fmt.parse(noticeList.get(position).getStartDate());
                fmt = new SimpleDateFormat("dd-MM-yyyy");
                tvDate.setText(fmt.format(datestr));
            } catch (ParseException e) {
                // A date that does not parse is shown exactly as stored.
                tvDate.setText(noticeList.get(position).getStartDate());
            }
            tvDate.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.RIGHT;
            tvDate.setLayoutParams(param);

            row.addView(tvDate);

            TextView tvTitle = new TextView(getActivity());
            tvTitle.setText(noticeList.get(position).getTitle());
            tvTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
            tvTitle.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The title gets ten-pixel margins on the left, right and bottom, set apart from the
            // date above.
            param1.setMargins(10, 0, 10, 10);
            tvTitle.setLayoutParams(param1);

            row.addView(tvTitle);

            return row;
        }

    }


}
