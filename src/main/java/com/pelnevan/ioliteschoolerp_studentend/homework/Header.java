/*
 * Supplies one non-clickable title row for the homework list: the adapter asks it for its view
 * type, then for a view, which it inflates or reuses and fills with the stored title.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;

/**
 * A section header row ("Current", "Past") of the homework list.
 */
public class Header implements HomeworkItem
{
	private final String title;

	public Header(String title)
	{
		this.title = title;
	}

	@Override
	public int getViewType()
	{
		return TwoTextArrayAdapter.RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView)
	{
		View view;
		// The adapter recycles rows per view type, so any convertView here came from a header and
		// can be reused as is.
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.row_achievement_header, null);
		} else
		{
			view = convertView;
		}

		TextView text = (TextView) view.findViewById(R.id.tv_header_title);
		text.setText(title);

		return view;
	}

}
