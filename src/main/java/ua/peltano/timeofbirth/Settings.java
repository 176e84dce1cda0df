package ua.peltano.timeofbirth;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Locale;

import ua.peltano.timeofbirth.Analytics.TrackerName;
import ua.peltano.timeofbirth.adapters.SettingsLangAdapter;
import ua.peltano.timeofbirth.adapters.SettingsThemesAdapter;

public class Settings extends Activity implements OnClickListener,OnSeekBarChangeListener {

	private static final int AM_ACTION_NOTIFICATION_HOROSCOPE = 0;
	// интент для возврата
	Intent intent;
	// List
	RecyclerView themlistview, langlist;
	SettingsThemesAdapter themesAdapter;
	SettingsLangAdapter langAdapter;
	String [] Themnames,langlists;
	DatePickerNow date;
	// AlarmManager
	AlarmManager am;
	Button bdelete, isShowTimePicker, ok;
	AlphaAnimation AlphaAnim;
	// tab переименовать
	TextView tablife, tabnum, tabhoros, Vgoros, VgorosLove, VgorosCareer, VgorosZdor, fondsizetext;
	ToggleButton setting_g, setting_l, setting_c, setting_z, setting_razd_h, setting_razd_l, setting_razd_n;
	EditText editname;
	Configuration langs;
	CheckBox notification_checkBox;
	SeekBar fondsize;
	ImageButton notification_button_reminder;
	ScrollView scrollview1;
	SharedPreferences settings;
	Resources res;
	Locale setlang;
	int langID,notification_hours = 9, notification_minutes = 0, hours = 0, minutes = 0, ID_SELECTED_USER;
	Users users;
	boolean SaveIs = false, notifiIsSave = false;
	LinearLayout setMain, Lthemes;
	Tracker tracker;
	Analytics anal;
	
	/**
	 * Icon indexes line up with list rows: 9 skins, and 2 languages where 0 is English and 1 is
	 * Russian, the same values as langID.
	 */
	Drawable[] iconlang = new Drawable[2], iconThems = new Drawable[9];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/////// Google Analytics ///////
		anal = new Analytics(this);
		tracker = anal.getTracker(TrackerName.GLOBAL_TRACKER);
		/////////////////////////////////
		
		ID_SELECTED_USER = getIntent().getIntExtra("ID_SELECTED_USER", 0);
		res = getResources();
		Themnames = res.getStringArray(R.array.skins);
		iconThems[0] = res.getDrawable(R.drawable.ico_bavk);
		iconThems[1] = res.getDrawable(R.drawable.ico_wile_bavk);
		iconThems[2] = res.getDrawable(R.drawable.ico_hack);
		iconThems[3] = res.getDrawable(R.drawable.ico_sunset_bavk);
		iconThems[4] = res.getDrawable(R.drawable.ico_sea);
		iconThems[5] = res.getDrawable(R.drawable.ico_autumn);
		iconThems[6] = res.getDrawable(R.drawable.ico_stars);
		iconThems[7] = res.getDrawable(R.drawable.ico_newyear);
		iconThems[8] = res.getDrawable(R.drawable.ico_newyearanim);
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		langs = res.getConfiguration();
		// определяем тек язык -По умолчанию на аглийком
		langID = (res.getConfiguration().locale.getLanguage().toLowerCase().hashCode() == "ru".hashCode()) ? 1: 0;
		// берем из SharedPreferences и устанавливаем полученный lang в setlang
		switch (settings.getInt("langlist", langID)) {
		// английский
			case 0:
				setlang = new Locale("en");
				break;
			case 1:
				setlang = new Locale("ru");
				break;
		}
		// устанавливаем из SharedPreferences setlang в langs
		langs.locale = setlang;
		// устанавливаем langs  в res
		res.updateConfiguration(langs, null);
		// убираем заголовок окна
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// обозначаем основное наше окно
		setContentView(R.layout.main);

		langlists = res.getStringArray(R.array.setting_langs);
		
		iconlang[0] = res.getDrawable(R.drawable.flag_usa);
		iconlang[1] = res.getDrawable(R.drawable.flag_russia);
		
