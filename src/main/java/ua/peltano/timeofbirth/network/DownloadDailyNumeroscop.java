/*
 * Background task that loads a daily numerology text for one user and shows it in a TextView.
 * onPreExecute sets the tag of main to false and shows the loading string. doInBackground picks a
 * numerology code and a page on tob.example by user.num_lang, and falls back to other sites if
 * that fails. onPostExecute shows the text or the error string and sets the tag back to true, so a
 * false tag means a load is still running.
 */
package ua.peltano.timeofbirth.network;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.Users;
import ua.peltano.timeofbirth.fragments.Page_Num;
import ua.peltano.timeofbirth.tools.StaticMetod;

public class DownloadDailyNumeroscop extends AsyncTask<Void, Void, Object[]> {
    private TextView text;
    private View main;
    private Users.UserModel user;

    public DownloadDailyNumeroscop(View main, TextView text, Users.UserModel user) {
        this.text = text;
        this.main = main;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The tag of main works as a busy flag: false from here until onPostExecute sets it true
        // on success or failure.
        main.setTag(false);
        text.setText(R.string.load_text);
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        String str = null;
        int code = 0;
        String datenow = null;
        // For any num_lang other than 0, 1 or 2, no URL is set and the fallback switch below has
        // no matching case.
        switch (user.num_lang) {
            case 0: {
                // Language 0 uses a code from the birth date alone; b_month is zero-based, so 1 is
                // added to give 1–12.
                code = Page_Num.calcNumerologe(user.b_day, user.b_month + 1, user.b_year);
                str = "http://tob.example/apps/res-general/en/num-now/0_" + code + ".html";
            }
            break;
            case 1: {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Languages 1 and 2 use a code from the birth date together with today's date,
                // read from the device calendar.
                code = Page_Num.calcNumerologeDay(user.b_day, user.b_month + 1, day, month, year);
                str = "http://tob.example/apps/res-general/ru/num-now/0_" + code + ".html";
                // Builds "birth/today" as two yyyy-MM-dd dates for the fallback site; a value
                // below 10 gets a leading zero (month 3 gives "03", 12 stays "12"). Only language
                // 1 sets this.
                datenow = user.b_year + "-" + (((user.b_month + 1) / 10 != 0) ? (user.b_month + 1) : ("0" + (user.b_month + 1))) + "-"
                        + ((user.b_day / 10 != 0) ? user.b_day : ("0" + user.b_day)) + "/" + year + "-" +
                        ((month / 10 != 0) ? month : ("0" + month)) + "-" + ((day / 10 != 0) ? day : ("0" + day));
            }
            break;
            case 2: {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                code = Page_Num.calcNumerologeDay(user.b_day, user.b_month + 1, day, month, year);
                str = "http://tob.example/apps/res-general/hi/num-now/0_" + code + ".html";
            }
            break;
        }
        // Any failure of the primary page, such as a network or parse error, moves on to the
        // fallback sources in the catch block.
        try {
            Document Html = Jsoup.connect(str).get();
            return new Object[]{true, StaticMetod.fromHtml(Html.select("body").html())};
        } catch (Exception e) {
            e.printStackTrace();
            try {
                switch (user.num_lang) {
                    case 0:
                    case 2: {
                        // The fallback for languages 0 and 2 passes the numerology code as the
                        // sign parameter.
                        Document Html = Jsoup.connect("http://www.horoscope.com/us/horoscopes/numerology/horoscope-numerology-daily-today.aspx?sign=" + code).get();
                        Elements L1 = Html.select("main.main-horoscope > p");
                        if (!L1.isEmpty()) {
                            // Keeps only the part between the first and second hyphen of the
                            // paragraph HTML; if there is no hyphen, the index is out of range and
                            // the outer catch returns the failure result.
                            return new Object[]{true, StaticMetod.fromHtml(L1.html().split("-")[1])};
                        }
                    }
                    // nothing found: falls through to the next source
                    case 1: {
                        // Reached directly for language 1, or by fall-through when the previous
                        // source found no paragraph; the page path ends with the two-date string.
                        Document Html = Jsoup.connect("http://horo.tochka.net/numerology/day/m/" + datenow).get();
                        Elements L1 = Html.select("#NumerologyCompleat > div.ContentBlock.ContentBlockWide_Tabs.headerOff > div.CB_inner > div > div.w_max.r > p:nth-child(1)");
                        if (!L1.isEmpty()) {
                            return new Object[]{true, StaticMetod.fromHtml(L1.html())};
                        }
                        break;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Failure result; the placeholder in the second slot is not shown, because onPostExecute
        // shows the error string instead.
        return new Object[]{false, "text"};
    }


    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        // The first element is always a Boolean success flag; on success the second holds the
        // text, already converted from HTML.
        if ((boolean) result[0]) {
            text.setText("\t\t" + result[1]);
            main.setTag(true);
        } else {
            main.setTag(true);
            text.setText(R.string.error);
        }
    }
}
