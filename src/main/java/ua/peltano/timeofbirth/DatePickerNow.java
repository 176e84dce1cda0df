/*
 * Builds a day, month and year picker from three wheels, each with an up arrow above and a down
 * arrow below, arranged in a RelativeLayout. Arrow clicks go through onClick, which moves the
 * matching wheel one step. The month and year wheels share a changing listener that calls
 * updateDays, which rebuilds the day wheel for the chosen month and clamps the selected day to its
 * length. Year positions are offsets from NowYear minus NoOfYear, and getYear and init convert
 * between those positions and calendar years.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wheel.ArrayWheelAdapter;
import com.wheel.NumericWheelAdapter;
import com.wheel.OnWheelChangedListener;
import com.wheel.WheelView;

import java.util.Calendar;

public class DatePickerNow extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * Fixed view ids let RelativeLayout rules refer to each child by id and let onClick tell the
	 * arrows apart.
	 */
	private final int UP_DAY = 4000;
	private final int DAY = 4001;
	private final int DOWN_DAY = 4002;
	private final int UP_MOUNTH = 4003;
	private final int MOUNTH = 4004;
	private final int DOWN_MOUNTH = 4005;
	private final int UP_YEAR = 4006;
	private final int YEAR = 4007;
	private final int DOWN_YEAR = 4008;
	private WheelView day, month, year;
	private ImageButton upday, upmonth, upyear, downday, downmonth, downyear;
	/**
	 * Span of the year wheel: it holds NowYear-90 through NowYear, 91 entries, so index NoOfYear
	 * is the current year.
	 */
	private int NoOfYear = 90;
	private int NowYear;
	private Context context;

	public DatePickerNow(Context context) {
		super(context);
		this.context = context;
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(param);

		
		// Attached only to the month and year wheels; a change on the day wheel does not rebuild
		// it.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(year, month, day);
			}
		};
		
		upday = new ImageButton(context);
		upmonth = new ImageButton(context);
		upyear = new ImageButton(context);
		downday = new ImageButton(context);
		downmonth = new ImageButton(context);
		downyear = new ImageButton(context);
		
		month = new WheelView(context);
		year = new WheelView(context);
		day = new WheelView(context);
		
		upday.setId(UP_DAY);
		upmonth.setId(UP_MOUNTH);
		upyear.setId(UP_YEAR);
		downday.setId(DOWN_DAY);
		downmonth.setId(DOWN_MOUNTH);
		downyear.setId(DOWN_YEAR);
		
		month.setId(MOUNTH);
		year.setId(YEAR);
		day.setId(DAY);
		
		upday.setOnClickListener(this);
		upmonth.setOnClickListener(this);
		upyear.setOnClickListener(this);
		downday.setOnClickListener(this);
		downmonth.setOnClickListener(this);
		downyear.setOnClickListener(this);
		month.setOnClickListener(this);
		year.setOnClickListener(this);
		day.setOnClickListener(this);
		
		Drawable up_img = getResources().getDrawable(
				android.R.drawable.arrow_up_float);
		Drawable down_img = getResources().getDrawable(
				android.R.drawable.arrow_down_float);
		
		upday.setImageDrawable(up_img);
		upmonth.setImageDrawable(up_img);
		upyear.setImageDrawable(up_img);
		downday.setImageDrawable(down_img);
		downmonth.setImageDrawable(down_img);
		downyear.setImageDrawable(down_img);
		
		RelativeLayout.LayoutParams param_upday = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning both edges to the day wheel gives the arrow that wheel's width; with no
		// vertical rule it sits at the top.
		param_upday.addRule(ALIGN_LEFT, day.getId());
		param_upday.addRule(ALIGN_RIGHT, day.getId());
		upday.setLayoutParams(param_upday);
		addView(upday);
		
		// The day wheel has a fixed width of 60 scaled pixels at the left edge; the month wheel is
		// later stretched between it and the year wheel.
		LayoutParams param_day = new RelativeLayout.LayoutParams((int) (60 * getResources().getDisplayMetrics().scaledDensity), LayoutParams.WRAP_CONTENT);
		param_day.addRule(ALIGN_PARENT_LEFT, TRUE);
		param_day.addRule(BELOW, upday.getId());
		day.setLayoutParams(param_day);
		addView(day);
		
		RelativeLayout.LayoutParams param_downday = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_downday.addRule(ALIGN_LEFT, day.getId());
		param_downday.addRule(BELOW, day.getId());
		param_downday.addRule(ALIGN_RIGHT, day.getId());
		downday.setLayoutParams(param_downday);
		addView(downday);
		
		RelativeLayout.LayoutParams param_upmonth = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_upmonth.addRule(ALIGN_LEFT, month.getId());
		param_upmonth.addRule(ALIGN_RIGHT, month.getId());
		upmonth.setLayoutParams(param_upmonth);
		addView(upmonth);

		RelativeLayout.LayoutParams param_month = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_month.addRule(RIGHT_OF, day.getId());
		param_month.addRule(BELOW, upmonth.getId());
		// RIGHT_OF day and LEFT_OF year make the month wheel take whatever width remains between
		// them.
		param_month.addRule(LEFT_OF, year.getId());
		month.setLayoutParams(param_month);
		addView(month);
		
		RelativeLayout.LayoutParams param_downmonth = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_downmonth.addRule(ALIGN_LEFT, month.getId());
		param_downmonth.addRule(BELOW, month.getId());
		param_downmonth.addRule(ALIGN_RIGHT, month.getId());
		downmonth.setLayoutParams(param_downmonth);
		addView(downmonth);
		
		RelativeLayout.LayoutParams param_upyear = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_upyear.addRule(ALIGN_LEFT, year.getId());
		param_upyear.addRule(ALIGN_RIGHT, year.getId());
		upyear.setLayoutParams(param_upyear);
		addView(upyear);
		
		RelativeLayout.LayoutParams param_year = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_year.addRule(ALIGN_PARENT_RIGHT, TRUE);
		param_year.addRule(BELOW, upyear.getId());
		year.setLayoutParams(param_year);
		addView(year);
		
		RelativeLayout.LayoutParams param_downyear = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_downyear.addRule(ALIGN_LEFT, year.getId());
		param_downyear.addRule(BELOW, year.getId());
		param_downyear.addRule(ALIGN_RIGHT, year.getId());
		downyear.setLayoutParams(param_downyear);
		addView(downyear);

		// Initial selection is month index 11, calendar year 1992 and day index 22, the 23rd.
		int curMonth = 11;
		String months[] = this.context.getResources().getStringArray(
				R.array.re_masyts);
		month.setViewAdapter(new DateArrayAdapter(context, months, curMonth));
		month.setCurrentItem(curMonth);
		month.addChangingListener(listener);

		NowYear = Calendar.getInstance().get(Calendar.YEAR);
		int curYear = 1992;
		// Example: if NowYear is 2000 the wheel runs from 1910 to 2000, and 1992 sits at index
		// 1992 - 1910 = 82.
		year.setViewAdapter(new DateNumericAdapter(context, NowYear - NoOfYear,
				NowYear, NoOfYear));
		year.setCurrentItem(curYear - (NowYear - NoOfYear));
		year.addChangingListener(listener);

		// The day wheel has no adapter until updateDays builds one, so this must run before
		// day.setCurrentItem.
		updateDays(year, month, day);
		day.setCurrentItem(22);
	}
	
	/**
	 * month and day are zero-based wheel indices and year is a calendar year. Month and year are
	 * set first, so the day is placed last, after their listener has rebuilt the day wheel for the
	 * new month.
	 */
	public void init(int day, int month, int year) {
		this.month.setCurrentItem(month);
		this.year.setCurrentItem(year-(NowYear-NoOfYear));
		this.day.setCurrentItem(day);
	}
	
	/**
	 * The year comes from the live clock: index NoOfYear means this year and NoOfYear-1 last year.
	 * After the day adapter is rebuilt for 1..maxDays, the old day is clamped; e.g. day index 30
	 * (the 31st) in a 28-day month gives min(28, 31) = 28, so index 27. The adapter highlights
	 * index today-1, the current real day of month. Returns a calendar holding the selected date.
	 */
	Calendar updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		// Day 1 first, so a short month can't roll over into the next while year and month are set.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)
				+ (year.getCurrentItem() - NoOfYear));
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(context, 1, maxDays,
				today - 1));
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);

		calendar.set(Calendar.DAY_OF_MONTH, curDay);
		return calendar;
	}

	/**
	 * Zero-based index, the same numbering as Calendar.MONTH.
	 */
	public int getMonth() {
		return month.getCurrentItem();
	}

	/**
	 * Zero-based: the 1st of the month returns 0.
	 */
	public int getDayOfMonth() {
		return day.getCurrentItem();
	}

	public int getYear() {
		return year.getCurrentItem() + (NowYear - NoOfYear);
	}

	/**
	 * Draws every entry bold, and the entry whose index equals currentValue in blue (0xFF0000F0).
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(26);
		}

		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Stores the index before delegating, so configureTextView, run while this item is
			// built, can compare it with currentValue.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same highlighting as DateNumericAdapter but over a string array; the month wheel highlights
	 * index 11.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem;
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(26);
		}

		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Up arrows step the wheel to the previous index and down arrows to the next; clicks on the
	 * wheels themselves match no case.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case UP_DAY:
			day.setCurrentItem(day.getCurrentItem() - 1, true);
			break;
		case UP_MOUNTH:
			month.setCurrentItem(month.getCurrentItem() - 1, true);
			break;
		case UP_YEAR:
			year.setCurrentItem(year.getCurrentItem() - 1, true);
			break;
		case DOWN_DAY:
			day.setCurrentItem(day.getCurrentItem() + 1, true);
			break;
		case DOWN_MOUNTH:
			month.setCurrentItem(month.getCurrentItem() + 1, true);
			break;
		case DOWN_YEAR:
			year.setCurrentItem(year.getCurrentItem() + 1, true);
			break;

		}
	}
}
