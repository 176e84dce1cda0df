/*
 * Background task that downloads a quote of the day with its author and shows both in two
 * TextViews. The page on tob.example is chosen by lang (0, 1 or 2) and read with two CSS
 * selectors. If that fails, it tries brainyquote.com and then mudroslov.ru. As in the other
 * download tasks, the tag of main is false while loading and true once a result or an error is
 * shown.
 */
package ua.peltano.timeofbirth.network;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ua.peltano.timeofbirth.R;

public class DownloadQuoteDay extends AsyncTask<Void, Void, Object[]> {
    private TextView text;
    private TextView author;
    private View main;

    private int lang;

    public DownloadQuoteDay(View main, TextView text, TextView author, int lang) {
        this.text = text;
        this.author = author;
        this.main = main;
        this.lang = lang;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        main.setTag(false);
        text.setText(R.string.load_text);
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        // For a lang outside 0–2 the URL stays empty and the selectors stay null, so the primary
        // fetch cannot succeed and the fallback switch has no matching case.
        String url = "";
        String textQuote = null, authorQuote = null;
        switch (lang) {
            case 0: {
                url = "http://tob.example/apps/res-general/en/qday-now/quoteday.html";
                textQuote = "div#text";
                authorQuote = "div#autor";
            }
            break;
            case 1: {
                url = "http://tob.example/apps/res-general/ru/qday-now/quoteday.html";
                textQuote = "div#text";
                authorQuote = "div#autor";
            }
            break;
            case 2: {
                url = "http://tob.example/apps/res-general/hi/qday-now/quoteday.html";
                textQuote = "div#text";
                authorQuote = "div#autor";
            }
            break;
        }
        try {
            Document Html = Jsoup.connect(url).get();

            // The result has three slots: success flag, quote HTML and author HTML; onPostExecute
            // depends on this layout.
            return new Object[]{true, Html.select(textQuote).html(), Html.select(authorQuote).html()};
        } catch (Exception e) {
            e.printStackTrace();
            try {
                switch (lang) {
                    case 0:
                    case 2: {
                        Document Html = Jsoup.connect("http://www.brainyquote.com/quotes_of_the_day.html").get();
                        Elements L1 = Html.select("div.qotd-h-short > div > a");
                        if (!L1.isEmpty()) {
                            // The first two links are taken as quote and author; with only one
                            // link, get(1) throws and the outer catch returns the failure result.
                            String text = L1.get(0).html();
                            String author = L1.get(1).html();
                            return new Object[]{true, text, author};
                        }
                    }
                    // nothing found: falls through to the next source
                    case 1: {
                        Document Html = Jsoup.connect("http://mudroslov.ru/").get();
                        Elements authorE = Html.select("div.quote > div.quote_author");
                        if (!authorE.isEmpty()) {
                            String text = Html.select("div.quote > div.quote_body").get(0).text();
                            // Removes every em dash from the author text, so the author's name is
                            // left without its leading dash.
                            String author = authorE.get(0).text().replace("—", "");
                            return new Object[]{true, text, author};
                        }
                        break;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Failure also has three slots, so the array has the same shape as on success.
            return new Object[]{false, "text", "author"};
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        if ((boolean) result[0]) {
            // Wraps the quote in an opening “ and a low „ quotation mark, indented by three tabs.
            text.setText("\t\t\t\u201c" + result[1] + "\u201e");
            author.setText((String) result[2]);
            main.setTag(true);
        } else {
            main.setTag(true);
            // On failure the author field keeps whatever text it had before.
            text.setText("\t\t" + main.getResources().getString(R.string.error));
        }
    }
}
