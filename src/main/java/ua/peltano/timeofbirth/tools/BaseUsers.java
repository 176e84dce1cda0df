/*
 * Stores one object graph in SharedPreferences under the key "users", as Java serialization bytes
 * written as Base64 text. serializableBaseToSave writes it and deserializableBase reads it back as
 * a plain Object that the caller must cast. BaseUserModel is a Serializable record of a name and a
 * registration time that this storage can hold.
 */
package ua.peltano.timeofbirth.tools;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class BaseUsers {
    protected SharedPreferences settings;
    protected int number_changes = 0;

    public BaseUsers(SharedPreferences settings) {
        this.settings = settings;
    }

    /**
     * When "users" is absent, or its data can't be read back or names an unknown class, the caught
     * exception leads to a null result.
     */
    public  Object deserializableBase() {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    Base64.decode(settings.getString("users", ""), Base64.DEFAULT));
            ObjectInputStream ois = new ObjectInputStream(bis);
            Object attribut = ois.readObject();
            ois.close();
            bis.close();
            return attribut;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The object and everything it references must be Serializable; otherwise writeObject throws,
     * nothing is committed and false is returned.
     */
    public boolean serializableBaseToSave(Object mUsers) {
        SharedPreferences.Editor editor = settings.edit();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(mUsers);
            editor.putString("users",
                    Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
            oos.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // commit writes synchronously, before true is returned.
        editor.commit();
        return true;
    }

    public static class BaseUserModel implements Serializable {
        public String name;
        public long regTimeInMillis;

        public BaseUserModel(String name) {
            this.name = name;
            Calendar calendar = Calendar.getInstance();
            // Only the hour is cleared (HOUR_OF_DAY, set last, wins), and minutes, seconds and
            // milliseconds keep the current time, so a model made at 14:37:05 gets 00:37:05 of the
            // same day.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            this.regTimeInMillis = calendar.getTimeInMillis();
        }
    }
}
