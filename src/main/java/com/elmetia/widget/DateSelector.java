/*
 * Shows a year/month/day picker in a PopupWindow, with one ListView per field. The outer class
 * owns a single Calendar; the inner Column adapters render the rows, snap scrolling to a row and
 * report the newly chosen value through onColumnChanged. onColumnChanged updates the Calendar and
 * rebuilds the day column when the month length changes. Each column is padded with SIDE_ROWS
 * blank rows at both ends, so the first and last values can still reach the middle row.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Year / month / day wheel shown in a popup over the anchor view. Each column is a list showing
 * seven rows; the row in the middle is the chosen one and a scroll always comes to rest on a row.
 * The confirm button sends the chosen date to the handler as a Calendar in Message.obj.
 */
public class DateSelector {

    /**
     * Must be filled before show is called. bounds and anchorView are needed there, and itemHeight
     * is used both for the row height and for snapping.
     */
    public static class DateSelectorConfig {
        /** First year of the year column; the last is the current year. */
        public int startYear;
        /** Layout with the three columns (ListView) and the confirm / cancel buttons. */
        public int containerLayout;
        /** Layout of one row: a TextView. */
        public int itemLayout;
        public View anchorView;
        public int itemHeight;
        /** Row text formats; null keeps "yyyy", "MM" and "dd". */
        public SimpleDateFormat yearFormat;
        public SimpleDateFormat monthFormat;
        public SimpleDateFormat dayFormat;
        /** Popup size (width and height are used). */
        public Rect bounds;
        /** Vertical offset of the popup from the centre of the window. */
        public int yOffset;
    }

    // Rows shown above and below the chosen one.
    private static final int SIDE_ROWS = 3;

    /**
     * show fills any missing formats in this same object, so the caller's config is changed.
     */
    private DateSelectorConfig config;
    /**
     * The date being edited, starting from now. Only onColumnChanged updates it.
     */
    private Calendar date;
    private Column yearColumn;
    private Column monthColumn;
    private Column dayColumn;

