/*
 * Holds the app's user profiles in a list, loaded through BaseUsers deserialization from shared
 * preferences and written back with serializableBaseToSave. The current user is stored as its
 * regTimeInMillis under "current_user_regTime" and mapped back to a list index on load, falling
 * back to index 0. When nothing is stored, a single placeholder user is created and flagged as
 * default, and the first addUser drops it. In settings mode a clone_2 snapshot of the selected
 * user is kept, so saveBase writes only after that user changed. A one-time migration reads an
 * older JSON user list from another preferences store.
 */
package ua.peltano.timeofbirth;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.peltano.timeofbirth.tools.BaseUsers;

public class Users extends BaseUsers {
    private ArrayList<UserModel> users;
    /**
     * old_selectedUser is the snapshot that isSaveBase compares against; setting it to null makes
     * isSaveBase report a change.
     */
    private UserModel old_selectedUser, selectedUser;

    /**
     * Set only by the three-argument constructor; it makes loadCurrentUser honor id_selected_user
     * and take a snapshot.
     */
    private boolean isSetting = false;
    private boolean isChangeLang = false;
    /**
     * True while the list holds only the generated placeholder user.
     */
    private boolean isDefault = false;
    private int id_selected_user;
    private String[] data_update = {"13:00",""};

    /**
     * One profile's fields; b_month uses Calendar's zero-based months, and times are in 24-hour
     * form.
     */
    public static class UserModel extends BaseUserModel {
        private static final long serialVersionUID = 5001067099183935459L;
        public int num_themes = 0, num_lang = 0, num_horos = 9;
        public boolean setting_g = true, setting_l = true, setting_c = true, setting_z = true
                , setting_tab_l = true, setting_tab_n = true, setting_tab_h = true,
                notification = false, notification_bio = false;

        public int b_day = 23, b_month = Calendar.DECEMBER, b_year = 1992,
                b_hours = 0, b_minutes = 0;
        public int fond_size = 0;

        public int bColor = 0;

        public int notification_hours = 9, notification_minutes = 0;
        public int bio_type_range = 1;

        public int widget_life_birthID = -1, widget_bio_birthID = -1;

        /**
         * Each new model gets a random hue from 0 to 359 with saturation 0.67 and value 0.97
         * fixed, so default colors differ only in hue.
         */
        public UserModel(String name) {
            super(name);
            Random mRandom = new Random();
            float hue = mRandom.nextInt(360);

            bColor = Color.HSVToColor(new float[] {hue, 0.67f, 0.97f});
        }

        /**
         * Field-by-field copy used as the change-detection snapshot; it overwrites the
         * constructor's random bColor, so the copy compares equal to its source.
         */
        protected UserModel clone_2() {
            UserModel user = new UserModel(this.name);

            user.num_themes = this.num_themes;
            user.num_lang = this.num_lang;
            user.num_horos = this.num_horos;

            user.setting_g = this.setting_g;
            user.setting_l = this.setting_l;
            user.setting_c = this.setting_c;
            user.setting_z = this.setting_z;

            user.setting_tab_l = this.setting_tab_l;
            user.setting_tab_n = this.setting_tab_n;
            user.setting_tab_h = this.setting_tab_h;

            user.b_day = this.b_day;
            user.b_month = this.b_month;
            user.b_year = this.b_year;
            user.b_hours = this.b_hours;
            user.b_minutes = this.b_minutes;

            user.fond_size = this.fond_size;
            user.bColor = this.bColor;
            user.notification = this.notification;
            user.notification_bio = this.notification_bio;

            user.notification_hours = this.notification_hours;
            user.notification_minutes = this.notification_minutes;

            user.bio_type_range = this.bio_type_range;
            user.widget_life_birthID = this.widget_life_birthID;
            user.widget_bio_birthID = this.widget_bio_birthID;

            user.regTimeInMillis = this.regTimeInMillis;
            return user;
        }