		notification_checkBox = findViewById(R.id.notification_checkBox);
		notification_button_reminder = findViewById(R.id.notification_button_reminder);
		editname = findViewById(R.id.editname);
		bdelete = findViewById(R.id.bdelete);
		isShowTimePicker = findViewById(R.id.isShowTimePicker);
		ok = findViewById(R.id.ok);
		// toggle
		//-------------------------------------------------------------------
		setting_g = findViewById(R.id.setting_g);
		setting_l = findViewById(R.id.setting_l);
		setting_c = findViewById(R.id.setting_c);
		setting_z = findViewById(R.id.setting_z);
		setting_razd_l = findViewById(R.id.setting_razd_l);
		setting_razd_n = findViewById(R.id.setting_razd_n);
		setting_razd_h = findViewById(R.id.setting_razd_h);
		//-------------------------------------------------------------------
		// заголовки
		tablife = findViewById(R.id.tablife);
		tabnum= findViewById(R.id.tabnum);
		tabhoros= findViewById(R.id.tabhoros);
		// разделы
		Vgoros= findViewById(R.id.widget_birthday);
		VgorosLove= findViewById(R.id.comp_all_text);
		VgorosCareer= findViewById(R.id.textView6);
		VgorosZdor= findViewById(R.id.textView7);
		
		themlistview = findViewById(R.id.comp_list_wom);
		langlist = findViewById(R.id.comp_list_man);
		Lthemes = findViewById(R.id.Lthemes);

		// создаем и привязываем DatePickerNow
		setMain = findViewById(R.id.setMain);
		fondsize = findViewById(R.id.fondsize);
		fondsizetext = findViewById(R.id.fondsizetext);
		date = new DatePickerNow(this);
		// Inserted as the fourth child of setMain.
		setMain.addView(date, 3);
		tablife.setText(res.getString(R.string.re_tab_life)+":");
		tabnum.setText(res.getString(R.string.re_tab_numerolg)+":");
		tabhoros.setText(res.getString(R.string.re_tab_goroskop)+":");
		
		// Установка размеров иконок
		Drawable im= res.getDrawable(R.drawable.ghoros);
		// setCompoundDrawables uses the drawable's own bounds, so each icon is given 25x25 px
		// here; with no bounds it would not show.
		im.setBounds(0, 0, 25, 25);
		Vgoros.setCompoundDrawables(im, null, null, null);
		im= res.getDrawable(R.drawable.onlive);
		im.setBounds(0, 0, 25, 25);
		VgorosLove.setCompoundDrawables(im, null, null, null);
		im= res.getDrawable(R.drawable.choros);
		im.setBounds(0, 0, 25, 25);
		VgorosCareer.setCompoundDrawables(im, null, null, null);
		im= res.getDrawable(R.drawable.zhoros);
		im.setBounds(0, 0, 25, 25);
		VgorosZdor.setCompoundDrawables(im, null, null, null);
		//-----------------------------------------------------
		// заголовки
		im= res.getDrawable(R.drawable.onlive);
		im.setBounds(0, 0, 25, 25);
		tablife.setCompoundDrawables(im, null, null, null);
		im= res.getDrawable(R.drawable.on);
		im.setBounds(0, 0, 25, 25);
		tabnum.setCompoundDrawables(im, null, null, null);
		//-----------------------------------------------------
		im= res.getDrawable(R.drawable.onhor);
		im.setBounds(0, 0, 25, 25);
		tabhoros.setCompoundDrawables(im, null, null, null);

		// при нажатии button срабатывает метод onClick
		notification_button_reminder.setOnClickListener(this);
		bdelete.setOnClickListener(this);
		isShowTimePicker.setOnClickListener(this);
		ok.setOnClickListener(this);
		fondsize.setOnSeekBarChangeListener(this);
		// одиночный выбор в списке тем
		themlistview.setLayoutManager(new LinearLayoutManager(this));
		// загружаем пользователей
		users = new Users(settings, langID, ID_SELECTED_USER);
		
		themesAdapter = new SettingsThemesAdapter(this);
		themlistview.setAdapter(themesAdapter);
		
		langlist.setLayoutManager(new LinearLayoutManager(this));
		langAdapter = new SettingsLangAdapter(this);
		langlist.setAdapter(langAdapter);
		
