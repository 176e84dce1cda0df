/*
 * Background task that downloads one horoscope text and shows it in a TextView. The constructor
 * takes four indices: type (general, love, career, health), time (yesterday, today, tomorrow,
 * week), num (a zero-based sign) and lang (0, 1 or 2). doInBackground builds a URL for the chosen
 * language from the lookup arrays, scrapes the page with Jsoup and, on any exception, tries one
 * other source. onPreExecute and onPostExecute switch the tag of main between false (loading) and
 * true (done).
 */
package ua.peltano.timeofbirth.network;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.tools.StaticMetod;

public class DownloadHoroscope extends AsyncTask<Void, Void, Object[]> {
    private TextView text;
    private View main;
    /**
     * 0, 1 and 2 select the primary source: horoscope.com, orakul.com and tob.example; any other
     * value fails at once.
     */
    private int lang;
    /**
     * Index 0–3 into timeName and into the columns of urlTimeENG; 3 means the weekly text.
     */
    private int time;
    /**
     * Index 0–3 into typeHoro, urlENG, urlTimeENG and urlRU; the four arrays share the same order.
     */
    private int type;
    /**
     * Zero-based sign index into horoscopesNames; the URLs that take a number use num + 1, so 0
     * becomes sign=1.
     */
    private int num;

    public DownloadHoroscope(View main, TextView text, int type, int time, int num, int lang) {
        this.text = text;
        this.main = main;
        this.lang = lang;
        this.type = type;
        this.time = time;
        this.num = num;
    }

    /**
     * Path parts for the tob.example pages, in the same order as type.
     */
    private String typeHoro[] = {

            "gen", "love", "career", "health"
    };
    /**
     * Slugs for the twelve signs, used in the orakul.com paths.
     */
    private String horoscopesNames[] = {
            "aries",
            "taurus",
            "gemini",
            "cancer",
            "lion",
            "virgo",
            "libra",
            "scorpio",
            "sagittarius",
            "capricorn",
            "aquarius",
            "pisces"

    };
    /**
     * Page names for orakul.com, in the same order as time.
     */
    private String timeName[] = {
            "yesterday",
            "today",
            "tomorrow",
            "week"
    };
    private String urlENG[] = {
            "https://www.horoscope.com/us/horoscopes/general/",
            "https://www.horoscope.com/us/horoscopes/love/",
            "https://www.horoscope.com/us/horoscopes/career/",
            "https://www.horoscope.com/us/horoscopes/wellness/",
    };
    /**
     * Rows follow type and columns follow time; the sign number is appended after "sign=".
     */
    private String urlTimeENG[][] = {
            {"horoscope-general-daily-yesterday.aspx?sign=", "horoscope-general-daily-today.aspx?sign=", "horoscope-general-daily-tomorrow.aspx?sign=", "horoscope-general-weekly.aspx?sign="},
            {"horoscope-love-daily-yesterday.aspx?sign=", "horoscope-love-daily-today.aspx?sign=", "horoscope-love-daily-tomorrow.aspx?sign=", "horoscope-love-weekly-single.aspx?sign="},
            {"horoscope-career-daily-yesterday.aspx?sign=", "horoscope-career-daily-today.aspx?sign=", "horoscope-career-daily-tomorrow.aspx?sign=", "horoscope-career-weekly.aspx?sign="},
            {"horoscope-wellness-daily-yesterday.aspx?sign=", "horoscope-wellness-daily-today.aspx?sign=", "horoscope-wellness-daily-tomorrow.aspx?sign=", "horoscope-wellness-weekly.aspx?sign="},
    };
    /**
     * Index 0 maps to "more"; the weekly general text uses a separate "general" path below.
     */
    private String urlRU[] = {
            "http://orakul.com/horoscope/astrologic/more/",
            "http://orakul.com/horoscope/astrologic/love/",
            "http://orakul.com/horoscope/astrologic/career/",
            "http://orakul.com/horoscope/astrologic/health/",
    };

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        main.setTag(false);
        text.setText(R.string.load_text);
    }

    @Override
    protected Object[] doInBackground(Void... params) {

        try {
            switch (lang) {
                case 0: {
                    // Example: type 1, time 1, num 0 gives the love base URL +
                    // "horoscope-love-daily-today.aspx?sign=1".
                    Document Html = Jsoup.connect(urlENG[type] + urlTimeENG[type][time] + (num + 1)).get();
                    if (time != 3) {
                        // For daily texts only the third child node of the first matching
                        // paragraph is kept; if no paragraph matches, first() gives null and the
                        // catch block takes the fallback.
                        return new Object[]{true, Html.select("main.main-horoscope > p").first().childNode(2).toString()};
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    // The weekly text joins every child node from index 2 to the end of the
                    // paragraph.
                    for (int i = 2; i < Html.select("main.main-horoscope > p").first().childNodes().size(); i++) {
                        stringBuilder.append(Html.select("main.main-horoscope > p").first().childNode(i).toString());
                    }
                    return new Object[]{true, StaticMetod.fromHtml(stringBuilder.toString())};
                }
                case 1: {
                    Document Html;
                    String url = urlRU[type] + horoscopesNames[num] + "/" + timeName[time] + ".html";
                    // Only the weekly general horoscope uses the "general" path; every other type
                    // and time comes from urlRU.
                    if (time == 3 && type == 0) {
                        Html = Jsoup.connect("http://orakul.com/horoscope/astrologic/general/" + horoscopesNames[num] + "/" + timeName[time] + ".html").get();
                    } else {
                        Html = Jsoup.connect(url).get();
                    }
                    return new Object[]{true, Html.select("div.horoBlock > p").html()};
                }
                case 2: {
                    // The file name is (time − 1)_(num + 1): today is 0, yesterday −1, tomorrow 1
                    // and week 2, so type 0, time 1, num 4 gives "gen/0_5.html".
                    Document Html = Jsoup.connect("http://tob.example/apps/res-general/hi/horos-now/" + typeHoro[type] + "/" + (time - 1) + "_" + (num + 1) + ".html").get();
                    return new Object[]{true, Html.select("body").html()};
                }
                default:
                    return new Object[]{false, "text"};
            }
        } catch (Exception e) {
            // The fallback swaps sources: languages 0 and 1 go to their tob.example pages, and
            // language 2 goes to horoscope.com.
            e.printStackTrace();
            try {
                switch (lang) {
                    case 0: {
                        Document Html = Jsoup.connect("http://tob.example/apps/res-general/en/horos-now/" + typeHoro[type] + "/" + (time - 1) + "_" + (num + 1) + ".html").get();
                        return new Object[]{true, Html.select("body").html()};
                    }
                    case 1: {
                        Document Html = Jsoup.connect("http://tob.example/apps/res-general/ru/horos-now/" + typeHoro[type] + "/" + (time - 1) + "_" + (num + 1) + ".html").get();
                        return new Object[]{true, Html.select("body").html()};
                    }
                    case 2: {
                        Document Html = Jsoup.connect(urlENG[type] + urlTimeENG[type][time] + (num + 1)).get();
                        return new Object[]{true, Html.select("main.main-horoscope > p").first().childNode(2).toString()};
                    }
                    default:
                        return new Object[]{false, "text"};
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Reached only when the fallback also throws.
            return new Object[]{false, "text"};
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        if ((boolean) result[0]) {
            // The result is parsed as HTML here on every success path, so raw HTML from the
            // background step is rendered.
            text.setText(StaticMetod.fromHtml("\t\t" + result[1]));
            main.setTag(true);
        } else {
            main.setTag(true);
            text.setText(R.string.error);
        }
    }
}