        /**
         * Overloads rather than overrides Object.equals, so it runs only where the argument's
         * static type is UserModel, as in isSaveBase; it compares each field clone_2 copies, with
         * name compared null-safely.
         */
        public boolean equals(UserModel o) {
            if (o == null) return false;

            if (!TextUtils.equals(this.name,o.name)) return false;

            if (this.num_themes != o.num_themes) return false;
            if (this.num_lang != o.num_lang) return false;
            if (this.num_horos != o.num_horos) return false;

            if (this.setting_g != o.setting_g) return false;
            if (this.setting_l != o.setting_l) return false;
            if (this.setting_c != o.setting_c) return false;
            if (this.setting_z != o.setting_z) return false;

            if (this.setting_tab_l != o.setting_tab_l) return false;
            if (this.setting_tab_n != o.setting_tab_n) return false;
            if (this.setting_tab_h != o.setting_tab_h) return false;

            if (this.b_day != o.b_day) return false;
            if (this.b_month != o.b_month) return false;
            if (this.b_year != o.b_year) return false;
            if (this.b_hours != o.b_hours) return false;
            if (this.b_minutes != o.b_minutes) return false;

            if (this.fond_size != o.fond_size) return false;
            if (this.bColor != o.bColor) return false;
            if (this.notification != o.notification) return false;
            if (this.notification_bio != o.notification_bio) return false;

            if (this.notification_hours != o.notification_hours) return false;
            if (this.notification_minutes != o.notification_minutes) return false;

            if (this.bio_type_range != o.bio_type_range) return false;

            if (this.widget_life_birthID != o.widget_life_birthID) return false;
            if (this.widget_bio_birthID != o.widget_bio_birthID) return false;

            if (this.regTimeInMillis != o.regTimeInMillis) return false;

            return true;
        }
    }

    /**
     * initUsers loads or creates the list; only a loaded list looks up the stored current user,
     * and isChangeLang records whether that user's language differs from numlang_default.
     */
    public Users(SharedPreferences settings, int numlang_default){
        super(settings);

        users = new ArrayList<>();
        if (!initUsers(numlang_default)) {
            loadCurrentUser();
            isChangeLang = numlang_default != selectedUser.num_lang;
        }
    }

    /**
     * An id_selected_user of -1 selects the stored current user; any other value is used directly
     * as a list index and must be in range.
     */
    public Users(SharedPreferences settings, int numlang_default, int id_selected_user){
        super(settings);

        isSetting = true;
        this.id_selected_user = id_selected_user;
        users = new ArrayList<>();
        if (!initUsers(numlang_default)){
            loadCurrentUser();
            isChangeLang = numlang_default != selectedUser.num_lang;
        }
    }

    /**
     * Gives 0 when no regTime is stored or when it matches no user.
     */
    public int getCurrentUserID(){
        return getPositionUserFromRegTime(
                settings.getLong("current_user_regTime", 0)
        );
    }

    public UserModel getUser(int id){
        return users.get(id);
    }
    public ArrayList<UserModel> getUsersList(){
        return users;
    }

    public int getSizeUsers(){
        return users.size();
    }

