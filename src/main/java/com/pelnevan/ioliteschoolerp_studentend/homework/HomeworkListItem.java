/*
 * Renders one homework entry as a row in a list adapter that mixes several row kinds. getViewType
 * reports the list-item kind so the adapter can hand back a recycled row of the same layout.
 * getView fills that row, or a newly inflated one, from the held Homework: it sets the status
 * label, reorders both dates, and picks the icon by type.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;

public class HomeworkListItem implements HomeworkItem
{
	private Homework homework;

	public HomeworkListItem(Homework homework)
	{
		this.homework = homework;
	}

	@Override
	public int getViewType()
	{
		// The enum ordinal is used as the view-type id, so reordering the RowType constants
		// changes the value returned here.
		return TwoTextArrayAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView)
	{
		View view;
		// A non-null convertView is reused as is, so the adapter must only pass rows built from
		// homework_list_item; the findViewById calls below assume that layout.
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.homework_list_item, null);
		} else
		{
			view = convertView;
		}
		TextView txtTitle = (TextView) view.findViewById(R.id.hw_title);
		TextView txtSubDate = (TextView) view.findViewById(R.id.hw_sdate);
		TextView txtSubject = (TextView) view.findViewById(R.id.hw_subject);
		TextView txtStatus = (TextView) view.findViewById(R.id.tv_status);

		txtTitle.setText(homework.getTitle());

		// Only status 1 counts as completed; any other value shows the red Pending label.
		if (homework.getStatus()==1)
		{
			txtStatus.setBackgroundResource(R.drawable.rounded_cornered_box_green);
			txtStatus.setText("Completed on "+homework.getCompletionDate());
		}
		else {
			txtStatus.setBackgroundResource(R.drawable.rounded_cornered_box_red);
			txtStatus.setText("Pending");
		}
		String sDate =homework.getStartDate();
		String[] sDates = sDate.split("-");
		// Swaps the first and third dash-separated parts, so x-y-z becomes z-y-x; a string with
		// fewer than three parts throws ArrayIndexOutOfBoundsException.
		sDate = sDates[2] + "-" + sDates[1] + "-" + sDates[0];

		String eDate = homework.getSubmissionDate();
		String[] eDates = eDate.split("-");
		eDate = eDates[2] + "-" + eDates[1] + "-" + eDates[0];
		txtSubDate.setText(sDate+ " to " +eDate);


		txtSubject.setText("subject :" + homework.getSubject());

		ImageView icon = (ImageView) view.findViewById(R.id.hw_icon);
		// Type 0 picks icon_hw_small and any other type picks icon_assg_small, both looked up by
		// name at run time.
		if (homework.getType() == 0) {
			icon.setImageResource(icon
					.getContext()
					.getResources()
					.getIdentifier("icon_hw_small", "drawable",
							icon.getContext().getPackageName()));
		} else {
			icon.setImageResource(icon
					.getContext()
					.getResources()
					.getIdentifier("icon_assg_small", "drawable",
							icon.getContext().getPackageName()));
		}

		return view;
	}

}
