/*
 * Shows the photo albums of one event in a list and opens an album's detail screen when one is
 * tapped. onCreate reads the event id and name from the "actiondatabundle" extra and switches sp
 * to the student's config preferences. onStart then requests the album list once, passing this
 * activity as the Callback. getJSONData turns the "albumdata" reply into AlbumDetails rows for
 * AlbumListAdapter. The loaded flag, set after each reply, keeps later onStart calls from fetching
 * again.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventGalleryActivity extends AppCompatActivity implements Callback {
    private RecyclerView recyclerView;
    boolean loaded = false;
    Bundle bundle, albumBundle;
    /**
     * url is built in onCreate, but loaddata rebuilds the same address from sp rather than reading
     * this field.
     */
    String url, config_url, eventid, eventName, description, albumName, studentID;
    ArrayList<AlbumDetails> albumDetailList;
    private RecyclerView.Adapter adapter;
    SharedPreferences sp;
    ProgressDialog progressDialog;
    TextView tvNoImgMsg;
    HashMap<String, String> eventGalleryParams;
    /**
     * Suffixed with the student id in onCreate, so each student has a separate config file
     * (student id 42 gives "ConfigPreferences42").
     */
    String FILE_CONFIG = "ConfigPreferences";
    String FILE_USERS = "Users";
    ArrayList<String> imagePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_gallery);
        // sp first points at the shared users file only to learn which student is current; it is
        // reassigned below.
        sp = getSharedPreferences(FILE_USERS,MODE_PRIVATE);
        studentID = sp.getString("currentStudentID","");
        FILE_CONFIG += studentID;
        // One Bundle is reused for every album tap; each click overwrites its two keys before
        // starting the detail activity.
        albumBundle = new Bundle();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        tvNoImgMsg = (TextView) findViewById(R.id.tv_no_images);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        albumDetailList = new ArrayList<>();
        eventGalleryParams = new HashMap<>();
        imagePath = new ArrayList<>();
        // The starting Intent must carry this bundle with "title", "eventid" and "eventname";
        // getBundleExtra returns null otherwise and the getString calls fail.
        bundle = getIntent().getBundleExtra("actiondatabundle");
        String actionName = bundle.getString("title");
        eventid = bundle.getString("eventid");
        eventName = bundle.getString("eventname");
        Log.d("Event Name", eventName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(actionName);
        // sp now holds the per-student config file, which loaddata reads later; onStart always
        // runs after onCreate, so the order is kept.
        sp = getSharedPreferences(FILE_CONFIG,MODE_PRIVATE);
        config_url = sp.getString("config-url", "");
        url = config_url + getResources().getString(R.string.eventalbumgalleryURL);
        Log.d("URL", url);
    }

    public void onStart()
    {
        super.onStart();
        // loaded becomes true after the first reply, so returning from AlbumDescriptionActivity
        // does not fetch the list again.
        if(!loaded){
            loaddata();
        }
    }

    public void loaddata() {
        // The request body carries only the event id taken from the starting bundle.
        eventGalleryParams.put("eventid", eventid);
        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(sp.getString("config-url", "") + getResources().getString(R.string.eventalbumgalleryURL), eventGalleryParams, this, progressDialog, this);
    }

    @Override
    public void getJSONData(String jsonData) {
        // Cleared first so a repeated load replaces the rows instead of appending to them.
        albumDetailList.clear();
        try {
            JSONObject resultObject = new JSONObject(jsonData);
            // Expects a reply shaped like
            // {"albumdata":[{"albumname","description","coverimagepath","galleryimagepath":[...]}]};
            // a missing key throws and lands in the catch below.
            JSONArray albumdetails = resultObject.getJSONArray("albumdata");
            if (albumdetails.length() > 0) {
                tvNoImgMsg.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Builds one AlbumDetails per album. The adapter is created only after every album
                // has parsed, so a bad entry leaves the earlier display in place.
                for (int i = 0; i < albumdetails.length(); i++) {
                    JSONObject listObj = albumdetails.getJSONObject(i);
                    albumName = listObj.getString("albumname");
                    listObj.getString("description");
                    JSONArray imagePathArray = listObj.getJSONArray("galleryimagepath");
                    // each album keeps its own list of image paths
                    imagePath = new ArrayList<>();
                    if(imagePathArray.length() > 0) {
                        for (int j = 0; j < imagePathArray.length(); j++) {
                            imagePath.add(imagePathArray.getString(j));
                        }
                    }
                    AlbumDetails details = new AlbumDetails(listObj.getString("coverimagepath"), listObj.getString("albumname"), listObj.getString("description"), imagePath);
                    albumDetailList.add(details);
                }
                adapter = new AlbumListAdapter(albumDetailList);
                recyclerView.setAdapter(adapter);
            }
            else{
                recyclerView.setVisibility(View.GONE);
                tvNoImgMsg.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally, so it holds whether parsing succeeded or threw.
            loaded = true;
        }
    }

    /**
     * Inner (non-static) class so rows can read the activity's eventName and albumBundle and call
     * startActivity.
     */
    class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumHolder> {
        private ArrayList<AlbumDetails> albumDetailList;

        public AlbumListAdapter(ArrayList<AlbumDetails> albumDetailList) {
            this.albumDetailList = albumDetailList;
        }

        @NonNull
        @Override
        public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View albumView = inflater.inflate(R.layout.rowview_albumlist, parent, false);
            AlbumHolder albumHolder = new AlbumHolder(albumView);
            return albumHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
            final AlbumDetails albumDetails = albumDetailList.get(position);
            holder.tvAlbumName.setText(albumDetails.getAlbumName());
            // Every row shows the same event name, since all albums belong to the one event this
            // activity was opened for.
            holder.tvEventName.setText(eventName);
            holder.llAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // putSerializable needs AlbumDetails to be Serializable; the detail activity
                    // reads it back from the "albumbundle" extra.
                    albumBundle.putSerializable("albumdetails", albumDetails);
                    albumBundle.putString("eventname", eventName);
                    Log.d("ALBUM BUNDLE", (albumBundle).toString());
                    Intent intent =  new Intent(getBaseContext(), AlbumDescriptionActivity.class);
                    intent.putExtra("albumbundle", albumBundle);
                    startActivity(intent);
                    // The slide-in animation pairs with the reverse one that finish() applies on
                    // the way back.
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            });
        }

        @Override
        public int getItemCount() {
            return albumDetailList.size();
        }

        class AlbumHolder extends RecyclerView.ViewHolder {
            TextView tvAlbumName, tvEventName;
            LinearLayout llAlbum;

            public AlbumHolder(View itemView) {
                super(itemView);
                tvAlbumName = (TextView) itemView.findViewById(R.id.tv_albumlist_albumname);
                tvEventName = (TextView) itemView.findViewById(R.id.tv_albumlist_eventname);
                llAlbum = (LinearLayout) itemView.findViewById(R.id.ll_album);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action bar Up arrow, enabled in onCreate, behaves like the Back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so closing uses the opposite slide to the one used when a
        // row opened a detail screen.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a progress dialog that is still open, since a dialog left showing when its
        // activity is destroyed leaks its window.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
    }
}
