package com.pelnevan.ioliteschoolerp_studentend.events;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.DownloadImageTask;

/**
 * Shows one album's cover, name, description and event name. It forwards the launching bundle
 * unchanged to AlbumImagesActivity.
 */
public class AlbumDescriptionActivity extends AppCompatActivity
{

    TextView tvEventName;
    TextView tvAlbumName;
    TextView tvDesc;
    ImageView ivCoverImg;
    Button btnViewAlbum;
    ProgressBar progressBar;
    Bundle bundle;
    String eventName;
    AlbumDetails albumDetails;
    String config_url;
    String studentID;
    SharedPreferences sp;
    /**
     * Each student has a separate config file, so onCreate appends the student ID to this name.
     */
    String FILE_CONFIG = "ConfigPreferences";
    String FILE_USERS = "Users";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_description);
        SharedPreferences userPreferences = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        studentID = userPreferences.getString("currentStudentID", "");

        // For example, student ID "12" reads from "ConfigPreferences12".
        FILE_CONFIG += studentID;
        sp = getSharedPreferences(FILE_CONFIG,MODE_PRIVATE);
        // Album paths are relative, so this base URL is put in front of them. It stays empty until
        // the key has been stored.
        config_url = sp.getString("config-url","");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);                  ///setting up the support toolbar
        tvEventName = (TextView) findViewById(R.id.tv_albumdesc_eventname);
        tvDesc = (TextView) findViewById(R.id.tv_albumdesc_desc);
        ivCoverImg = (ImageView) findViewById(R.id.iv_albumdesc_coverimg);
        btnViewAlbum = (Button) findViewById(R.id.btn_albumdesc_viewalbum);
        progressBar = (ProgressBar) findViewById(R.id.coverimg_progress);

        Intent intent = getIntent();
        // The launching activity must supply "albumbundle" holding "albumdetails" and "eventname".
        // This screen cannot be set up without them.
        bundle = intent.getBundleExtra("albumbundle");                          ///getting the bundle sent by the launching activity
        albumDetails = (AlbumDetails) bundle.getSerializable("albumdetails");   ///getting the album details from the bundle
        eventName = bundle.getString("eventname");                               ///getting the event name from the bundle

        getSupportActionBar().setTitle(albumDetails.getAlbumName());        ///setting the album name as the actionbar title
        Log.d("COVER IMG",config_url+albumDetails.getCoverImgPath());
        // The cover loads in the background. The progress bar is handed over so the task can show
        // loading state.
        new DownloadImageTask(ivCoverImg,progressBar).execute(config_url+albumDetails.getCoverImgPath());           ///downloading the image through the url supplied and loading it in the cover ImageView object
        Log.d("ALBUM DESC BUNDLE",bundle.toString());
    }

    @Override
    public void onStart()                                                       ///what to be done when the activity starts
    {
        super.onStart();
        tvDesc.setText(albumDetails.getDesc());                                 ///setting the description to the TextView
        tvEventName.setText(eventName);                                         ///setting the event name to the TextView
        btnViewAlbum.setOnClickListener(new View.OnClickListener() {            ///setting an OnClickListener for the button
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),AlbumImagesActivity.class);        /// Initiating an intent to be redirected to the AlbumImagesActivity
                // AlbumImagesActivity reads "albumdetails" from this same bundle, so the keys must
                // stay in step.
                intent.putExtra("albumbundle",bundle);                                          ///passing the same bundle with the album details on to the AlbumImagesActivity
                startActivity(intent);                                                                 ///initiating the intent : Activity change starts
                overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow acts like back, so it also ends in finish() and its slide
                // animation.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()                                             ///what to be done when the back button is pressed
    {
        super.onBackPressed();
    }

    /**
     * Every exit, by back or by the up arrow, goes through here, so the reverse slide always
     * plays.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
