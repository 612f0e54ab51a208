/*
 * Lists the current student's notifications and keeps them in sync with the server incrementally.
 * onCreateView reads the student ID and an "id" argument naming a notification to open
 * automatically, and it opens a data source that is used for attachment writes. On first start,
 * loadDetails posts the last sync time and handles the response in its callback: it inserts or
 * updates each notification, replaces its attachments, removes the deleted IDs, stores a new sync
 * time, binds the list and opens the requested notification. On later starts, the fragment only
 * rereads the database in the background to decide whether to show the empty-list message.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.pelnevan.ioliteschoolerp_studentend.database.NotificationsDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NOTIFICATIONS FRAGMENT
 */

public class NotificationFragment extends Fragment {

    ListView lv;
    List<Notification> notifications;
    NotificationsDataSource dataSource;

    View view;
    String studentID;
    /**
     * Holds the notification to open after the first sync, with -1 meaning none; it is reset to -1
     * after use so later refreshes do not open it again.
     */
    int id;
    ProgressDialog progressDialog;
    /**
     * Set at the end of the network callback, even after a JSON error, so any later onStart uses
     * only the database path.
     */
    boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.listview, null);

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = prefs.getString("currentStudentID", "");

        id = getArguments().getInt("id");
        dataSource = new NotificationsDataSource(getActivity(), studentID);
        dataSource.open();

        return view;
    }
    @Override
    public void onStart() {
        super.onStart();

        // Hides the empty-list message before loading; the load paths show it again only when no
        // notifications exist.
        getActivity().findViewById(R.id.txtnoitems).setVisibility(View.GONE);
        if (!loaded) {
            loadDetails();
        } else {
            loadNotificationsFromDB();
        }
    }

    /**
     * Reads all notifications on a background thread through its own short-lived data source. The
     * UI-thread step only switches to the empty-message state and leaves any adapter already set
     * on the list unchanged.
     */
    private void loadNotificationsFromDB() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NotificationsDataSource notificationsDataSource = new NotificationsDataSource(getActivity(), studentID);
                notificationsDataSource.open();
                notifications = notificationsDataSource.getAllNotifications();
                notificationsDataSource.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (notifications.size() == 0) {
                    getActivity().findViewById(R.id.txtnoitems).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.list).setVisibility(View.GONE);

                }
            }
        };

        task.execute();
    }

    /**
     * Runs the same full network sync as the first load.
     */
    public void refreshDetails() {
        loadDetails();
    }

    public void loadDetails() throws SQLException {
        String url;
        // Stays null when no sync time is stored, so the first request carries no lastDate
        // parameter.
        HashMap<String, String> data = null;

        final SharedPreferences prefs = getActivity().getSharedPreferences(this.getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);
        url = prefs.getString("config-url", null);

        // A second data source, opened and closed inside the callback, is used for the
        // notification rows. The fragment's own dataSource, opened in onCreateView, handles the
        // attachment rows.
        final NotificationsDataSource datasource = new NotificationsDataSource(getActivity(), studentID);

        String lastDate = prefs.getString("lastnotificationsyncdate", "");
        // Taken before the request is sent, so the stored sync time is based on when the request
        // started rather than when the response arrived.
        final Date syncDate = new Date();
        if (!lastDate.equals("")) {
            data = new HashMap<>();
            data.put("lastDate", lastDate);
        }
        String notificationurl = url+getResources().getString(R.string.notificationurl);

        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(notificationurl, data, getActivity(), progressDialog,
                new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Expects "notifications" and "deletednotification" arrays. IDs and
                            // priority arrive as strings and are parsed to ints.
                            JSONArray jarray = (JSONArray) jsonObject.get("notifications");

                            datasource.open();
                            // Existing IDs are read once before the loop; they decide between
                            // update and insert, and they also limit which deletions are applied.
                            Set<Integer> list = datasource.getNotificationIDs();
                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject jsonObject1 = jarray.getJSONObject(i);
                                // Line breaks in the subject become HTML breaks. "A\r\nB" becomes
                                // "A<br>B", because the \r\n alternative is tried first and yields
                                // one <br> rather than two.
                                Notification notification = new Notification(Integer.parseInt(jsonObject1.getString("id")), jsonObject1.getString("date"), jsonObject1.getString("teacher-name"),
                                        jsonObject1.getString("subject").replaceAll("\\r\\n|\\r|\\n", "<br>"), Integer.parseInt(jsonObject1.getString("priority")), jsonObject1.getString("data"));
                                JSONArray jsonArray = jsonObject1.getJSONArray("attachment");
                                List<Notification.Attachment> attachmentList = new ArrayList<>();
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject att = jsonArray.getJSONObject(j);
                                    Notification.Attachment attachment = notification.new Attachment();
                                    attachment.setLink(att.getString("link"));
                                    attachment.setName(att.getString("name"));
                                    attachmentList.add(attachment);
                                }
                                // For a known notification, the row is updated and its old
                                // attachments are deleted before the new ones are inserted, so the
                                // attachment set is replaced rather than merged.
                                if (list.contains(notification.getNotification_ID())) {
                                    datasource.updateNotification(notification);
                                    dataSource.deleteNotificationAttachments(notification.getNotification_ID());
                                    dataSource.insertNotificationAttachments(attachmentList, notification.getNotification_ID());
                                } else {
                                    datasource.insertNotification(notification);
                                    dataSource.insertNotificationAttachments(attachmentList, notification.getNotification_ID());
                                }
                            }

                            JSONArray jarray1 = (JSONArray) jsonObject.get("deletednotification");

                            for (int i = 0; i < jarray1.length(); i++) {
                                JSONObject jo = jarray1.getJSONObject(i);
                                int id = Integer.parseInt(jo.getString("id"));

                                // Only IDs present in the set taken before the loop are deleted;
                                // unknown IDs are ignored.
                                if (list.contains(id)) {
                                    datasource.deleteNotification(id);
                                    dataSource.deleteNotificationAttachments(id);
                                }
                            }


                            // Rereads the full list after the changes, so the list shows the
                            // merged database state rather than only the server response.
                            notifications = datasource.getAllNotifications();

                            datasource.close();

                            SimpleDateFormat sdfActual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Save date to prefs
                            Date d = new Date(syncDate.getTime()- 5*60*1000);
                            String date = sdfActual.format(d);
                            // commit writes synchronously, so the new time is on disk before the
                            // list is bound.
                            prefs.edit().putString("lastnotificationsyncdate", date).commit();
                            Log.d("lastnotisyncdate", "" + sdfActual.format(d));
                            Log.d("NOT SIZE", ""+notifications.size());
                            if (notifications.size() == 0) {

                                getActivity().findViewById(R.id.txtnoitems).setVisibility(View.VISIBLE);
                                getActivity().findViewById(R.id.list).setVisibility(View.GONE);
                            } else {
                                getActivity().findViewById(R.id.txtnoitems).setVisibility(View.GONE);
                                getActivity().findViewById(R.id.list).setVisibility(View.VISIBLE);
                                lv = (ListView) getActivity().findViewById(R.id.list);
                                NotificationAdapter adapter = new NotificationAdapter(getActivity(), notifications);
                                lv.setAdapter(adapter);
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                        Notification not = notifications.get(position);
                                        // The activity is started through an action string.
                                        // NotificationViewActivity reads these extras, and an
                                        // activitytitle of "Notification" makes it load the
                                        // attachments by ID.
                                        Intent intent = new Intent("com.pelnevan.ioliteschoolerp_studentend.NOTIFICATION_VIEW_ACTIVITY");
                                        intent.putExtra("activitytitle", "Notification");
                                        intent.putExtra("title", not.getSubject());
                                        intent.putExtra("date", not.getDate());
                                        intent.putExtra("data", not.getData());
                                        intent.putExtra("staff", not.getTeacherName());
                                        intent.putExtra("id", not.getNotification_ID());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                                    }
                                });
                                // Scans for the requested ID, keeping the last match, then
                                // simulates a tap on that row, which runs the click listener above
                                // and opens the view activity.
                                if (id != -1) {
                                    int pos = -1;
                                    for (int i = 0; i < notifications.size(); i++) {
                                        if (id == notifications.get(i).getNotification_ID())
                                            pos = i;
                                    }
                                    if (pos != -1) {
                                        lv.performItemClick(lv.getChildAt(pos),
                                                pos,
                                                lv.getAdapter().getItemId(pos));
                                    }
                                    id = -1;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Releases the callback's data source on a JSON error; the fragment's
                            // own dataSource stays open until onDestroy.
                            datasource.close();
                        }

                        loaded = true;
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the data source opened in onCreateView.
        dataSource.close();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    /**
     * Each row shows the notification icon and the subject text for its position in the list
     * passed in.
     */
    class NotificationAdapter extends ArrayAdapter<Notification> {
        private final Context context;
        private final List<Notification> nots;

        public NotificationAdapter(Context context, List<Notification> nots) {
            super(context, R.layout.drawer_list_item, nots);
            this.context = context;
            this.nots = nots;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.image_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.image_list_title);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_list_image);
            imageView.setImageResource(R.drawable.notification_small_icon);
            textView.setText(nots.get(position).getSubject());
            return rowView;
        }
    }
}