		intent = new Intent(this, MainActivity.class);
		AlphaAnimation alph = new AlphaAnimation(0, 1);
		alph.setDuration(200);
		scrollview1 = findViewById(R.id.comp_main);
		scrollview1.startAnimation(alph);
		AlphaAnim = new AlphaAnimation(0, 1);
		AlphaAnim.setDuration(300);
		// The analytics hit and dispatch run off the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tracker.setScreenName("/settings");
				tracker.send(new HitBuilders.AppViewBuilder().build());
				anal.dispatch();
				
			}
		}).start();	
		// Runs after the adapters are made and the seek bar listener is registered.
		// setChecked needs the adapters to check a row, and setProgress calls
		// onProgressChanged before the label is rewritten in changeSetting.
		changeSetting(ID_SELECTED_USER);
		ok.getBackground().setColorFilter(Color.parseColor("#d5ffd8"), PorterDuff.Mode.MULTIPLY);
	}

	// при нажатии любой нашей кнопочки
	public void onClick(View v) {
		// что выбрано
		switch (v.getId()) {
		// при нажатии на кнопку "Время" для смены времени срабатывания напоминания
		case R.id.notification_button_reminder:
			// обработчик
				TimePickerDialog tpd = new TimePickerDialog(this,
						new OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// здесь обрабатываем изменение и если оно есть, тогда заменяем выделенное время
								if (notification_hours != hourOfDay || notification_minutes != minute) {
									notification_hours = hourOfDay;
									notification_minutes = minute;
									notifiIsSave = true;
								}
							}
						}, notification_hours, notification_minutes, true);
				tpd.setTitle(R.string.setting_notification_rnd_title);
				tpd.show();
			break;
		case R.id.bdelete:
			// удалить пользователя
			if (users.getUser(ID_SELECTED_USER).notification) {
				am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
				am.cancel(NotificationReceiveTOB.getPedingIntent(this, users.getUser(ID_SELECTED_USER), "am"));
			}
			int id_user = users.getCurrentUserID();
			users.removeUser(ID_SELECTED_USER);
			// сохраним измененния
			// вернем код сохранения
			switch (getSaveCode()) {
			// если все в порядке, тогда
			case 0:
				Toast.makeText(this, res.getString(R.string.setting_users_deleted), Toast.LENGTH_SHORT).show();
				// id_user is the current profile's index before the delete. Deleting that user
				// makes 0 current, and deleting an earlier user shifts it down by one: deleting
				// index 1 while id_user is 3 gives 2. Deleting a later user sets no result.
				if (ID_SELECTED_USER == id_user) {
					users.setCurrentUserID(0);
					intent.putExtra("id_user", 0);
					intent.putExtra("flag", false);
					setResult(RESULT_OK,intent);
				} else {
					if (ID_SELECTED_USER < id_user) {
						id_user--;
						users.setCurrentUserID(id_user);
						intent.putExtra("id_user", id_user);
						intent.putExtra("flag", false);
						setResult(RESULT_FIRST_USER,intent);
					}
				}
				Settings.this.finish();
				break;
			// если не выбраны разделы
			case 1:
				// сообщить об ошибке
				Toast.makeText(this, res.getString(R.string.setting_norazd), Toast.LENGTH_SHORT)
						.show();
				break;
			// если все в порядке, но не влючены гороскопы
			case 2:
				// сообщить об ошибке
				Toast.makeText(this,
						res.getString(R.string.setting_nohoroscopes), Toast.LENGTH_SHORT).show();
				break;
			case -1:
				if (ID_SELECTED_USER != users.getCurrentUserID()) {
					users.setCurrentUserID(ID_SELECTED_USER);
					intent.putExtra("id_user", ID_SELECTED_USER);
					intent.putExtra("flag", false);
					setResult(RESULT_OK,intent);
				}
				Settings.this.finish();
				break;
			}
			break;
		case R.id.isShowTimePicker:
			// обработчик
				TimePickerDialog tpddate = new TimePickerDialog(this,
						new OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// здесь обрабатываем изменение и если оно есть, тогда заменяем выделенное время
								if (hours != hourOfDay
										|| minutes != minute) {
									hours = hourOfDay;
									minutes = minute;
								}
							}
						}, hours, minutes, true);
				tpddate.setTitle(R.string.setting_isShowTimePicker);
				tpddate.show();
			break;
		case R.id.ok:
			// если нажата, тогда сохранение настроек
			editname.clearFocus();
			date.clearFocus();
			// The alarm intent carries num_lang, and the checkbox decides between setting and
			// cancelling, so a change to either forces the alarm to be rebuilt on save.
			if (users.getUser(ID_SELECTED_USER).notification != notification_checkBox.isChecked()) {
				notifiIsSave = true;
			}
			if (users.getUser(ID_SELECTED_USER).num_lang != langAdapter.getLastCheckedPosition()) {
				notifiIsSave = true;
			}
			changeSaveSetting(ID_SELECTED_USER);
			// сохраним измененния
			// вернем код сохранения
			switch (getSaveCode()) {
			// если все в порядке, тогда
			case 0:
				Toast.makeText(this, res.getString(R.string.setting_saves), Toast.LENGTH_SHORT).show();
				// On first run the alarm is set or cancelled even when nothing changed.
				if (notifiIsSave || getIntent().getBooleanExtra("isFirstRun", false)) {
					am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
					if (notification_checkBox.isChecked()) {
						setRepeatingAlarm(notification_hours, notification_minutes);
						// Hours and minutes below 10 get a leading zero, so 9 and 5 show as
						// "09:05".
						Toast.makeText(getBaseContext(),getString(R.string.setting_notification)+" -> "+((notification_hours<10)?"0"+notification_hours:notification_hours)+":"+((notification_minutes<10)?"0"+notification_minutes:notification_minutes),Toast.LENGTH_SHORT).show();
					} else {
						am.cancel(NotificationReceiveTOB.getPedingIntent(this, users.getUser(ID_SELECTED_USER), "am"));
					}
					notifiIsSave = false;
				}
				// The caller gets a result only when the edited user is the current one.
				if (ID_SELECTED_USER == users.getCurrentUserID()) {
					intent.putExtra("id_user", ID_SELECTED_USER);
					intent.putExtra("flag", false);
					setResult(RESULT_OK, intent);
				}
				// -1 means no widget is linked; otherwise an update broadcast is sent to
				// Widget_lifebirth for that widget id, using the id as request code.
				if (users.getUser(ID_SELECTED_USER).widget_life_birthID != -1) {
					Intent updateIntent = new Intent(this, Widget_lifebirth.class);
					updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { users.getUser(ID_SELECTED_USER).widget_life_birthID });
					PendingIntent pIntent = PendingIntent.getBroadcast(this, users.getUser(ID_SELECTED_USER).widget_life_birthID, updateIntent, 0);
					try {
						pIntent.send();
					} catch (CanceledException e) {e.printStackTrace();}
				}
				Settings.this.finish();
				break;
			// если не выбраны разделы
			case 1:
				Toast.makeText(this, res.getString(R.string.setting_norazd), Toast.LENGTH_SHORT)
						.show();
				break;
			// если все в порядке, но не влючены гороскопы
			case 2:
				Toast.makeText(this,
						res.getString(R.string.setting_nohoroscopes), Toast.LENGTH_SHORT).show();
				break;
			// On -1 the alarm step still runs, and the result is RESULT_CANCELED carrying this
			// user's index.
			case -1:
				if (notifiIsSave || getIntent().getBooleanExtra("isFirstRun", false)) {
					am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
					if (notification_checkBox.isChecked()) {
						setRepeatingAlarm(notification_hours, notification_minutes);
						Toast.makeText(getBaseContext(),getString(R.string.setting_notification)+" -> "+((notification_hours<10)?"0"+notification_hours:notification_hours)+":"+((notification_minutes<10)?"0"+notification_minutes:notification_minutes),Toast.LENGTH_SHORT).show();
					} else {
						am.cancel(NotificationReceiveTOB.getPedingIntent(this, users.getUser(ID_SELECTED_USER), "am"));
					}
					notifiIsSave = false;
				}
				intent.putExtra("id_user", ID_SELECTED_USER);
				intent.putExtra("flag", false);
				setResult(RESULT_CANCELED, intent);
				Settings.this.finish();
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the settings the same way the OK button does, before the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			ok.performClick();
	    }
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (progress != 0) {
			// Progress 0 means the standard size; otherwise the label shows progress + 14, so 4
			// shows 18. The preview text size is always progress + 14 sp.
			fondsizetext.setText(""+ (progress + 14));
		} else {
			fondsizetext.setText(res.getString(R.string.setting_fond_text_standart));
		}
		fondsizetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 14);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	fondsizetext.setText(""+ (seekBar.getProgress() + 14));
	fondsizetext.startAnimation(AlphaAnim);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getProgress() != 0) {
			fondsizetext.setText(res.getString(R.string.setting_fond_size_t)+ (seekBar.getProgress() + 14));
		} else {
			fondsizetext.setText(res.getString(R.string.setting_fond_size_t)+res.getString(R.string.setting_fond_text_standart));	
		}
		
	fondsizetext.startAnimation(AlphaAnim);
	}
			// заполняем поля настройками пользователя
	public void changeSetting(int pos) {
		editname.setText(users.getUser(pos).name);
		themesAdapter.setChecked(users.getUser(pos).num_themes);
		langAdapter.setChecked(users.getUser(pos).num_lang);
		setting_g.setChecked(users.getUser(pos).setting_g);
		setting_l.setChecked(users.getUser(pos).setting_l);
		setting_c.setChecked(users.getUser(pos).setting_c);
		setting_z.setChecked(users.getUser(pos).setting_z);
		setting_razd_l.setChecked(users.getUser(pos).setting_tab_l);
		setting_razd_n.setChecked(users.getUser(pos).setting_tab_n);
		setting_razd_h.setChecked(users.getUser(pos).setting_tab_h);
		// The day is stored as itself and given to the picker minus one, the month zero-based as
		// the picker takes it; changeSaveSetting adds the one back, so an unchanged date round-trips.
		date.init(users.getUser(pos).b_day-1, users.getUser(pos).b_month, users.getUser(pos).b_year);
		fondsize.setProgress(users.getUser(pos).fond_size);
		
		if (users.getUser(pos).fond_size != 0) {
			fondsizetext.setText(res.getString(R.string.setting_fond_size_t)+(fondsize.getProgress()+14));
		} else {
			fondsizetext.setText(res.getString(R.string.setting_fond_size_t)+res.getString(R.string.setting_fond_text_standart));
		}
		notification_checkBox.setChecked(users.getUser(pos).notification);
		notification_hours = users.getUser(pos).notification_hours;
		notification_minutes = users.getUser(pos).notification_minutes;
		hours = users.getUser(pos).b_hours;
		minutes = users.getUser(pos).b_minutes;
	}
	
	// сохраняем значения полей в настройки пользователя
	public void changeSaveSetting(int pos) {
		users.getUser(pos).name = editname.getText().toString();
		// A new birth date gives the sign of that date, as in DialogAddUser.
		if (users.getUser(pos).b_day != date.getDayOfMonth() + 1 || users.getUser(pos).b_month != date.getMonth())
			users.getUser(pos).num_horos = getNumHoroscopeFromDate(date.getYear(), date.getMonth() + 1, date.getDayOfMonth() + 1);
		users.getUser(pos).b_month = date.getMonth();
		// Reverses the minus one applied in changeSetting.
		users.getUser(pos).b_day = date.getDayOfMonth() + 1;
		users.getUser(pos).b_year = date.getYear();
		users.getUser(pos).num_themes = themesAdapter.getLastCheckedPosition();
		users.getUser(pos).num_lang = langAdapter.getLastCheckedPosition();
		users.getUser(pos).fond_size = fondsize.getProgress();
		users.getUser(pos).setting_tab_l = setting_razd_l.isChecked();
		users.getUser(pos).setting_tab_n = setting_razd_n.isChecked();
		users.getUser(pos).setting_tab_h = setting_razd_h.isChecked();
		users.getUser(pos).setting_g = setting_g.isChecked();
		users.getUser(pos).setting_l = setting_l.isChecked();
		users.getUser(pos).setting_c = setting_c.isChecked();
		users.getUser(pos).setting_z = setting_z.isChecked();
		users.getUser(pos).notification = notification_checkBox.isChecked();
		users.getUser(pos).notification_hours = notification_hours;
		users.getUser(pos).notification_minutes = notification_minutes;
		users.getUser(pos).b_hours = hours;
		users.getUser(pos).b_minutes = minutes;
	}
	
	public void setRepeatingAlarm(int hour, int minute) {
		
		PendingIntent pendingIntent = NotificationReceiveTOB.getPedingIntent(this, users.getUser(ID_SELECTED_USER), "am");
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);

		long alarmTime = calendar.getTimeInMillis();
		
		// A time already past today, or less than 500 ms away, moves to tomorrow. Example: at
		// 10:00 a 09:00 setting first fires at 09:00 the next day, then every 24 hours.
		if (alarmTime < System.currentTimeMillis()+500) {
			alarmTime += AlarmManager.INTERVAL_DAY; 
		}

		// RTC alarms do not wake the device; a due alarm is delivered when the device next wakes.
		am.setRepeating(AlarmManager.RTC, alarmTime,
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}
	
	/**
	 * Static and public so it can be called without an activity instance; the same user data
	 * always yields an intent that matches the alarm set earlier.
	 */
	public static PendingIntent getPedingIntent(Context context, Users.UserModel user, String am) {
		// set intent action which is specified manifest
		Intent intent = new Intent(context, NotificationReceiveTOB.class);
		// The action is the user's regTimeInMillis as text, which keeps each user's intent
		// distinct when alarms are matched.
		intent.setAction(user.regTimeInMillis+"");
		intent.putExtra("action2", am);
		intent.putExtra("action", AM_ACTION_NOTIFICATION_HOROSCOPE);
		intent.putExtra("num_lang", user.num_lang);
		intent.putExtra("uniqueID", user.regTimeInMillis);
		intent.putExtra("name", user.name);
		// определяем знак зодиака по дате рождения
		intent.putExtra("horosn", getNumHoroscopeFromDate(user.b_year, user.b_month + 1, user.b_day));
		// Alarms are matched with Intent.filterEquals, which ignores extras, so the per-user
		// action and request code (both regTimeInMillis) are what let set and cancel reach one user's
		// alarm. FLAG_CANCEL_CURRENT drops any earlier PendingIntent for that user, so the new
		// name, language and sign extras are the ones delivered.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) user.regTimeInMillis, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	/**
	 * The sign of a birth date: month 1..12, 0 Aries … 11 Pisces; the year is not used.
	 */
	public static int getNumHoroscopeFromDate(int year, int month, int day) {
		int tml = 0;
		// Later checks overwrite earlier ones, but the ranges don't overlap, so at most one
		// applies; a month and day that match nothing leave 0. Example: month=7, day=23 gives 4;
		// month=2, day=19 gives 11.
		if (month==3&&day>20||month==4&&day<21){tml=0;}
		if (month==4&&day>20||month==5&&day<21){tml=1;}
		if (month==5&&day>20||month==6&&day<22){tml=2;}
		if (month==6&&day>21||month==7&&day<23){tml=3;}
		if (month==7&&day>22||month==8&&day<23){tml=4;}
		if (month==8&&day>22||month==9&&day<23){tml=5;}
		if (month==9&&day>22||month==10&&day<24){tml=6;}
		if (month==10&&day>23||month==11&&day<23){tml=7;}
		if (month==11&&day>22||month==12&&day<22){tml=8;}
		if (month==12&&day>21||month==1&&day<21){tml=9;}
		if (month==1&&day>20||month==2&&day<19){tml=10;}
		if (month==2&&day>18||month==3&&day<21){tml=11;}
		return tml;
	}

	/**
	 * The old save code of the edited profile: 1 when no section is on, 2 when the horoscope
	 * section is on with no horoscope kind, else 0 when saveBase stored a change and -1 when not.
	 */
	private int getSaveCode() {
		Users.UserModel user = users.getSelectedUser();
		if (!user.setting_tab_l && !user.setting_tab_n && !user.setting_tab_h) return 1;
		if (user.setting_tab_h && !user.setting_g && !user.setting_l && !user.setting_c && !user.setting_z) return 2;
		return users.saveBase() ? 0 : -1;
	}
}