    /**
     * Rebuilds the list from the JSON under "users" in old_settings, saves it, copies a few app
     * settings, stores the current user, clears the old store and re-arms horoscope alarms. A
     * JSONException in the loop skips everything after it, including the clear, so the old store
     * remains.
     */
    public void covertOldBaseUser(SharedPreferences old_settings, Context context){
        users.clear();
        try {
            JSONArray usersJ = new JSONArray(old_settings.getString("users", "[]"));
            JSONObject userJ;
            UserModel userModel;
            String[] date;
            for (int i = 0; i < usersJ.length(); i++) {
                userJ = usersJ.getJSONObject(i);
                userModel = new UserModel(userJ.getString("name"));
                userModel.num_themes = 0;
                userModel.num_lang = userJ.getInt("lang");
                userModel.setting_g = userJ.getBoolean("set_g");
                userModel.setting_l = userJ.getBoolean("set_l");
                userModel.setting_c = userJ.getBoolean("set_c");
                userModel.setting_z = userJ.getBoolean("set_z");
                userModel.setting_tab_l = userJ.getBoolean("set_r_l");
                userModel.setting_tab_n = userJ.getBoolean("set_r_n");
                userModel.setting_tab_h = userJ.getBoolean("set_r_h");

                // The old "date" is "day.month.year" with a one-based month; for example,
                // "5.3.1990" gives b_day 5, b_month 2 and b_year 1990.
                date = userJ.getString("date").split("[.]");
                userModel.b_day = Integer.parseInt(date[0]);
                userModel.b_month = (Integer.parseInt(date[1]) - 1);
                userModel.b_year = Integer.parseInt(date[2]);

                userModel.fond_size = userJ.getInt("fondsize");

                if (userJ.has("bColor"))
                    userModel.bColor = userJ.getInt("bColor");
                else {
                    Random mRandom = new Random();
                    float hue = mRandom.nextInt(360);
                    userModel.bColor = Color.HSVToColor(new float[] {hue, 0.67f, 0.97f});
                }

                if (userJ.has("widget_lifebirth"))
                    userModel.widget_life_birthID = userJ.getInt("widget_lifebirth");

                if (userJ.has("notfi")) userModel.notification = userJ.getBoolean("notfi");

                if (userJ.has("hours")) userModel.b_hours = userJ.getInt("hours");
                if (userJ.has("minutes")) userModel.b_minutes = userJ.getInt("minutes");
                if (userJ.has("notfi")) userModel.notification = userJ.getBoolean("notfi");
                if (userJ.has("notfi_h")) userModel.notification_hours = userJ.getInt("notfi_h");
                if (userJ.has("notfi_min")) userModel.notification_minutes = userJ.getInt("notfi_min");

                // The old id becomes regTimeInMillis, and missing ids get a random non-negative
                // int, so migrated ids fit in 32 bits and survive the int cast used for alarm
                // request codes.
                if (userJ.has("uniqueID"))
                    userModel.regTimeInMillis = userJ.getInt("uniqueID");
                else userModel.regTimeInMillis = new Random().nextInt(Integer.MAX_VALUE);

                // The sign number is recomputed from the date, passing the month back as
                // one-based.
                userModel.num_horos = Settings.getNumHoroscopeFromDate(userModel.b_year, userModel.b_month + 1, userModel.b_day);

                // On the first call addUser clears the placeholder, so the list ends up holding
                // only migrated users.
                addUser(userModel);
            }

            serializableBaseToSave(users);

            SharedPreferences.Editor settings_editor = settings.edit();
            settings_editor.putInt("InfoBuilds_key", old_settings.getInt("InfoBuilds_key", 1));
            settings_editor.putInt("number_of_starts", old_settings.getInt("RatingOnCouts", 0));
            settings_editor.putBoolean("RatingOn", old_settings.getBoolean("RatingOn", true));
            settings_editor.putInt("widget_lifebirth_updatetime", old_settings.getInt("widget_lifebirth_updatetime", 60000));
            settings_editor.putInt("widget_lifebirth_select", old_settings.getInt("widget_lifebirth_select", 2));

            int id_user = old_settings.getInt("id_user", 0);
            // The old "id_user" index must exist in the migrated list; the choice is stored by
            // regTime, so it stays correct when list positions shift.
            settings_editor.putLong("current_user_regTime", users.get(id_user).regTimeInMillis);

            settings_editor.commit();
            // Clearing the old store removes its "users" key, so AutoStart does not migrate again.
            old_settings.edit().clear().commit();
            loadCurrentUser();

            for (UserModel model : users)
                if (model.notification)
                    NotificationReceiveTOB.setRepeatingAlarm(context.getApplicationContext(), model.notification_hours, model.notification_minutes, model, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        } catch (JSONException e) { e.printStackTrace();}
    }

    /**
     * Persists the choice synchronously with commit and updates selectedUser, but leaves the
     * snapshot unchanged.
     */
    public void setCurrentUserID(int id){
        UserModel userModel = users.get(id);
        SharedPreferences.Editor settings_editor = settings.edit();
        settings_editor.putLong("current_user_regTime", userModel.regTimeInMillis);
        settings_editor.commit();
        selectedUser = userModel;
    }
    public void loadCurrentUser() {
        if (isSetting) {
            if (id_selected_user != -1){
                selectedUser = users.get(id_selected_user);
            }
            else {
                selectedUser = users.get(getCurrentUserID());
            }
            old_selectedUser = selectedUser.clone_2();
        }
        else
            selectedUser = users.get(getCurrentUserID());
    }

    /**
     * Linear search whose loop condition is the same as i < size; with no match it returns 0, the
     * first user, never -1.
     */
    private int getPositionUserFromRegTime(long uniqueID){
        for (int i = 0; 0 < users.size() - i; i++)
            if (uniqueID == users.get(i).regTimeInMillis)
                return i;
        return 0;
    }

    /**
     * Returns true only when a placeholder was created, either because no "users" key exists or
     * because deserialization gave null.
     */
    public boolean initUsers(int num_lang){
        if (!settings.contains("users"))
            crateDefaultUserList(num_lang);
        else
            loadBase();

        return  isDefault();
    }

    /**
     * The placeholder's name depends on the language: 0, 1 and 2 get a localized name, and any
     * other value leaves the name empty.
     */
    private void crateDefaultUserList(int num_lang){
        isDefault = true;
        String name = "";
        switch (num_lang) {
            case 0: name = "User"; break;
            case 1: name = "Пользователь"; break;
            case 2: name = "उपयोगकर्ता"; break;
        }

        UserModel userModel = new UserModel(name);
        userModel.num_lang = num_lang;

        users.add(userModel);

        selectedUser = userModel;
        // The snapshot equals the placeholder, so saveBase writes nothing until the placeholder is
        // edited.
        old_selectedUser = selectedUser.clone_2();
    }

    /**
     * initUsers loads the stored list again when the key exists, or adds a placeholder in language
     * 0 when it does not.
     */
    public void reLoadUsers(){
        loadBase();
        initUsers(0);
    }


    /**
     * Returns the new user's index, which is 0 right after the placeholder was dropped.
     */
    public int addUser(UserModel userModel){
        if (isDefault()){
            old_selectedUser = null;
            users.clear();
            isDefault = false;
        }

        users.add(userModel);
        return users.size() - 1;
    }

    /**
     * The last remaining user is never removed, and dropping the snapshot makes the next saveBase
     * write.
     */
    public void removeUser(int id){
        if (users.size() > 1){
            users.remove(id);
            old_selectedUser = null;
        }
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The old list object is emptied before being replaced, so a reference taken earlier from
     * getUsersList becomes empty; a null result falls back to a placeholder in language 0.
     */
    private void loadBase(){
        ArrayList<UserModel> a = (ArrayList<UserModel>) deserializableBase();
        if (a!=null) {
            users.clear();
            users = a;
            isDefault = false;
        }
        else
            crateDefaultUserList(0);
    }
    public boolean isSaveBase(){
        // With a null snapshot, equals returns false, so this reports a change.
        return !selectedUser.equals(old_selectedUser);
    }

    public boolean isChangeLang() {
        return isChangeLang;
    }

    public UserModel getSelectedUser() {
        return selectedUser;
    }

    /**
     * Writes the whole list only when the selected user differs from its snapshot; changes to
     * other users alone need saveBaseForce.
     */
    public boolean saveBase() {
        if (isSaveBase()){
            serializableBaseToSave(users);
            old_selectedUser = selectedUser.clone_2();
            return true;
        }
        return false;
    }

    public boolean saveBaseForce(){
        return serializableBaseToSave(users);
    }

    /**
     * An unknown regTime selects index 0.
     */
    public void setCurrentUserRegTime(long regTimeInMillis){
        setCurrentUserID(getPositionUserFromRegTime(regTimeInMillis));
    }
}
