/*
 * Shows the images of one album in a slider. onCreate reads the AlbumDetails from the albumbundle
 * extra and opens the per-student config preferences; onStart then rebuilds the slider, joining
 * the stored config URL with each image path. The launching intent must carry that bundle, since
 * onCreate reads from it without a null check. The home button and the back key both end in
 * finish, which plays the closing animation.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.pelnevan.ioliteschoolerp_studentend.R;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class AlbumImagesActivity extends AppCompatActivity
{
    SliderLayout sliderLayout;
    AlbumDetails albumDetails;
    ArrayList<String> imagePaths;
    String config_url;
    SharedPreferences sp;
    Bundle albumBundle;
    String FILE_CONFIG = "ConfigPreferences";
    String FILE_USERS = "Users";
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_images);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);                          ///setting up the support toolbar

        albumBundle = getIntent().getBundleExtra("albumbundle");                        ///getting the album details from AlbumDescriptionActivity
        albumDetails = (AlbumDetails) albumBundle.getSerializable("albumdetails");

        getSupportActionBar().setTitle(albumDetails.getAlbumName());                    ///setting the ActionBar title as Album Name


        studentID = getSharedPreferences(FILE_USERS, MODE_PRIVATE).getString("currentStudentID", "");
        // The config file is per student, so ID 42 selects the file ConfigPreferences42, from
        // which config-url is read.
        FILE_CONFIG += studentID;
        sp = getSharedPreferences(FILE_CONFIG,MODE_PRIVATE);

        imagePaths = new ArrayList<>();
        sliderLayout = (SliderLayout) findViewById(R.id.image_slider);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on each start, so a config URL changed while the screen was away is used for the
        // rebuilt slides.
        config_url = sp.getString("config-url","");
        imagePaths = albumDetails.getImgPaths();
        // The slides of an earlier start are dropped, so a return to the screen shows each image once.
        sliderLayout.removeAllSliders();
        for (int i=0;i<imagePaths.size();i++)
        {
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);
            URL url = null;
            try
            {
                // A path containing a b.jpg keeps its space here and becomes a%20b.jpg after the
                // URI rebuild below.
                url = new URL(config_url + albumDetails.getImgPaths().get(i));
                // rebuild through URI so that characters such as spaces in the path get encoded
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                url = uri.toURL();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.d("IMAGE URL", String.valueOf(url));
            // Concatenating with an empty string turns the URL into the text form the slider
            // expects.
            textSliderView.image(url+"");

            sliderLayout.addSlider(textSliderView);
        }
        // Indicator dots sit at bottom centre and the slides change every 3000 ms.
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setDuration(3000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)                             ///setting up the onClickListener for the items in action bar
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();                                                    ///finishing activity
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()                                                     ///what to be done when back button is pressed
    {
        super.onBackPressed();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs whether the screen closes from the home button or the back key, since both go
        // through onBackPressed.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
