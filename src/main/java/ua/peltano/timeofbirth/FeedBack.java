/*
 * A feedback form dialog that takes a name, a message, an optional e-mail and a type chosen by
 * radio button, then posts them to a server in the background. The fields are pre-filled from
 * shared preferences, so an unsent draft comes back. Sending needs a name and a message. It
 * gathers the form values plus device model, OS release, app version and the uuid argument into an
 * array, starts Send, and dismisses at once. Send posts them as a URL-encoded form and counts a
 * response body of exactly "true" as success. Afterwards it stores the name and mail, and it
 * clears the saved message only on success.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class FeedBack extends DialogFragment implements View.OnClickListener {

	/**
	 * Bound in onCreateView and read again by Send.onPostExecute to save the draft.
	 */
	private EditText text, name, mail;
	private RadioGroup group;

	/**
	 * The uuid travels in the arguments bundle, so it is kept if the system re-creates the
	 * fragment.
	 */
	static FeedBack newInstance(String uuid) {
		FeedBack newInstance = new FeedBack();
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		newInstance.setArguments(bundle);
		return newInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle(getString(R.string.menu_feedBack));
		View v = inflater.inflate(R.layout.feedback_layout, null);

		v.findViewById(R.id.button2).setOnClickListener(this);
		v.findViewById(R.id.button1).setOnClickListener(this);
		name = v.findViewById(R.id.editText1);
		text = v.findViewById(R.id.editText2);
		mail = v.findViewById(R.id.editText3);
		group = v.findViewById(R.id.feedback_listRadioButton);

		// Reads the same preference file and keys that Send.onPostExecute writes.
		SharedPreferences preference = getActivity().getSharedPreferences((String) null, Context.MODE_PRIVATE);
		name.setText(preference.getString("feedback_name", ""));
		text.setText(preference.getString("feedback_text", ""));
		mail.setText(preference.getString("feedback_mail", ""));

		return v;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button1:
				// When the name or message is empty, the tap does nothing and no message is shown;
				// the e-mail may be empty.
				if (name.getText().length() != 0 && text.getText().length() != 0) {
					// The checked radio button's tag supplies the feedback type, so a button must
					// be checked with a tag set.
					RadioButton radio = getView().findViewById(group.getCheckedRadioButtonId());
					// The index order matters to doInBackground: 0 URL, 1 name, 2 text, 3 type, 4
					// mail, 5 model, 6 OS release, 7 version name (sent as verCode), 8 uuid.
					String[] params = {"http://feedback.example/apps/sent_query.php", name.getText().toString(), text.getText().toString(), radio.getTag().toString(), mail.getText().toString(), Build.MODEL, Build.VERSION.RELEASE, getVersion(), getArguments().getString("uuid")};
					// Runs with the activity as context, because the fragment is dismissed right
					// after.
					new Send(getActivity()).execute(params);
					dismiss();
				}
				break;

			case R.id.button2:
				dismiss();
				break;
		}

	}

	/**
	 * Inner class, so onPostExecute can read the fragment's text fields.
	 */
	class Send extends AsyncTask<String, Void, Boolean> {

		InputStream is = null;
		JSONObject jObj = null;
		String json = "";
		Context context;

		public Send(Context c) {
			context = c;
		}

		@Override
		protected Boolean doInBackground(String... params) {


			try {

				//создаем соеденение
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				//устанавливаем заголовки
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);

				//Добавляем данные в http запрос
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uuid", params[8])
					.appendQueryParameter("name", params[1])
					.appendQueryParameter("text", params[2])
					.appendQueryParameter("type", params[3])
					.appendQueryParameter("mail", params[4])
					.appendQueryParameter("model", params[5])
					.appendQueryParameter("ver", params[6])
					.appendQueryParameter("verCode", params[7]);
				// Produces the form body, e.g. uuid=...&name=...&text=..., with values
				// percent-encoded.
				String query = builder.build().getEncodedQuery();

				//Получаем поток вывода и пихаем в него наши данные
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);

				//Заливаем их в поток, а ресурсы освобождаем
				writer.flush();
				writer.close();
				os.close();

				//Подключаемся
				urlConnection.connect();

				//Читаем ответ только при коде 200
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					// Lines are joined without separators, so a body of "true" followed by a
					// newline still reads as "true".
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
					String line;
					while ((line = reader.readLine()) != null)
						json += line;
					reader.close();

				}

				// A non-200 reply leaves json empty, so only a 200 reply whose whole body is
				// "true" counts as success.
				if (json.equals("true"))
					return true;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}


		@Override
		protected void onPostExecute(Boolean aBoolean) {
			SharedPreferences preference = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();

			super.onPostExecute(aBoolean);
			// On success the draft message is cleared; on failure it is kept for the next opening.
			if (aBoolean) {
				editor.putString("feedback_text", "");
				Toast.makeText(context, context.getResources().getString(R.string.sendQM_OK), Toast.LENGTH_SHORT).show();
			} else {
				editor.putString("feedback_text", text.getText().toString());
				Toast.makeText(context, context.getResources().getString(R.string.sendQM_ERROR), Toast.LENGTH_SHORT).show();
			}
			editor.putString("feedback_name", name.getText().toString());
			editor.putString("feedback_mail", mail.getText().toString());
			// commit writes synchronously on the main thread.
			editor.commit();
		}
	}

	/**
	 * Returns the app's versionName, or an empty string when the package is not found. The "" +
	 * concatenation turns a null versionName into "null".
	 */
	public String getVersion() {
		String ver = "";
		try {
			ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "" + ver;
	}

}
