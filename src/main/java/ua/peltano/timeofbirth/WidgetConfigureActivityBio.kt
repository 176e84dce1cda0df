/*
 * Configures a biorhythm home-screen widget by binding it to one saved person. onCreate reads the
 * widget id from the launching intent, sets a cancelled result in advance, and shows the user
 * list. A spinner in the list header picks the refresh interval. Tapping a user records the widget
 * id on that user and saves the interval to the "settings" preferences. It then draws the widget
 * once with three percentages and bars, returns OK, and schedules a repeating broadcast to
 * WidgetBio that reads the same preference keys.
 */
package ua.peltano.timeofbirth

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

import ua.peltano.timeofbirth.tools.Language
import ua.peltano.timeofbirth.tools.StaticMetod

class WidgetConfigureActivityBio : Activity(), AdapterView.OnItemClickListener {
	/**
	 * The same intent carries the widget id for both the cancelled result and the later OK result.
	 */
	private val resultValue = Intent()
	private lateinit var selectedUpdate: Spinner
	private lateinit var settings: SharedPreferences
	private lateinit var users: Users
	private var mAppWidgetId: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.CustomTheme_WidgetConfig)
		else
			setTheme(R.style.CustomTheme_NoActionbar_WidgetConfig)
		setTitle(R.string.userlist)

		settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
		val extras = intent.extras
		if (extras != null)
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish()
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
		// A config activity that ends with RESULT_CANCELED makes the host drop the new widget, so
		// backing out or finishing early discards it.
		setResult(RESULT_CANCELED, resultValue)

		val ll = LinearLayout(this)
        // The row is 40 dp converted to pixels, for example 80 px at density 2.0.
        ll.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (40 * resources.displayMetrics.density).toInt())
        ll.gravity = Gravity.CENTER
		ll.setPadding(10, 0, 10, 10)
		val ltext = TextView(this)
		ltext.setText(R.string.lt_updtime)
		ll.addView(ltext)

		selectedUpdate = Spinner(this)
		val updateTimes = resources.getStringArray(R.array.upt_times)
        val adapter1 = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, updateTimes)
		selectedUpdate.adapter = adapter1
		// With no saved choice, index 2 is selected, which onItemClick maps to a 60000 ms (one
		// minute) interval.
		selectedUpdate.setSelection(settings.getInt(widget_select, 2))
		ll.addView(selectedUpdate)
		val lv = ListView(this)
		// The header takes list position 0, so every user row sits one position above its index in
		// usersList.
		lv.addHeaderView(ll)
		lv.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT)

		users = Users(settings, 0)
        lv.adapter = UsersListAdapter(this, users.usersList)
		lv.onItemClickListener = this
		// The hex string is ARGB, so the leading 0x50 is a partial alpha over the colour 3c4e5b.
		lv.setBackgroundColor(Color.parseColor("#503c4e5b"))
		setContentView(lv)

	}

	override fun onItemClick(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
		// position 0 is the header row with the update time selector
		if (position < 1) return
		val umodel = users.usersList[position - 1]
		// A bind value of -1 or 0 means the user has no widget. Any other value shows a toast and
		// finishes without RESULT_OK, so the cancelled result stands.
		if (umodel.widget_bio_birthID != -1 && umodel.widget_bio_birthID != 0) {
			Toast.makeText(baseContext, R.string.bio_has_widget, Toast.LENGTH_SHORT).show()
			finish()
		} else {
			val intent = Intent(this, Biorhythms::class.java)
			intent.putExtra("INTENT_ID_USER", umodel.regTimeInMillis)
            intent.putExtra("user", umodel)
            // The Long registration time is cut to an Int request code, so users whose truncated
            // values differ get separate PendingIntents.
            val pendingIntent = PendingIntent.getActivity(this, umodel.regTimeInMillis.toInt(), intent, 0)

            // The id is set before saveBase so the stored user records the binding.
            umodel.widget_bio_birthID = mAppWidgetId
			users.saveBase()
			val set = settings.edit()
	 		// Positions map to intervals in ms: 0 gives 86,400,000 (24 h), 1 gives 3,600,000 (1
	 		// h), 2 gives 60,000 (1 min) and 3 gives 1,000 (1 s). The index is saved too, so the
	 		// spinner can restore it. Any other position writes nothing.
	 		when (selectedUpdate.selectedItemPosition) {
			   0-> {set.putInt(widget_updatetime, 86400000); set.putInt(widget_select, 0)}
			   1-> {set.putInt(widget_updatetime, 3600000); set.putInt(widget_select, 1)}
			   2-> {set.putInt(widget_updatetime, 60000); set.putInt(widget_select, 2)}
			   3-> {set.putInt(widget_updatetime, 1000); set.putInt(widget_select, 3)}
			}
			// commit writes synchronously, so the interval is already stored when the alarm reads
			// it below.
			set.commit()

			// This instance supplies the date and time shown on the widget, while currentInstance
			// feeds the minutes-lived calculation.
			val instance = Calendar.getInstance()
			// GregorianCalendar months are zero-based, which matches the +1 the adapter adds when
			// it displays b_month.
			val birthdate = GregorianCalendar(umodel.b_year, umodel.b_month, umodel.b_day, umodel.b_hours, umodel.b_minutes)

			val currentInstance = Calendar.getInstance()

            val minutesLived = Biorhythms.getMinutes(birthdate.timeInMillis, currentInstance.timeInMillis, 0L)
			val phyrh = Biorhythms.getBioRirhyMinutes(minutesLived, Biorhythms.TypeBiorhy.PHY)
            val emorh = Biorhythms.getBioRirhyMinutes(minutesLived, Biorhythms.TypeBiorhy.EMO)
            val intrh = Biorhythms.getBioRirhyMinutes(minutesLived, Biorhythms.TypeBiorhy.INTT)

			val am = AppWidgetManager.getInstance(this)
			val views = RemoteViews(packageName, R.layout.widgetbio)
			views.setTextViewText(R.id.wb_textview_titul, umodel.name)
			// The 24-hour field, so 14:05 shows as 14:05.
			views.setTextViewText(R.id.bio_text_date, Language.getCorrectDateViaDivide(instance, umodel.num_lang, ".") + "|"
					 + StaticMetod.getCorrectDate(instance.get(Calendar.HOUR_OF_DAY)) + ":" + StaticMetod.getCorrectDate(instance.get(Calendar.MINUTE)))
            // The format uses the default locale with one decimal, so 45.27 becomes "(45.3%)".
            views.setTextViewText(R.id.tv_biorhy_phy, String.format("(%.1f%%)", phyrh))
            views.setTextViewText(R.id.tv_biorhy_emo, String.format("(%.1f%%)", emorh))
            views.setTextViewText(R.id.tv_biorhy_intt, String.format("(%.1f%%)", intrh))
            views.setImageViewBitmap(R.id.bio_c1, drawProgress(phyrh, ContextCompat.getColor(this, R.color.color_progress_physical)))
            views.setImageViewBitmap(R.id.bio_c2, drawProgress(emorh, ContextCompat.getColor(this, R.color.color_progress_emotional)))
            views.setImageViewBitmap(R.id.bio_c3, drawProgress(intrh, ContextCompat.getColor(this, R.color.color_progress_intelect)))
			views.setOnClickPendingIntent(R.id.widget_configuration1_main, pendingIntent)
			// This pushes the first rendering right away, before any alarm broadcast arrives.
			am.updateAppWidget(mAppWidgetId, views)

			setResult(Activity.RESULT_OK, resultValue)
			finish()

			val updateIntentW1 = Intent(this, WidgetBio::class.java)
			updateIntentW1.action = update_all_widgets
			// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 9999, so
			// alarms from earlier configurations stop and only the new schedule fires.
			val pendingIntentW1 = PendingIntent.getBroadcast(this, 9999, updateIntentW1, PendingIntent.FLAG_CANCEL_CURRENT)
			val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
			val ct = System.currentTimeMillis() + 1000
			// AlarmManager.RTC is wall-clock time that does not wake the device. The first
			// update fires 1 s from now, then repeats at the interval just committed.
			alarmManager.setRepeating(AlarmManager.RTC, ct, settings.getInt(widget_updatetime, 60000).toLong(), pendingIntentW1)
		}
	}

    /**
     * Draws a 200×30 bitmap whose background is the colour at 30% of its alpha. The bar starts at
     * the centre x=100 and grows right by one pixel per percentage point, so prs=45 fills x
     * 100..145 and prs=100 reaches the edge.
     */
    private fun drawProgress(prs: Float, color: Int): Bitmap{
        val widthCanvas = 200
        val bithalfcanvas = widthCanvas / 2.0f
        val width_progress = bithalfcanvas + prs
        val height_progress = 30f
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circlePaint.color = adjustAlpha(color, 0.3f)
        circlePaint.style = Paint.Style.FILL
        val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressPaint.color = color
        progressPaint.style = Paint.Style.FILL

        val output = Bitmap.createBitmap(widthCanvas, height_progress.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawPaint(circlePaint)
        canvas.drawRect(bithalfcanvas, 0f, width_progress, height_progress, progressPaint)
        return output
    }

	/**
	 * Scales only the alpha channel and keeps RGB. For example, opaque 255 × 0.3 = 76.5, which
	 * rounds to 77.
	 */
	fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(color) * factor)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Supplies one row per user, with name, birth date and sign image. Row positions match
     * usersList indexes, and the activity's header offset is handled in onItemClick.
     */
    inner class UsersListAdapter(private val context: Context, private val users: ArrayList<Users.UserModel>) : BaseAdapter() {

        override fun getCount(): Int {
            return users.size
        }

        override fun getItem(position: Int): Users.UserModel {
            return users[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as is, and every field below is overwritten, so no stale
            // data remains.
            val view = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.widget_user, null)
            val name_view = view.findViewById<TextView>(R.id.wu_name)
            val imgv = view.findViewById<ImageView>(R.id.wu_imgV)
            val txt_date = view.findViewById<TextView>(R.id.bio_text_date)
            // INVISIBLE hides the edit button but keeps its space in the row layout.
            view.findViewById<View>(R.id.bEdit).visibility = View.INVISIBLE
            name_view.text = users[position].name
            // Months are stored zero-based, so day 5, month 0, year 1990 shows as "5.1.1990".
            txt_date.text = users[position].b_day.toString() + "." + (users[position].b_month + 1) + "." + users[position].b_year
            val resources = context.resources
            // The drawable is looked up by name, so num_horos 3 resolves "h3". getIdentifier
            // returns 0 when no such drawable exists.
            val resid = resources.getIdentifier("h" + users[position].num_horos, "drawable", "ua.peltano.timeofbirth")
            imgv.setImageResource(resid)
            // The tag holds the sign number rather than the user.
            view.tag = users[position].num_horos
            return view
        }
    }

	/**
	 * Shared preference keys and the broadcast action sent to WidgetBio. The alarm and the spinner
	 * both depend on these exact strings.
	 */
	companion object {
		val update_all_widgets = "update_all_widgets"
		val widget_updatetime = "widget_bio_updatetime"
		val widget_select = "widget_bio_updatetime_selected"
	}
}
