/*
 * Lists the stored profiles with name, birth date and time, zodiac icon with a coloured ring, and
 * the profile's background colour. The edit button opens Settings for the row's profile with
 * request code 1, and tapping a row reports its position to an optional onSelectedItem callback.
 * Rows are read by position from the shared Users object, and the count comes from it too.
 */
package ua.peltano.timeofbirth.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import ua.peltano.timeofbirth.MainActivity;
import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.Settings;
import ua.peltano.timeofbirth.Users;
import ua.peltano.timeofbirth.tools.StaticMetod;

public class NavUsersExpandAdapter extends RecyclerView.Adapter<NavUsersExpandAdapter.ViewHolder> {

    private Users users;
    private Context context;
    /**
     * Loaded once here; num_horos indexes it in each bind.
     */
    private String[] horoscope_color;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameProfile;
        public TextView date;
        public ImageView ico_image;
        public ImageView bEdit;
        public View main;

        public ViewHolder(View v) {
            super(v);
            nameProfile = v.findViewById(R.id.name_profile);
            date = v.findViewById(R.id.date);
            ico_image = v.findViewById(R.id.ico_image);
            bEdit = v.findViewById(R.id.button1);
            main = v;
        }
    }

    public NavUsersExpandAdapter(Context context, Users users) {
        this.context = context;
        this.users = users;

        horoscope_color = context.getResources().getStringArray(R.array.horoscope_color);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NavUsersExpandAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_users, parent, false);

        NavUsersExpandAdapter.ViewHolder vh = new NavUsersExpandAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final NavUsersExpandAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Users.UserModel user = users.getUser(position);

        holder.nameProfile.setText(user.name);
        // b_month goes straight in, as GregorianCalendar months are zero-based; MEDIUM date and
        // SHORT time in the default locale.
        holder.date.setText(DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).
                format(new GregorianCalendar(user.b_year, user.b_month, user.b_day,
                        user.b_hours, user.b_minutes).getTime()));

        // Looks the icon up by name "h" plus the horoscope number in this package.
        holder.ico_image.setImageResource(context.getResources().getIdentifier("h" + user.num_horos, "drawable", "ua.peltano.timeofbirth"));
        holder.bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Settings.class);
                // getAdapterPosition is read at click time, so it reflects rows moved since
                // binding.
                intent.putExtra("ID_SELECTED_USER", holder.getAdapterPosition());
                ((MainActivity) context).startActivityForResult(intent, 1);
            }
        });

        holder.main.setBackgroundColor(user.bColor);
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; without it a row tap does nothing.
                if (mOnSelectedItem != null)
                    mOnSelectedItem.selectedItem(context, holder.getAdapterPosition());
            }
        });
        // list_users must give ico_image a GradientDrawable background; each row recolours its own
        // copy with alpha 0x20 fill and 0x50 stroke.
        GradientDrawable bordeIco = (GradientDrawable) holder.ico_image.getBackground().mutate();
        // Each horoscope_color entry must be six hex digits, since an alpha byte is prefixed.
        bordeIco.setColor(Color.parseColor("#20" + horoscope_color[user.num_horos]));
        bordeIco.setStroke((int) context.getResources().getDimension(R.dimen.border), Color.parseColor("#50" + horoscope_color[user.num_horos]));
        StaticMetod.setBackground(holder.ico_image, bordeIco);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Count comes from Users, so it must agree with what getUser(position) can return.
        return users.getSizeUsers();
    }

    public void setOnSelectedItemPosition(onSelectedItem onSelectedItem) {
        this.mOnSelectedItem = onSelectedItem;
    }

    /**
     * Set through setOnSelectedItemPosition, and null until then.
     */
    private onSelectedItem mOnSelectedItem;

    public interface onSelectedItem {
        public void selectedItem(Context c, int pos);
    }
}
