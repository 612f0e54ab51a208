package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows header rows and homework rows in one list. Each item builds its own view; rows are
 * recycled per row type.
 */
public class TwoTextArrayAdapter extends ArrayAdapter<HomeworkItem>
{
	private LayoutInflater mInflater;

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}

	public TwoTextArrayAdapter(Context context, List<HomeworkItem> items)
	{
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount()
	{
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).getViewType();
	}

	/**
	 * Headers are not clickable, so a click position always maps to a homework row.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItem(position).getViewType() != RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getItem(position).getView(mInflater, convertView);
	}
}
