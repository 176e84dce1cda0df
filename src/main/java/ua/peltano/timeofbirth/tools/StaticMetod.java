/*
 * Holds unrelated static helpers with no shared state. They cover API-level switches for HTML
 * parsing, view backgrounds and AsyncTask execution, plus a network check and a view snapshot with
 * an optional watermark. They also read raw text resources, share text through a chooser, pack a
 * colour's alpha, keep a stored per-install UUID and zero-pad numbers to two digits. No helper
 * needs another to run first.
 */
package ua.peltano.timeofbirth.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import ua.peltano.timeofbirth.R;

public class StaticMetod{

    public static Spanned fromHtml(String html) {
        Spanned spanned;
        // On API 24+ FROM_HTML_MODE_LEGACY matches the older one-argument behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        return spanned;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // setBackground exists only from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }

    /**
     * Returns true on the first connected network among Wi-Fi, mobile and then the active one; a
     * null NetworkInfo, as on a device lacking that network type, counts as not connected.
     */
    public static boolean hasConnection(final Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    // Загрузка битмапа из вью компонента
    public static Bitmap loadBitmapFromView(View v, boolean watermark) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw IllegalArgumentException; v.draw then paints the view's current content into the
        // bitmap.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        if(watermark) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // An alpha of 80 out of 255 draws the mark at roughly a third opacity.
            paint.setAlpha(80);
            Bitmap m = BitmapFactory.decodeResource(v.getResources(), R.mipmap.place_holder);
            // Places the image's top-left corner so that the image sits 10 pixels in from the
            // bottom-right corner of the view.
            c.drawBitmap(m, v.getWidth() - m.getWidth() - 10, v.getHeight() - m.getHeight() - 10, paint);
        }
        return b;
    }

    // Считывание данных из текстового файла из raw
    public static String readRawTextFile(Context ctx, int resId)
    {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            // readLine drops line breaks, so one '\n' is added per line and the result ends with
            // '\n' whenever the resource has any line.
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // On a read error the user sees a toast and the text read so far is still returned.
            Toast.makeText(ctx, "Ошибка загрузки данных (", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return text.toString();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static <P, T extends AsyncTask<P, ?, ?>> void asyncTaskExecuteCompat(T task, P... params) {
        // From API 11 the task runs on the shared thread pool, so several tasks can run at once
        // instead of one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static void shareText(Context ctx, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(Intent.createChooser(shareIntent,
                ctx.getString(R.string.share_title)));
    }

    public static int setAlphaColor(int alpha, int rgb) {
        // Keeps only the low 24 bits of rgb and puts alpha in the top 8, so alpha 128 with rgb
        // 0xFF336699 gives 0x80336699; alpha above 255 loses its high bits in the shift.
        return (alpha << 24) | (rgb & 0xffffff);
    }

    public static String getUUID(SharedPreferences sharedPreferences) {
        String uuid;

        // The first call creates and stores a random UUID. apply updates the in-memory preferences
        // at once and writes to disk in the background, so later calls return the same value.
        if (sharedPreferences.contains("UUID")) {
            uuid = sharedPreferences.getString("UUID", null);
        } else {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("UUID", uuid).apply();
        }

        return uuid;
    }

    public static String getCorrectDate (int value) {
        // Values 0 to 9 gain a leading zero, so 7 gives "07" and 12 stays "12".
        return value > 9 ? value + "" : "0" + value;
    }
}
