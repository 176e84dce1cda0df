/*
 * Builds, in its constructor and on the calling thread, a list of app entries from three parallel
 * string arrays and a fixed table of five drawable ids, all read at the same index. getAppsList
 * returns that same list object, not a copy.
 */
package ua.peltano.timeofbirth.tools;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import ua.peltano.timeofbirth.R;

public class MyApps extends AsyncTask {
    private String[] nameApp;
    private String[] descApp;
    private String[] linkApp;
    /**
     * Indexed alongside name_app, so that array can have at most five entries; a sixth throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] icon_app = { R.drawable.icon1,
            R.drawable.icon2,
            R.drawable.icon3,
            R.drawable.icon4,
            R.drawable.icon5
           };

    private ArrayList<AppModel> apps_list;

    public MyApps(Context context) {
        nameApp = context.getResources().getStringArray(R.array.name_app);
        descApp = context.getResources().getStringArray(R.array.desc_app);
        linkApp = context.getResources().getStringArray(R.array.link_app);
        apps_list = new ArrayList<>();
        // desc_app and link_app must be at least as long as name_app, since all three are read at
        // i.
        for (int i = 0; i < nameApp.length; i++) {
            apps_list.add(new AppModel(nameApp[i], descApp[i], icon_app[i], linkApp[i]));
        }
    }

    public ArrayList<AppModel> getAppsList() {
        return apps_list;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }

    public static class AppModel{
        public String name;
        /**
         * Holds the drawable resource id as a boxed Integer.
         */
        public Object img;
        public String short_description;
        public String link_app;
        public AppModel (String name, String short_description, Object img, String link_app) {
            this.name = name;
            this.short_description = short_description;
            this.img = img;
            this.link_app = link_app;
        }
    }
}
