/*
 * Draws the home-screen biorhythm widgets. Each widget instance is tied to at most one stored user
 * through widget_bio_birthID, and a redraw shows that user's physical, emotional and intellectual
 * values as text and 200x30 bar bitmaps. Every redraw path (onUpdate, the periodic
 * update_all_widgets broadcast in onReceive, and onAppWidgetOptionsChanged) follows the same
 * steps: reload the users with loadDate, read the widget's minimum size, let reSizeRemoteViews
 * pick a layout, then call updateWidget. onEnabled starts a repeating alarm that sends that
 * broadcast and onDisabled cancels it, so both must build the PendingIntent with the same action
 * and request code.
 */
package ua.peltano.timeofbirth

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.RemoteViews

import java.util.Calendar
import java.util.GregorianCalendar

import ua.peltano.timeofbirth.tools.Language
import ua.peltano.timeofbirth.tools.StaticMetod

/**
 * Implementation of App Widget functionality.
 */
class WidgetBio : AppWidgetProvider() {
    /**
     * Both fields are set only by loadDate. Each callback calls it before reading users and skips
     * it only when there are no ids, in which case the loops that read users never run.
     */
    private lateinit var settings: SharedPreferences
    private lateinit var users: Users

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (appWidgetIds.isNotEmpty())
            loadDate(context)
        for (appWidgetID in appWidgetIds) {
            var minWidth = 0
            var minHeight = 0
            // Before Jelly Bean the size options are not read, so both sizes stay 0 and
            // reSizeRemoteViews falls back to the small 1x1 layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetID)
                minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            }
            val size = reSizeRemoteViews(context, minWidth, minHeight, appWidgetID, appWidgetManager)
            // size[0] carries the layout resource id as a Double. A Double holds any Int exactly,
            // so toInt gives back the same id.
            updateWidget(context, appWidgetManager, appWidgetID, size[0].toInt(), size[1])
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        if (appWidgetIds.isNotEmpty())
            loadDate(context)
        for (item in appWidgetIds)
            for (user in users.usersList)
                // Unbinds the deleted widget from the first user that shows it by resetting the id
                // to -1 and saving at once. The break stops the search after one user per deleted
                // id.
                if (user.widget_bio_birthID == item) {
                    user.widget_bio_birthID = -1
                    users.saveBase()
                    break
                }
    }

    override fun onEnabled(context: Context) {
        //create widget onUpdate pending intent
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val intent = Intent(context, WidgetBio::class.java)
        intent.action = WidgetConfigureActivityBio.update_all_widgets
        // Request code 9999 plus the update_all_widgets action identify this PendingIntent, and
        // onDisabled rebuilds the same pair to cancel it. FLAG_CANCEL_CURRENT replaces any earlier
        // one.
        val pi = PendingIntent.getBroadcast(context, 9999, intent,
                PendingIntent.FLAG_CANCEL_CURRENT)

        //create alarm service manager
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val time = System.currentTimeMillis()
        // The alarm first fires now, then repeats at the interval stored under widget_updatetime,
        // which is 60000 ms (one minute) if unset. RTC alarms do not wake a sleeping device.
        am.setRepeating(AlarmManager.RTC, time, settings.getInt(WidgetConfigureActivityBio
                .widget_updatetime,60000).toLong(), pi)
    }

    override fun onDisabled(context: Context) {
        //cancel UpdateWidget interval update of Widget
        val intent = Intent(context, WidgetBio::class.java)
        intent.action = WidgetConfigureActivityBio.update_all_widgets
        // This uses the same component, action and request code as onEnabled, so it resolves to
        // the scheduled PendingIntent and cancel removes the alarm.
        val pIntent = PendingIntent.getBroadcast(context, 9999, intent, 0)

        //get access to the system alarm service
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        //turn off the scheduled update service
        alarmManager.cancel(pIntent)

        //delete sharepreference get back to default value of Widget update time
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .remove(WidgetConfigureActivityBio.widget_updatetime).apply()

        // Also drops widget_select, so the stored selection does not outlive the last widget.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .remove(WidgetConfigureActivityBio.widget_select).apply()

    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks. Only the custom action below is handled here.
        super.onReceive(context, intent)
        // Matched ignoring case. This redraws every instance of this provider, found through its
        // ComponentName, the same way onUpdate does.
        if (intent.action!!.equals(WidgetConfigureActivityBio.update_all_widgets, ignoreCase = true)) {
            val widget = ComponentName(context.packageName, javaClass.name)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(widget)

            if (widgetIds.isNotEmpty())
                loadDate(context)

            for (appWidgetID in widgetIds) {
                var minWidth = 0
                var minHeight = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetID)
                    minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                }
                val size = reSizeRemoteViews(context, minWidth, minHeight, appWidgetID, appWidgetManager)
                updateWidget(context, appWidgetManager, appWidgetID, size[0].toInt(), size[1])
            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager,
                                           appWidgetId: Int, newOptions: Bundle) {
        // The size is read again from appWidgetManager.getAppWidgetOptions, as in onUpdate, so the
        // widget is redrawn for its new dimensions.
        loadDate(context)
        var minWidth = 0
        var minHeight = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        }

        val size = reSizeRemoteViews(context, minWidth, minHeight, appWidgetId, appWidgetManager)
        updateWidget(context, appWidgetManager, appWidgetId, size[0].toInt(), size[1])

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager,
                             widgetID: Int, layoutId: Int, dp: Double) {
        val nowDay: Calendar = Calendar.getInstance()
        val res = context.resources
        // Redraws widgetID from the first user bound to it. If no user matches, nothing is sent
        // and the widget keeps its previous views.
        for (user in users.usersList) {
            if (user.widget_bio_birthID != widgetID)
                continue
            val mIntent = Intent(context, Biorhythms::class.java)

            mIntent.putExtra("INTENT_ID_USER", user.regTimeInMillis)
            mIntent.putExtra("user", user)
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // The request code is the user's regTimeInMillis as an Int. This gives users separate
            // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of this user's intent.
            val pending = PendingIntent.getActivity(context, user.regTimeInMillis.toInt(),
                    mIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // GregorianCalendar counts months from 0, so b_month must already be 0-based.
            val calendar = GregorianCalendar(user.b_year, user.b_month, user.b_day, user.b_hours, user.b_minutes)

            val birthTime = calendar.timeInMillis
            val today = Calendar.getInstance()
            val currentTime = today.timeInMillis
            val Minutes = Biorhythms.getMinutes(birthTime, currentTime, 0)

            // рассчитываем биоритмы от времени рождения
            val prsPhiz = Biorhythms.getBioRirhyMinutes(Minutes, Biorhythms.TypeBiorhy.PHY)
            val prsEmot = Biorhythms.getBioRirhyMinutes(Minutes, Biorhythms.TypeBiorhy.EMO)
            val prsIntl = Biorhythms.getBioRirhyMinutes(Minutes, Biorhythms.TypeBiorhy.INTT)
            val views = RemoteViews(context.packageName, layoutId)
            // widget_layout_02 is the small layout. It shows date before time, bare percentages
            // and the phiz/emot/intl colors, while the other layout adds labels and a day count
            // and uses the toast colors.
            if (layoutId == R.layout.widget_layout_02) {
                views.setTextViewText(R.id.tvWidget01TitleName, user.name)
                views.setTextViewText(R.id.tvWeget01time, Language
                        .getCorrectDateViaDivide(nowDay, user.num_lang , ".")
                        + "|" + StaticMetod.getCorrectDate(nowDay[Calendar.HOUR_OF_DAY]) + ":" + StaticMetod.getCorrectDate(nowDay[Calendar.MINUTE]))

                // With bio_type_range 1, each value is shown on a 0..100 scale as (prs + 100) / 2,
                // so prs -40 gives 30.0%. The bar is drawn from the left edge with width prs +
                // 100, here 60 of 200 pixels.
                if (user.bio_type_range == 1) {
                    views.setTextViewText(R.id.widget01tvPhiz, String.format("(%.1f%%)", (prsPhiz + 100) / 2.0f))
                    views.setTextViewText(R.id.widget01tvEmot, String.format("(%.1f%%)", (prsEmot + 100) / 2.0f))
                    views.setTextViewText(R.id.widget01tvIntl, String.format("(%.1f%%)", (prsIntl + 100) / 2.0f))
                    views.setImageViewBitmap(R.id.imageViewWidget01phiz, drawProgress((prsPhiz + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.phiz), 1))
                    views.setImageViewBitmap(R.id.imageViewWidget01emot, drawProgress((prsEmot + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.emot), 1))
                    views.setImageViewBitmap(R.id.imageViewWidget01intl, drawProgress((prsIntl + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.intl), 1))
                } else {
                    // Otherwise the signed value is shown as is, and type 0 makes the bar start at
                    // the middle of the bitmap.
                    views.setTextViewText(R.id.widget01tvPhiz, String.format("(%.1f%%)", prsPhiz))
                    views.setTextViewText(R.id.widget01tvEmot, String.format("(%.1f%%)", prsEmot))
                    views.setTextViewText(R.id.widget01tvIntl, String.format("(%.1f%%)", prsIntl))
                    views.setImageViewBitmap(R.id.imageViewWidget01phiz, drawProgress(prsPhiz.toFloat(),
                            ContextCompat.getColor(context, R.color.phiz), 0))
                    views.setImageViewBitmap(R.id.imageViewWidget01emot, drawProgress(prsEmot.toFloat(),
                            ContextCompat.getColor(context, R.color.emot), 0))
                    views.setImageViewBitmap(R.id.imageViewWidget01intl, drawProgress(prsIntl.toFloat(),
                            ContextCompat.getColor(context, R.color.intl), 0))

                }
            } else {
                // Minutes / (24 * 60) converts the elapsed minutes to days, so 20160 minutes shows
                // as +14.
                views.setTextViewText(R.id.tvWidget01TitleName, user.name + " (+" + Minutes / (24 * 60) + res.getString(R.string.day) + ")")
                views.setTextViewText(R.id.tvWeget01time,
                        StaticMetod.getCorrectDate(nowDay[Calendar.HOUR_OF_DAY]) + ":"
                        + StaticMetod.getCorrectDate(nowDay[Calendar.MINUTE]) + "|"
                        + Language.getCorrectDateViaDivide(nowDay,user.num_lang, "."))
                if (user.bio_type_range == 1) {
                    views.setTextViewText(R.id.widget01tvPhiz, String.format(res.getString(R.string.physic) + " (%.1f%%)", (prsPhiz + 100) / 2.0f))
                    views.setTextViewText(R.id.widget01tvEmot, String.format(res.getString(R.string.emotion) + " (%.1f%%)", (prsEmot + 100) / 2.0f))
                    views.setTextViewText(R.id.widget01tvIntl, String.format(res.getString(R.string.intellect) + " (%.1f%%)", (prsIntl + 100) / 2.0f))
                    views.setImageViewBitmap(R.id.imageViewWidget01phiz, drawProgress((prsPhiz + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.phuz_toast), 1))
                    views.setImageViewBitmap(R.id.imageViewWidget01emot, drawProgress((prsEmot + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.emot_toast), 1))
                    views.setImageViewBitmap(R.id.imageViewWidget01intl, drawProgress((prsIntl + 100).toFloat(),
                            ContextCompat.getColor(context, R.color.intl_toast), 1))
                } else {
                    views.setTextViewText(R.id.widget01tvPhiz, String.format(res.getString(R.string.physic) + " (%.1f%%)", prsPhiz))
                    views.setTextViewText(R.id.widget01tvEmot, String.format(res.getString(R.string.emotion) + " (%.1f%%)", prsEmot))
                    views.setTextViewText(R.id.widget01tvIntl, String.format(res.getString(R.string.intellect) + " (%.1f%%)", prsIntl))
                    views.setImageViewBitmap(R.id.imageViewWidget01phiz, drawProgress(prsPhiz.toFloat(),
                            ContextCompat.getColor(context, R.color.phuz_toast), 0))
                    views.setImageViewBitmap(R.id.imageViewWidget01emot, drawProgress(prsEmot.toFloat(),
                            ContextCompat.getColor(context, R.color.emot_toast), 0))
                    views.setImageViewBitmap(R.id.imageViewWidget01intl, drawProgress(prsIntl.toFloat(),
                            ContextCompat.getColor(context, R.color.intl_toast), 0))
                }
            }

            views.setOnClickPendingIntent(R.id.widgetMainLayout, pending)
            appWidgetManager.updateAppWidget(widgetID, views)
            // Only the first matching user is drawn.
            break
        }
    }
    /**
     * Returns a 200x30 bitmap. The whole area is filled with color at 30% alpha as a track, and a
     * solid rectangle of width prs is drawn from start. For type 1 start is 0, so prs 0..200 spans
     * the bar; otherwise start is 100, so prs -100..100 ends between 0 and 200.
     */
    private fun drawProgress(prs:Float, color: Int, type: Int): Bitmap {
        val mPaint1 = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint1.color = adjustAlpha(color, 0.3f)
        mPaint1.style = Paint.Style.FILL

        val mPaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint2.color = color
        mPaint2.style = Paint.Style.FILL

        val widthBmp = 200
        val heightBmp = 30
        var start = 0f

        // signed values are drawn from the middle of the bar
        if (type != 1)
            start = widthBmp / 2f
        val output = Bitmap.createBitmap(widthBmp, heightBmp, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawPaint(mPaint1)
        canvas.drawRect(start, 0f, start + prs, heightBmp.toFloat(), mPaint2)
        return output
    }

    /**
     * Scales only the alpha channel and rounds it; RGB stays unchanged. For example, an opaque
     * color (alpha 255) with factor 0.3 gets 76.5, rounded to 77.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(color) * factor)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    private fun loadDate(context: Context) {
        // Rebuilds users from the settings preferences on every call, so each redraw or deletion
        // works on the latest saved data.
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        users = Users(settings, 0)
    }

    /**
     * Maps the widget's minimum size in dp to [layout id, scale]. At least 4 columns and 2 rows
     * give widget_layout_01 with 2.0, 3 columns and 2 rows give widget_layout_01 with 1.5, and
     * anything else gives widget_layout_02 with 1.0. For example, 320x180 gives 4x2 and scale 2.0,
     * while 250x110 gives 3x1 and stays small because rows must exceed 1.
     */
    private fun reSizeRemoteViews(context: Context, minWidth: Int,
                                  minHeight: Int, appWidgetID: Int, appWidgetManager: AppWidgetManager): DoubleArray {
        // Rows come from the height, columns from the width.
        var rows = getCellsForSize(minHeight)
        var columns = getCellsForSize(minWidth)
        var size = arrayOf(R.layout.widget_layout_02.toDouble(), 1.0)
        if (columns > 3 && rows > 1) {
            size = arrayOf(R.layout.widget_layout_01.toDouble(), 2.0)
        } else if (columns > 2 && rows > 1) {
            size = arrayOf(R.layout.widget_layout_01.toDouble(), 1.5)
        }
        return size.toDoubleArray()
    }

    private fun getCellsForSize(size: Int): Int {
        // Finds the smallest n from 2 with 70n - 30 ≥ size and returns n - 1, so the result is at
        // least 1. For example, 110 gives 1, 180 gives 2, 300 gives 4 (since 250 < 300 ≤ 320) and
        // 0 gives 1.
        var n = 2
        while (70 * n - 30 < size) {
            ++n
        }
        return n - 1
    }
}
