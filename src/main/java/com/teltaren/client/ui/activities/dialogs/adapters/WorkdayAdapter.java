/*
 * Binds each cursor row to one of three row layouts, chosen by the integer in column 3. Each row
 * shows a date, a time and an hours:minutes duration, all parsed from the start and end strings in
 * columns 1 and 2. newView, getItemViewType and getViewTypeCount all read that same column, so a
 * recycled row keeps the right layout.
 */
package com.teltaren.client.ui.activities.dialogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.db.DBBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkdayAdapter extends CursorAdapter
{
	public WorkdayAdapter(Context context, Cursor cursor, int flags)
	{
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// Column 3 holds the row type: 0 - work, 1 - break, 2 - end of day
		int type = cursor.getInt(3);

		if(type == 0)
			return LayoutInflater.from(context).inflate(R.layout.table_row_workday, parent, false);

		else if(type == 1)
			return LayoutInflater.from(context).inflate(R.layout.table_row_workdaybreak, parent, false);

		else if(type == 2)
			return LayoutInflater.from(context).inflate(R.layout.table_row_workday_end, parent, false);

		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// The three view types match the row types 0, 1 and 2 that newView inflates, so the list
		// keeps a separate recycling pool for each.
		return 3;
	}

	@Override
	public int getItemViewType(int position)
	{
		// getItem moves the cursor to this position and returns it, so column 3 here is the same
		// type value that newView reads.
		return ((Cursor)getItem(position)).getInt(3);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		TextView   dateField = view.findViewById(R.id.dateTextView);
		TextView   timeField = view.findViewById(R.id.timeTextView);
		TextView  durationField = view.findViewById(R.id.durationTextView);

		String  settingsStartTime = cursor.getString(1);
		String  settingsEndTime = cursor.getString(2);
		int                  type = cursor.getInt(3);

		Date   dateStartTime = DBBase.dateFromString(settingsStartTime);

		// End-of-day rows show when the day ended; work and break rows show when they started.
		if(type == 2)
		{
			Date dateEndTimeValue = DBBase.dateFromString(settingsEndTime);

			if (dateEndTimeValue != null)
			{
				dateField.setText(dateFormat.format(dateEndTimeValue));
				timeField.setText(timeFormat.format(dateEndTimeValue));
			}
		}
		else
		{
			if(dateStartTime != null)
			{
				dateField.setText(dateFormat.format(dateStartTime));
				timeField.setText(timeFormat.format(dateStartTime));
			}
		}

		// With an end time, the duration is end minus start; otherwise it runs from start to now.
		if(settingsEndTime != null)
		{
			Date dateEndTimeValue    = DBBase.dateFromString(settingsEndTime);

			if(dateStartTime != null && dateEndTimeValue != null)
			{
				// Example: start 09:00 and end 17:30 give 30 600 000 ms, which is 30 600 s. That
				// makes hour 8 and (30 600 - 28 800) / 60 = 30 minutes, shown as "08:30".
				int    duration = (int)(dateEndTimeValue.getTime() - dateStartTime.getTime()) / 1000;
				int    hour = duration / 3600;

				durationField.setText(String.format("%02d:%02d", hour, (duration - hour * 3600) / 60));
			}
		}
		else if(dateStartTime != null)
		{
			// No end time yet: duration runs up to now
			Date     currentDate = new Date();
			// dateStartTime is null-checked by the else-if condition above.
			int      duration = (int)(currentDate.getTime() - dateStartTime.getTime()) / 1000;
			int      hour  = duration / 3600;

			durationField.setText(String.format("%02d:%02d", hour, (duration - hour*3600) / 60));
		}
	}
}
