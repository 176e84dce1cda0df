/*
 * Applies one of six app themes to a context by index, with -1 meaning a random pick.
 */
package ua.peltano.timeofbirth.tools;

import android.content.Context;

import java.util.Random;

import ua.peltano.timeofbirth.R;

public class Themes{
    public static void changeThemes(Context context, int themes) {
        if (-1 == themes) {

            Random rand = new Random();
            // nextInt(5) returns 0 to 4, so a random pick never lands on case 5.
            themes = rand.nextInt(5);
        }
        switch (themes) {
            case 0:
                context.setTheme(R.style.AppTheme);
                break;
            case 1:
                context.setTheme(R.style.GreyTheme);
                break;
            case 2:
                context.setTheme(R.style.Blueheme);
                break;
            case 3:
                context.setTheme(R.style.RedTheme);
                break;
            case 4:
                context.setTheme(R.style.GrassTheme);
                break;
            case 5:
                context.setTheme(R.style.Purpleheme);
                break;
            // Any index other than -1 and 0 to 5 gets NoActionBarTheme.
            default:
                context.setTheme(R.style.NoActionBarTheme);
                break;
        }
    }
}
