package ua.peltano.timeofbirth.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.tools.MyApps;

public class NavAppsExpandAdapter extends RecyclerView.Adapter<NavAppsExpandAdapter.ViewHolder> {
    private ArrayList<MyApps.AppModel> appsList;
    private Context context;
    private LinearLayout linearLayoutTitle;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameApp;
        public TextView short_desc;
        public ImageView ico_image;
        public ImageView bEdit;
        public View main;

        public ViewHolder(View v) {
            super(v);
            nameApp = v.findViewById(R.id.name);
            short_desc = v.findViewById(R.id.short_desc);
            ico_image = v.findViewById(R.id.ico_image);
            bEdit = v.findViewById(R.id.button1);
            main = v;
        }
    }

    public NavAppsExpandAdapter(Context context, LinearLayout linearLayoutTitle, ArrayList<MyApps.AppModel> myAppses) {
        this.context = context;
        this.appsList = myAppses;
        this.linearLayoutTitle = linearLayoutTitle;
        // Fills the icon strip at once, so the list must be complete before construction.
        createTitleApps();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NavAppsExpandAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_apps, parent, false);

        NavAppsExpandAdapter.ViewHolder vh = new NavAppsExpandAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final NavAppsExpandAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final MyApps.AppModel appModel = appsList.get(position);

        holder.nameApp.setText(appModel.name);
        holder.short_desc.setText(appModel.short_description);
        // Only Integer image values are used as drawable ids; any other type leaves the icon from
        // the holder's last bind.
        if (Integer.class.isInstance(appModel.img))
            holder.ico_image.setImageResource((Integer) appModel.img);
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A device with no store app has nothing to open the link with.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appModel.link_app)));
                } catch (ActivityNotFoundException e) {
                    // Failure is only logged; the tap has no visible effect.
                    e.printStackTrace();
                }
            }
        });
    }

    public void createTitleApps() {
        // Clearing first makes child i line up with app i.
        linearLayoutTitle.removeAllViews();
        for (int i = 0; i < appsList.size(); i++) {
            // Inflating with the strip as root attaches the new item to it, so getChildAt(i) reads
            // it back; the item's root must be an ImageView for the cast.
            View.inflate(context, R.layout.list_apps_title_item, linearLayoutTitle);
            ImageView imageView = (ImageView) (linearLayoutTitle.getChildAt(i));
            if (Integer.class.isInstance(appsList.get(i).img))
                imageView.setImageResource((Integer) appsList.get(i).img);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return appsList.size();
    }
}