    public void show(Context context, DateSelectorConfig config, final Handler handler) {
        this.config = config;
        // The patterns use the default locale. The month column holds Calendar's 0-based MONTH,
        // and "MM" still shows it as 01..12.
        if (config.yearFormat == null) {
            config.yearFormat = new SimpleDateFormat("yyyy");
        }
        if (config.monthFormat == null) {
            config.monthFormat = new SimpleDateFormat("MM");
        }
        if (config.dayFormat == null) {
            config.dayFormat = new SimpleDateFormat("dd");
        }
        date = Calendar.getInstance();
        int lastYear = date.get(Calendar.YEAR);

        View view = LayoutInflater.from(context).inflate(config.containerLayout, null);
        // The last argument makes the popup focusable, so it receives key and touch input.
        final PopupWindow popup = new PopupWindow(view, config.bounds.width(), config.bounds.height(), true);
        // A transparent background is set so that setOutsideTouchable can dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);

        yearColumn = new Column(context, (ListView) view.findViewById(R.id.kt_dateselector_year),
                Calendar.YEAR, config.yearFormat);
        monthColumn = new Column(context, (ListView) view.findViewById(R.id.kt_dateselector_month),
                Calendar.MONTH, config.monthFormat);
        dayColumn = new Column(context, (ListView) view.findViewById(R.id.kt_dateselector_day),
                Calendar.DAY_OF_MONTH, config.dayFormat);
        // The year column runs from startYear to the current year and starts on the current year.
        yearColumn.setRange(config.startYear, lastYear, date.get(Calendar.YEAR));
        // Months 0 to 11 as Calendar numbers them.
        monthColumn.setRange(0, 11, date.get(Calendar.MONTH));
        // The day column starts with the current month's length. Example: in February of a
        // non-leap year the range is 1..28.
        dayColumn.setRange(1, date.getActualMaximum(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_MONTH));

        view.findViewById(R.id.kt_dateselector_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // what is 0 and obj is a clone, so the handler gets a Calendar that later changes
                // to date do not reach.
                handler.obtainMessage(0, date.clone()).sendToTarget();
            }
        });
        view.findViewById(R.id.kt_dateselector_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // Placed at the centre of the anchor's window and moved down by yOffset.
        popup.showAtLocation(config.anchorView, Gravity.CENTER, 0, config.yOffset);
    }

    /**
     * A year or month change changes the number of days; the day is kept within the month.
     */
    private void onColumnChanged(Column column, int value) {
        // A change of day cannot change the month length, so the day is set and nothing else.
        if (column == dayColumn) {
            date.set(Calendar.DAY_OF_MONTH, value);
            return;
        }
        int day = date.get(Calendar.DAY_OF_MONTH);
        // The day goes to 1 first so that changing the month or year cannot roll into the next
        // month. Example: March 31 set to February would otherwise become a day in March.
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(column.field, value);
        // Example: from March 31, choosing February in a non-leap year gives maxDay 28, so the day
        // becomes 28.
        int maxDay = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = Math.min(day, maxDay);
        date.set(Calendar.DAY_OF_MONTH, day);
        // The day column is rebuilt only when the month length differs, and the kept day becomes
        // its selection.
        if (dayColumn.max != maxDay) {
            dayColumn.setRange(1, maxDay, day);
        }
    }

    /**
     * Adapter, scroll listener and click listener of one column at once. Row positions are offset
     * by SIDE_ROWS from the values, so position p shows the value p - SIDE_ROWS + min.
     */
    private class Column extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
        private final Context context;
        private final ListView listView;
        private final int field;
        private final SimpleDateFormat format;
        private final Calendar formatDate = Calendar.getInstance();
        private int min;
        private int max;
        /**
         * The value in the middle row. getView highlights it, and onScrollStateChanged updates it.
         */
        private int selected;

        Column(Context context, ListView listView, int field, SimpleDateFormat format) {
            this.context = context;
            this.listView = listView;
            this.field = field;
            this.format = format;
            // Day 1 of January keeps every month and day value valid while formatting.
            formatDate.set(Calendar.MONTH, 0);
            formatDate.set(Calendar.DAY_OF_MONTH, 1);
            listView.setVerticalScrollBarEnabled(false);
            listView.setDividerHeight(0);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(this);
        }

        void setRange(int min, int max, int value) {
            this.min = min;
            this.max = max;
            this.selected = value;
            listView.setAdapter(this);
            // Putting row value - min at the top places the row at value - min + SIDE_ROWS, which
            // shows value, in the middle of the seven visible rows.
            listView.setSelectionFromTop(value - min, 0);
        }

        @Override
        public int getCount() {
            // Example: years 2000..2024 give 25 values plus 6 blank rows, 31 in all.
            return max - min + 1 + SIDE_ROWS * 2;
        }

        @Override
        public Object getItem(int position) {
            // The first and last SIDE_ROWS positions fall outside min..max and return null, which
            // renders as a blank row.
            int value = position - SIDE_ROWS + min;
            return value >= min && value <= max ? Integer.valueOf(value) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) convertView;
            if (text == null) {
                // Each row is forced to itemHeight, because the snapping and centring arithmetic
                // assume equal rows.
                text = (TextView) LayoutInflater.from(context).inflate(config.itemLayout, parent, false);
                text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.itemHeight));
            }
            Integer value = (Integer) getItem(position);
            if (value == null) {
                text.setText("");
            } else {
                // Only this column's field is set on a January 1 date. Example: the day column
                // formats 31 as a January date, so the value never rolls over.
                formatDate.set(field, value.intValue());
                text.setText(format.format(formatDate.getTime()));
                // Back to January 1, so every row is formatted from the same base date.
                formatDate.set(Calendar.MONTH, 0);
                formatDate.set(Calendar.DAY_OF_MONTH, 1);
            }
            // Blank rows are never selected. The value row matching selected gets the selected
            // state for its styling.
            text.setSelected(value != null && value.intValue() == selected);
            return text;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object value = getItem(position);
            if (value != null) {
                // Scrolling the clicked row to the top minus SIDE_ROWS brings it to the middle.
                // The idle callback that follows then sets the value.
                listView.smoothScrollToPositionFromTop(position - SIDE_ROWS, 0);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only when scrolling stops and rows exist. Setting the selection below does not
            // start another scroll, so the snap runs once.
            if (scrollState != SCROLL_STATE_IDLE || view.getChildCount() == 0) {
                return;
            }
            // Comes to rest on the nearest row; the middle row is then the chosen value.
            int first = view.getFirstVisiblePosition();
            // The first child's top is 0 or negative, and its absolute value is how much of that
            // row is hidden.
            int top = view.getChildAt(0).getTop();
            if (top != 0) {
                // If more than half of the top row is hidden, the snap moves to the next row.
                // Example: with itemHeight 40 and top -25, first goes up by one.
                if (-top > config.itemHeight / 2) {
                    first++;
                }
                view.setSelectionFromTop(first, 0);
            }
            // The middle row is first + SIDE_ROWS, which holds the value first + min. It is
            // clamped to min..max in case the list rests past the padding.
            int value = Math.min(max, Math.max(min, first + min));
            if (value != selected) {
                selected = value;
                notifyDataSetChanged();
                // notifyDataSetChanged comes first so the highlight moves, and then the outer
                // class updates the date. For the month or year this may rebuild the day column.
                onColumnChanged(this, value);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
