/*
 * A dialog that collects a name, a message and an email, prefilled from private preferences opened
 * with a null name. Pressing send with all three filled in starts the inner Send task with the
 * post URL, the fields, the chosen radio button's tag, the device model, the OS release and the
 * app version, then closes the dialog. The task posts these as a UTF-8 form and treats a response
 * body of exactly "true" as success. Afterwards it shows a toast and writes the three fields back
 * to the same preferences, so the next dialog opens with them again.
 */
package ua.peltano.timeofbirth;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackOld extends Dialog implements View.OnClickListener {
	private Context main;
	private EditText name, text,mail;
	private RadioGroup group;

	public FeedbackOld(Context context) {
		super(context);
		main = context;
        setTitle(main.getString(R.string.feedback_title));
        View v = getLayoutInflater().inflate(R.layout.feedback, null);
        v.findViewById(R.id.feedback_back).setOnClickListener(this);
        v.findViewById(R.id.feedback_send).setOnClickListener(this);
        name = v.findViewById(R.id.feedback_name);
        text = v.findViewById(R.id.feedback_text);
        mail = v.findViewById(R.id.feedback_mail);
		group = v.findViewById(R.id.sendType);
		// The same null-named preferences are written in Send.onPostExecute; an empty string is
		// the default when nothing has been saved.
		SharedPreferences settings = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		name.setText(settings.getString("feedback_name", ""));
		text.setText(settings.getString("feedback_text", ""));
		mail.setText(settings.getString("feedback_mail", ""));
        setContentView(v);
	}

    /**
     * Repeats the constructor's lookups on a view from the given inflater and rebinds the field
     * references to it, but returns the view without making it the dialog's content.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(main.getString(R.string.feedback_title));
        View v = inflater.inflate(R.layout.feedback, null);
        v.findViewById(R.id.feedback_back).setOnClickListener(this);
        v.findViewById(R.id.feedback_send).setOnClickListener(this);
        name = v.findViewById(R.id.feedback_name);
        text = v.findViewById(R.id.feedback_text);
        mail = v.findViewById(R.id.feedback_mail);
        group = v.findViewById(R.id.sendType);
        return v;
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_back:
			dismiss();
			break;
		case R.id.feedback_send:
			// If any of the three fields is empty, the click does nothing and the dialog stays
			// open.
			if(name.getText().length()!=0 && text.getText().length()!=0 && mail.getText().length()!=0){
				// The checked button is found through the dialog's content, and its tag supplies
				// the "type" value.
				RadioButton b = findViewById(group.getCheckedRadioButtonId());
				// The array order is fixed: 0 URL, 1 name, 2 text, 3 type, 4 mail, 5 model, 6
				// release, 7 version. doInBackground reads each value by that index.
				String params[] = {"http://feedback.example/sentquery.php",name.getText().toString(),text.getText().toString(),b.getTag().toString(),mail.getText().toString(), Build.MODEL, Build.VERSION.RELEASE,getVersion()};
				new Send(main).execute(params);
				// The dialog closes at once, but the task still reads the name, text and mail
				// fields from this instance in onPostExecute.
				dismiss();
			}
			break;
		}

	}

    /**
     * Returns the package versionName, or an empty string if the package lookup throws. Appending
     * "" turns a null versionName into the text "null".
     */
    public String getVersion() {
        String v = "";
        try {
            v = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v+"";
    }

    /**
     * An inner class, so it uses the outer dialog's main, name, text and mail.
     */
    class Send extends AsyncTask<String, Void, Boolean>{
		InputStream is = null;
		JSONObject jObj = null;
		String json = "";
		Context context;
		
		public Send(Context context) {
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", args[1]));
			params.add(new BasicNameValuePair("text", args[2]));
			params.add(new BasicNameValuePair("type", args[3]));
			params.add(new BasicNameValuePair("mail", args[4]));
			params.add(new BasicNameValuePair("model", args[5]));
            params.add(new BasicNameValuePair("ver", args[6]));
            params.add(new BasicNameValuePair("verCode", args[7]));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(args[0]);
			try {
				// If the encoding fails, it is only logged and the request is still sent without a
				// body.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpResponse httpResponse = null;
			try {
				// Any protocol or I/O failure here returns false, which leads to the no_inter
				// toast.
				httpResponse = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			try {
				is = httpEntity.getContent();
			} catch (IllegalStateException e) {
				// After this exception is logged, is stays null, so the reader below throws and
				// the catch-all returns false.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				// The body is decoded as ISO-8859-1 with an 8-character buffer. Lines are joined
				// without separators, so a body of "true\n" becomes "true".
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				// The connection manager is shut down only on this successful read path.
				httpClient.getConnectionManager().shutdown();
				json = sb.toString();
			} catch (Exception e) {
				return false;
			}
			// The match is exact and case-sensitive: "True" or " true" gives false.
			return json.equals("true")?true:false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result)
				Toast.makeText(main, main.getResources().getString(R.string.feedback_ok), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(main, main.getResources().getString(R.string.no_inter), Toast.LENGTH_SHORT).show();
			SharedPreferences settings = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("feedback_name", name.getText().toString());
			editor.putString("feedback_text", text.getText().toString());
			editor.putString("feedback_mail", mail.getText().toString());
			// commit writes synchronously on the UI thread before returning.
			editor.commit();
		};
	}

}
