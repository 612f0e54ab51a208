/*
 * Shows the current student's diary entries as a list, syncing them from the configured home
 * server into a local DiaryDataSource before each display. onStart runs loadDetails once per
 * activity instance, guarded by loaded, and the refresh menu item runs it again on demand. Each
 * sync sends the stored last-sync time once one exists, applies the returned new, changed and
 * deleted entries to the local store, and then rebuilds the list from the whole local store.
 * Tapping a row opens a detail screen, and an "id" extra given at launch makes the first populated
 * load open that entry automatically.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DiaryDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    String studentID;

    /**
     * Set true at the end of every sync callback, even after a JSON failure, so a later onStart
     * does not fetch again; only the refresh item does.
     */
    boolean loaded=false;
    List<DiaryItem> diaryItems;
    ListView lv;

    /**
     * id is the diary id to open automatically after loading, or -1 when the launching intent has
     * no "id" extra.
     */
    int notType,id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        getSupportActionBar().setTitle("Student Diary");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences users=getSharedPreferences(getString(R.string.FILE_USERS),Context.MODE_PRIVATE);
        // An empty string when no current student is stored; the id is also appended to the config
        // preferences file name and passed to the data source.
        studentID=users.getString("currentStudentID","");
        Intent intent=getIntent();
        notType=intent.getIntExtra("nottype",-1);
        id=intent.getIntExtra("id",-1);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.refresh_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_refresh:
                loadDetails();
                break;
            case android.R.id.home:
                finish();
                break;
            default:return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Hidden before any load starts; the sync callback shows it again only when the local
        // store ends up empty.
        findViewById(R.id.txtnoitems).setVisibility(View.GONE);
        if(!loaded){

            loadDetails();
        }


    }

    public void loadDetails() throws SQLException {
        final DiaryDataSource datasource=new DiaryDataSource(this,studentID);

            // Config preferences are kept per student, in a file named FILE_CONFIG plus the
            // student id, holding both the server URL and the last diary sync time.
            final SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
            String lastdate = sp.getString("lastdiarysyncdate", "");
            String homeserver = sp.getString("config-url", null);
            // Taken before the request is sent, so the saved sync time is based on when the
            // request started, not when the response arrived.
            final Date date = new Date();
            // params stays null on the first sync because no date is stored yet, so that request
            // carries no lastDate; later syncs send the saved "yyyy-MM-dd HH:mm:ss" string.
            HashMap<String, String> params = null;
            if (!lastdate.equals("")) {
                params = new HashMap<String, String>();
                params.put("lastDate", lastdate);
            }
            progressDialog = new ProgressDialog(this);
            NetworkCall.networkCall(homeserver + getResources().getString(R.string.diaryurl), params, this, progressDialog, new Callback() {
                @Override
                public void getJSONData(String response) {
                    JSONObject result;
                    try {
                        result = new JSONObject(response);

                        JSONArray diaryBookArray = (JSONArray) result.get("diary");

                        datasource.open();
                        // This snapshot of local ids, taken before any change is applied, decides
                        // update versus insert and also gates deletions: a deleted id not held
                        // locally is skipped.
                        Set<Integer> diaryIDs = datasource.getDiaryIDs();
                        for (int i = 0; i < diaryBookArray.length(); i++) {

                            JSONObject sd = diaryBookArray.getJSONObject(i);
                            int id = Integer.parseInt(sd.getString("id"));
                            String sub = sd.getString("topic");
                            String content = sd.getString("content");
                            String d = sd.getString("date");
                            // Every line break in the content becomes "<br>"; for "a\r\nb" the
                            // \r\n alternative matches first, as one unit, so the result is
                            // "a<br>b" with a single break, not two.
                            DiaryItem diaryItem = new DiaryItem(id,d,sub,content.replaceAll("\\r\\n|\\r|\\n", "<br>"));

                            if (diaryIDs.contains(diaryItem.getDiaryID()))
                                datasource.updateDiaryItem(diaryItem);
                            else
                                datasource.insertDiaryItem(diaryItem);
                        }
                        // A missing "deleteddiary" key makes get throw JSONException, which skips
                        // the list rebuild and the saving of the sync time, while the inserts and
                        // updates above stay applied.
                        JSONArray deletedDiaryBookArray = (JSONArray) result.get("deleteddiary");
                        for (int i = 0; i < deletedDiaryBookArray.length(); i++) {

                            JSONObject sd = deletedDiaryBookArray.getJSONObject(i);
                            int del_Diaryid = Integer.parseInt(sd.getString("id"));
                            if (diaryIDs.contains(del_Diaryid))
                                datasource.deleteDiaryItem(del_Diaryid);
                        }


                        // Read back from the local store rather than taken from this response, so
                        // the list holds every stored entry, not just the ones this sync changed.
                        diaryItems = datasource.getAllDiaryItems();

                        datasource.close();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long t = date.getTime();
                        //time 5 mins earlier
                        t = t - 5 * 60 * 1000;
                        Date afterAddingMins = new Date(t);
                        // Saved only after all changes are applied; with a request started at
                        // 10:00:00 the stored value is "09:55:00", so the next sync window
                        // overlaps by five minutes, and repeated entries are updated rather than
                        // inserted twice thanks to the id check.
                        sp.edit().putString("lastdiarysyncdate", sdf.format(afterAddingMins)).commit();

                        if (diaryItems.size() == 0) {
                            findViewById(R.id.txtnoitems).setVisibility(View.VISIBLE);
                            findViewById(R.id.list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.txtnoitems).setVisibility(View.GONE);

                            findViewById(R.id.list).setVisibility(View.VISIBLE);
                            lv = (ListView) findViewById(R.id.list);
                            DiaryItemAdapter diaryitemadapter = new DiaryItemAdapter(DiaryActivity.this, diaryItems);
                           lv.setAdapter(diaryitemadapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    // An implicit intent resolved by its action string; the extras
                                    // carry the topic, date and content with "<br>" already in
                                    // place of line breaks.
                                    Intent intent = new Intent("com.pelnevan.ioliteschoolerp_studentend.DIARY_ITEM_VIEW_ACTIVITY");

                                    intent.putExtra("activitytitle","Student Diary");
                                    // The diaryItems field is read when the click happens; each
                                    // sync replaces both that field and the adapter, so the
                                    // position still indexes the list on screen.
                                    intent.putExtra("title",diaryItems.get(position).getTopic());
                                    intent.putExtra("date",diaryItems.get(position).getDate());
                                    intent.putExtra("data",diaryItems.get(position).getContent());
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                                }

                            });
                            // Open the item the activity was started for, if any
                            int pos=-1;
                            // Keeps the last matching index, and pos stays -1 when no "id" extra
                            // was given or no entry has that id.
                            for(int i=0;i<diaryItems.size();i++){
                                if(id==diaryItems.get(i).getDiaryID())
                                    pos=i;

                            }
                            if(pos!=-1){
                                // Runs the click listener set above for that position, which opens
                                // the detail screen without a tap.
                                lv.performItemClick(
                                        lv.getChildAt(pos),
                                        pos,
                                        lv.getAdapter().getItemId(pos));

                            }
                            // Cleared so that later refreshes do not reopen the entry; this only
                            // happens when the list is non-empty, so an empty first load keeps the
                            // id for the next sync.
                            id=-1;

                        }


                    } catch (JSONException e) {

                        e.printStackTrace();
                        datasource.close();
                    }
                    loaded=true;
                }
            });
        }




    /**
     * Builds each row from image_list_item, showing the fixed diary icon and the entry's topic.
     */
    class DiaryItemAdapter extends ArrayAdapter<DiaryItem> {
        private final Context context;
        private final List<DiaryItem> diaryItems;
        public DiaryItemAdapter(Context context, List<DiaryItem> diaryItems) {
            super(context, R.layout.drawer_list_item, diaryItems);
            this.context = context;
            this.diaryItems=diaryItems;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = null;

            // The recycled view passed in is not reused; every call inflates a new row.
            rowView = inflater.inflate(R.layout.image_list_item, parent,
                        false);
            TextView txtTitle = (TextView) rowView
                        .findViewById(R.id.image_list_title);
            ImageView imageView = (ImageView) rowView
                        .findViewById(R.id.image_list_image);
            imageView.setImageResource(R.drawable.studentdiary_icon);

            txtTitle.setText(diaryItems.get(position).getTopic());
            return rowView;

            }

    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used when a detail screen opens, so going back slides the
        // other way.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }




}
