/*
 * Backs an expandable list that always has one group: its header shows the selected user's name, a
 * horoscope sign icon and a gradient in that user's color. Below it come one row per user and then
 * a "+" button as the last child. The users list, the selected index and FOOTER_TYPE are shared by
 * every view method, and the notify methods keep FOOTER_TYPE equal to the list size. Every click,
 * on add buttons and edit icons alike, goes to the single listener passed to the constructor. The
 * listener tells them apart by view id, and for edit icons by the row position stored as the tag.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UsersExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Set as the view id of the footer button so the shared listener can recognise it.
	 */
	public static final int ID_BUTTON_ADD = 1000;
	public static final int ID_BUTTON_DEL = 1001;
	/**
	 * Same id as the edit icon in item rows, whose tag holds that row's position.
	 */
	public static final int ID_BUTTON_EDIT = R.id.bEdit;

	private Context context;

	/**
	 * Child position of the add button, equal to users.size(); with 3 users, positions 0 to 2 are
	 * user rows and 3 is the footer.
	 */
	private int FOOTER_TYPE;

	private ArrayList<Users.User> users;
	/**
	 * An index into users, not an id; the header and getGroup call users.get with it, so it must
	 * stay in range.
	 */
	private int selected_user_id;
	private View.OnClickListener onclicklistener;

	// horoscope colors as hex strings without alpha
	private String[] horoscope_color;
	private Resources res;

	public UsersExpandableListAdapter(Context context, int selected_user_id,
			ArrayList<Users.User> users, View.OnClickListener onClickListener) {

		// Save the setting
		this.context = context;
		this.users = users;
		this.selected_user_id = selected_user_id;
		this.onclicklistener = onClickListener;
		// Must be recomputed whenever the list changes, which both notify methods do before
		// redrawing.
		FOOTER_TYPE = users.size();

		horoscope_color = context.getResources().getStringArray(
				R.array.horoscope_color);
		res = context.getResources();
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// One extra child for the trailing add button.
		return users.size() + 1;
	}

	/**
	 * Updates the selection and the footer position before the list redraws.
	 */
	public void notifyDataSetChanged(int selected_user_id) {
		FOOTER_TYPE = users.size();
		this.selected_user_id = selected_user_id;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		FOOTER_TYPE = users.size();
		super.notifyDataSetChanged();
	}

	@Override
	public String getGroup(int groupPosition) {
		// Returns the selected user's name, whatever group position is passed.
		return users.get(selected_user_id).name;
	}

	@Override
	public Users.User getChild(int groupPosition, int childPosition) {
		// Valid only for user rows, where childPosition is below users.size().
		return users.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Holds a footer button that was recycled into a user-row slot, so the next footer request can
	 * reuse it.
	 */
	private Button tempadd;

	// title selected name
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Inflates only when the list offers no view to recycle.
		if (convertView == null) {
			convertView = ViewGroup.inflate(context,
					R.layout.menuleft_users_title, null);
		}

		TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
		ImageView user_img = (ImageView) convertView.findViewById(R.id.user_img);

		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
		// Bottom-to-top gradient from the user's color at alpha 100 (0x64) to fully transparent;
		// bColor 0xFF3366CC becomes 0x643366CC.
		convertView.setBackgroundDrawable(new GradientDrawable(orientation,
				new int[] { setAlphaColor(100,users.get(selected_user_id).bColor),
				0 }));

		user_name.setText(users.get(selected_user_id).name);

		// horoscope
		int tml = 0;
		// Each test covers the end of one month and the start of the next, and the ranges do not
		// overlap, so at most one test matches; 15 May matches the month 5 and day < 21 case and
		// gives 1. A date that matches none, such as a month outside 1 to 12, keeps 0.
		if ((users.get(selected_user_id).mm == 3 && users.get(selected_user_id).bday > 20)|| (users.get(selected_user_id).mm == 4 && users.get(selected_user_id).bday < 21))  tml = 0;
		if ((users.get(selected_user_id).mm == 4 && users.get(selected_user_id).bday > 20)|| (users.get(selected_user_id).mm == 5 && users.get(selected_user_id).bday < 21))  tml = 1;
		if ((users.get(selected_user_id).mm == 5 && users.get(selected_user_id).bday > 20)|| (users.get(selected_user_id).mm == 6 && users.get(selected_user_id).bday < 22))  tml = 2;
		if ((users.get(selected_user_id).mm == 6 && users.get(selected_user_id).bday > 21)|| (users.get(selected_user_id).mm == 7 && users.get(selected_user_id).bday < 23))  tml = 3;
		if ((users.get(selected_user_id).mm == 7 && users.get(selected_user_id).bday > 22)|| (users.get(selected_user_id).mm == 8 && users.get(selected_user_id).bday < 23))  tml = 4;
		if ((users.get(selected_user_id).mm == 8 && users.get(selected_user_id).bday > 22)|| (users.get(selected_user_id).mm == 9 && users.get(selected_user_id).bday < 23))  tml = 5;
		if ((users.get(selected_user_id).mm == 9 && users.get(selected_user_id).bday > 22)|| (users.get(selected_user_id).mm == 10 && users.get(selected_user_id).bday < 24))  tml = 6;
		if ((users.get(selected_user_id).mm == 10 && users.get(selected_user_id).bday > 23)|| (users.get(selected_user_id).mm == 11 && users.get(selected_user_id).bday < 23))  tml = 7;
		if ((users.get(selected_user_id).mm == 11 && users.get(selected_user_id).bday > 22)|| (users.get(selected_user_id).mm == 12 && users.get(selected_user_id).bday < 22))  tml = 8;
		if ((users.get(selected_user_id).mm == 12 && users.get(selected_user_id).bday > 21)|| (users.get(selected_user_id).mm == 1 && users.get(selected_user_id).bday < 21))   tml = 9;
		if ((users.get(selected_user_id).mm == 1 && users.get(selected_user_id).bday > 20)|| (users.get(selected_user_id).mm == 2 && users.get(selected_user_id).bday < 19))   tml = 10;
		if ((users.get(selected_user_id).mm == 2 && users.get(selected_user_id).bday > 18)|| (users.get(selected_user_id).mm == 3 && users.get(selected_user_id).bday < 21)) tml = 11;
		// Looks up a drawable named "h" plus the index, for example h1, by name at runtime.
		user_img.setImageResource(res.getIdentifier("h" + tml, "drawable",
				"ua.peltano.timeofbirth"));
		
		// mutate lets this icon's color change without altering other views that share the same
		// drawable.
		GradientDrawable bgShape = (GradientDrawable) user_img.getBackground().mutate();
		// Adds alpha 0x20 in front of the six-digit RGB string from the array; the stroke uses
		// 0x50, so it is more opaque than the fill.
		bgShape.setColor(Color.parseColor("#20" +horoscope_color[tml]));
		bgShape.setStroke((int) res.getDimension(R.dimen.share),Color.parseColor("#50" +horoscope_color[tml]));
		user_img.setBackgroundDrawable(bgShape);

		return convertView;
	}

	// content
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// A fresh view takes the type its position needs: the item layout or a new add button.
			if (childPosition != FOOTER_TYPE) {
				convertView = ViewGroup.inflate(context,
						R.layout.menuleft_users_item, null);
			} else {
				Button add = new Button(context);
				add.setBackgroundDrawable(res.getDrawable(R.drawable.menuleft_users_button_add));
				add.setText("+");
				add.setTextColor(Color.parseColor("#f3f3f3"));
				add.setId(ID_BUTTON_ADD);
				add.setOnClickListener(onclicklistener);
				
				convertView = add;
			}
		}

		// The check uses the position rather than the view type, because a recycled convertView
		// may be either an item or a button.
		if (childPosition != FOOTER_TYPE) {

			// recycled footer button: keep it for the footer and inflate an item
			if (Button.class.isInstance(convertView)) {
				// A button cannot serve as a user row, so it is kept for the footer and a new item
				// is inflated in its place.
				tempadd = (Button) convertView;
				convertView = ViewGroup.inflate(context,
						R.layout.menuleft_users_item, null);
			}

			// usual user item
			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageView ico_image = (ImageView) convertView
					.findViewById(R.id.ico_image);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			ImageView bEdit = (ImageView) convertView.findViewById(R.id.bEdit);

			RelativeLayout main_users_item = (RelativeLayout) convertView.findViewById(R.id.main_users_item);

			// The row background is the user's raw color, with no added alpha.
			convertView.setBackgroundColor(users.get(childPosition).bColor);
			bEdit.setOnClickListener(onclicklistener);
			// The tag lets the shared listener know which user's edit icon was pressed.
			bEdit.setTag(childPosition);
			name.setText(users.get(childPosition).name);
			// The date is shown as day.month.year without zero padding, for example 5.3.1990.
			date.setText(users.get(childPosition).bday + "."+ users.get(childPosition).mm + "."+ users.get(childPosition).byear);

			// The selected user's row is marked selected and its edit icon hidden; INVISIBLE keeps
			// the icon's space, so the layout does not shift.
			if (selected_user_id == childPosition) {
				main_users_item.setSelected(true);
				bEdit.setVisibility(View.INVISIBLE);
			} else {
				main_users_item.setSelected(false);
				bEdit.setVisibility(View.VISIBLE);
			}
			
			// horoscope
			int tml = 0;
			// Same date-to-index mapping as the header, applied to this row's user.
			if ((users.get(childPosition).mm == 3 && users.get(childPosition).bday > 20)|| (users.get(childPosition).mm == 4 && users.get(childPosition).bday < 21)) tml = 0;
			if ((users.get(childPosition).mm == 4 && users.get(childPosition).bday > 20)|| (users.get(childPosition).mm == 5 && users.get(childPosition).bday < 21)) tml = 1;
			if ((users.get(childPosition).mm == 5 && users.get(childPosition).bday > 20)|| (users.get(childPosition).mm == 6 && users.get(childPosition).bday < 22)) tml = 2;
			if ((users.get(childPosition).mm == 6 && users.get(childPosition).bday > 21)|| (users.get(childPosition).mm == 7 && users.get(childPosition).bday < 23)) tml = 3;
			if ((users.get(childPosition).mm == 7 && users.get(childPosition).bday > 22)|| (users.get(childPosition).mm == 8 && users.get(childPosition).bday < 23)) tml = 4;
			if ((users.get(childPosition).mm == 8 && users.get(childPosition).bday > 22)|| (users.get(childPosition).mm == 9 && users.get(childPosition).bday < 23)) tml = 5;
			if ((users.get(childPosition).mm == 9 && users.get(childPosition).bday > 22)|| (users.get(childPosition).mm == 10 && users.get(childPosition).bday < 24)) tml = 6;
			if ((users.get(childPosition).mm == 10 && users.get(childPosition).bday > 23)|| (users.get(childPosition).mm == 11 && users.get(childPosition).bday < 23)) tml = 7;
			if ((users.get(childPosition).mm == 11 && users.get(childPosition).bday > 22)|| (users.get(childPosition).mm == 12 && users.get(childPosition).bday < 22)) tml = 8;
			if ((users.get(childPosition).mm == 12 && users.get(childPosition).bday > 21)|| (users.get(childPosition).mm == 1 && users.get(childPosition).bday < 21)) tml = 9;
			if ((users.get(childPosition).mm == 1 && users.get(childPosition).bday > 20)|| (users.get(childPosition).mm == 2 && users.get(childPosition).bday < 19)) tml = 10;
			if ((users.get(childPosition).mm == 2 && users.get(childPosition).bday > 18)|| (users.get(childPosition).mm == 3 && users.get(childPosition).bday < 21)) tml = 11;
			ico_image.setImageResource(res.getIdentifier("h" + tml, "drawable","ua.peltano.timeofbirth"));

			// Same tinting as the header icon, using the index worked out for this row.
			GradientDrawable bgShape = (GradientDrawable) ico_image.getBackground().mutate();
			bgShape.setColor(Color.parseColor("#20" +horoscope_color[tml]));
			bgShape.setStroke((int) res.getDimension(R.dimen.share),Color.parseColor("#50" +horoscope_color[tml]));
			ico_image.setBackgroundDrawable(bgShape);

		} else {
			// The stored button is handed out once and then cleared, so it never backs two
			// positions at once.
			if (tempadd != null) {
				convertView = tempadd;
				tempadd = null;
			} else {
				Button add = new Button(context);
				add.setBackgroundDrawable(res.getDrawable(R.drawable.menuleft_users_button_add));
				add.setText("+");
				add.setTextColor(Color.parseColor("#f3f3f3"));
				add.setId(ID_BUTTON_ADD);
				add.setOnClickListener(onclicklistener);
				
				convertView = add;
			}
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, the footer included.
		return true;
	}

	// alpha - raw alpha byte placed into the top 8 bits of the color
	public int setAlphaColor(int alpha, int colorARGB) {
		// Moves the alpha into bits 24 to 31 and keeps the low 24 RGB bits; 100 gives 0x64000000.
		// Values above 255 lose their upper bits, so 256 gives alpha 0.
		return alpha << 24
				| (0x00FFFFFF & colorARGB);
	}

}
