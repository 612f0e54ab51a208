/*
 * Displays one MedicalReport passed in the launching Intent under the extra key report. The action
 * bar title shows the report date, and ten text views show the remaining fields. onCreate binds
 * the views before setView fills them, and leaving through the home arrow or finish plays a
 * slide-out animation.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;

public class MedicalReportDetailActivity extends AppCompatActivity {

    MedicalReport report;
    TextView tvHeight, tvWeight, tvGeneralEx, tvDental, tvVision, tvCardioEx, tvChestEx, tvBloodEx, tvUrineEx, tvRemarks;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_report_detail);

        tvHeight = (TextView)findViewById(R.id.tv_height);
        tvWeight = (TextView)findViewById(R.id.tv_weight);
        tvGeneralEx = (TextView)findViewById(R.id.tv_general_ex);
        tvDental = (TextView)findViewById(R.id.tv_dental);
        tvVision = (TextView)findViewById(R.id.tv_vision);
        tvCardioEx = (TextView)findViewById(R.id.tv_cardio_ex);
        tvChestEx = (TextView)findViewById(R.id.tv_chest_ex);
        tvBloodEx = (TextView)findViewById(R.id.tv_blood_ex);
        tvUrineEx = (TextView)findViewById(R.id.tv_urine_ex);
        tvRemarks = (TextView)findViewById(R.id.tv_remarks);

        // The report must be present as a parcelable extra; it is rebuilt through
        // MedicalReport.CREATOR, and getDate is called on it directly.
        report = getIntent().getParcelableExtra("report");

        getSupportActionBar().setTitle(report.getDate());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setView();
    }

    /**
     * Copies each string into its view; a null field shows as empty text.
     */
    void setView(){
        tvHeight.setText(report.getHeight());
        tvWeight.setText(report.getWeight());
        tvBloodEx.setText(report.getBloodEx());
        tvCardioEx.setText(report.getCardioEx());
        tvChestEx.setText(report.getChestEx());
        tvGeneralEx.setText(report.getGeneralEx());
        tvDental.setText(report.getDental());
        tvVision.setText(report.getVision());
        tvUrineEx.setText(report.getUrineEx());
        tvRemarks.setText(report.getRemarks());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home arrow enabled in onCreate closes the screen through finish so the custom
            // transition plays.
            case android.R.id.home:
                finish();
                return true;
            default:
                    return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in ,R.anim.push_right_out);
    }
}
