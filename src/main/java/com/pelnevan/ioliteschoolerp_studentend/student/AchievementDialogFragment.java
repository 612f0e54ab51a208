/*
 * Shows one achievement's title, formatted date and description in an alert dialog, taking them
 * from the arguments bundle set by the caller. The date is expected as year-month-day; an empty
 * date shows nothing. Only the OK button closes the dialog.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AchievementDialogFragment extends DialogFragment
{
	String title;
	String description;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view=getActivity().getLayoutInflater().inflate(R.layout.fragment_achievement, null);

		View dividerLine=view.findViewById(R.id.achblueline);
		TextView achievementdate=(TextView)view.findViewById(R.id.tvachievementdate);
		TextView achievementdesc=(TextView)view.findViewById(R.id.tvachievementdesc);

		// The divider line is hidden on API levels below Lollipop.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			dividerLine.setVisibility(View.GONE);

		if(args.getString("date").equals(""))
			achievementdate.setText("");
		else
		{
			String date=args.getString("date");
			String[] dateArray = date.split("-");
			Calendar calendarDate=Calendar.getInstance();
			// Calendar months start at zero, hence the -1; "2016-03-05" is formatted as "Mar 5,
			// 2016". The time of day from getInstance does not affect the output.
			calendarDate.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1])-1, Integer.parseInt(dateArray[2]));
			SimpleDateFormat sdf=new SimpleDateFormat("MMM d, yyyy");
			achievementdate.setText(sdf.format(calendarDate.getTime()));
		}

		achievementdesc.setText(args.getString("description"));

		builder.setView(view)
				.setTitle(args.getString("title"))
				.setPositiveButton("OK", null)
				.setCancelable(false);

		return builder.create();
	}
}
