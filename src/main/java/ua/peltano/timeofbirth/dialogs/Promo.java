/*
 * Runs a promo dialog that asks a server for the promo state, lets the user draw either a redeem
 * code or a gift, and keeps the results in the "promo" SharedPreferences. onCreate opens those
 * preferences and builds a custom toast, onCreateView binds the views, and onViewCreated wires the
 * clicks and calls init. init restores the saved gift counters, the saved code and the info text's
 * collapse state, then either shows the saved code or starts a GetServ status request. A click on
 * the check button opens the redeem page for a saved code or starts a GetServ gift request, whose
 * result updates the button, counters and preferences. checkPromoEnd runs after each of these
 * updates so that its state wins over theirs.
 */
package ua.peltano.timeofbirth.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ua.peltano.timeofbirth.tools.StaticMetod;

public class Promo extends DialogFragment implements View.OnClickListener {

    /**
     * Its text and enabled state are set by init, onClick and GetServ, then reapplied by
     * checkPromoEnd last.
     */
    private Button b_check;
    private ImageButton b_share;
    /**
     * Holds "promo_code" (String), "promo_gift_0" to "promo_gift_6" (int counts) and "act_button"
     * (boolean, set after sharing).
     */
    private SharedPreferences sharedPreferences;
    private TextView t_ass;
    /**
     * Its tag holds a Boolean, true while collapsed to five lines; onClick casts it, so init must
     * set it before the first click.
     */
    private TextView t_info;
    /**
     * gift_1 to gift_7 match preference indices 0 to 6, so gift_1 shows "promo_gift_0".
     */
    private TextView gift_1, gift_2, gift_3, gift_4, gift_5, gift_6, gift_7;

    public static Promo newInstance() {
        return new Promo();
    }

    /**
     * Built once in onCreate and reused for both draw results; toast_img and toast_text are parts
     * of its inflated view.
     */
    private Toast toast_custom;
    private ImageView toast_img;
    private TextView toast_text;

    public Promo() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, 2131755211);
        sharedPreferences = getActivity().getSharedPreferences("promo", Context.MODE_PRIVATE);
        toast_custom = new Toast(getActivity());
        // Inflated with no parent because a toast view has no container.
        View toast_view = LayoutInflater.from(getActivity()).inflate(2131427412, null);
        toast_img = toast_view.findViewById(R.id.image);
        toast_text = toast_view.findViewById(R.id.text);
        toast_custom.setView(toast_view);
        toast_custom.setDuration(Toast.LENGTH_LONG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view fields stay null until this runs, so init is only called later from
        // onViewCreated.
        View view = inflater.inflate(2131427382, container, false);
        b_check = view.findViewById(2131296304);
        b_share = view.findViewById(2131296307);
        t_ass = view.findViewById(2131296614);
        t_info = view.findViewById(2131296615);
        gift_1 = view.findViewById(2131296411);
        gift_2 = view.findViewById(2131296412);
        gift_3 = view.findViewById(2131296413);
        gift_4 = view.findViewById(2131296414);
        gift_5 = view.findViewById(2131296415);
        gift_6 = view.findViewById(2131296416);
        gift_7 = view.findViewById(2131296417);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        b_check.setOnClickListener(this);
        b_share.setOnClickListener(this);
        t_info.setOnClickListener(this);
        // init follows the listener wiring and needs every view bound; it also sets the t_info tag
        // that the click handler reads.
        init();
        super.onViewCreated(view, savedInstanceState);
    }

    private void init() {
        // Only slots with a saved count become visible. For example, "promo_gift_2" = 3 shows
        // gift_3 with the text "3x"; the others keep their layout visibility.
        for (int g = 0; g < 7; g++) {
            if (sharedPreferences.contains("promo_gift_" + g)) {
                TextView textView = null;
                switch (g) {
                    case 0:
                        textView = gift_1;
                        break;
                    case 1:
                        textView = gift_2;
                        break;
                    case 2:
                        textView = gift_3;
                        break;
                    case 3:
                        textView = gift_4;
                        break;
                    case 4:
                        textView = gift_5;
                        break;
                    case 5:
                        textView = gift_6;
                        break;
                    case 6:
                        textView = gift_7;
                        break;
                }
                textView.setVisibility(View.VISIBLE);
                textView.setText(sharedPreferences.getInt("promo_gift_" + g, 0) + "x");
            }
        }
        // After a share the info text starts collapsed at five lines with tag true; otherwise the
        // tag is false and the layout's line limit applies.
        if (sharedPreferences.getBoolean("act_button", false)) {
            t_info.setTag(true);
            t_info.setMaxLines(5);
        } else t_info.setTag(false);
        // Without a saved code a status request (type 0) runs and keeps the button disabled until
        // it answers; with one, the button is enabled and the code is shown.
        if (!sharedPreferences.contains("promo_code")) {
            GetServ getServ = new GetServ(0);
            getServ.execute();
        } else {
            b_check.setText(2131689651);
            b_check.setEnabled(true);
            t_ass.setText(getString(2131689663) + sharedPreferences.getString("promo_code", "ERROR"));
        }
        checkPromoEnd();
    }

    /**
     * Also run after the server's answer and the share, which would enable the button again.
     */
    private void checkPromoEnd() {
        // The promo is disabled after 2018
        if (Calendar.getInstance().get(Calendar.YEAR) > 2018) {
            // Disabling here overrides any earlier enable, since every caller runs this as its
            // final step.
            b_check.setEnabled(false);
            b_check.setText(2131689653);
        }
    }

    @Override
    public void onClick(View v) {
        // The ids match the button, share button and info text bound in onCreateView.
        switch (v.getId()) {
            case 2131296307:
                StaticMetod.shareText(getActivity(), getString(2131689659));
                // Nothing here checks the share's outcome: one second after the share call the
                // runnable sets "act_button" and enables the button.
                b_check.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharedPreferences.edit().putBoolean("act_button", true).apply();
                        b_check.setText(2131689650);
                        b_check.setEnabled(true);
                        // The runnable just re-enabled the button, so the end-of-promo check is
                        // applied again.
                        checkPromoEnd();
                    }
                }, 1000);
                break;
            case 2131296304:
                // A saved code is encoded with Uri.encode so that special characters cannot break
                // the Google Play redeem query; without a code a gift request (type 1) runs.
                if (sharedPreferences.contains("promo_code")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + Uri.encode(sharedPreferences.getString("promo_code", "ERROR"))));
                    startActivity(browserIntent);
                } else {
                    GetServ getServ = new GetServ(1);
                    getServ.execute();
                }
                break;
            case 2131296615:
                // Tag true means collapsed, so the click expands to 100 lines and stores false;
                // the next click collapses back to 5 lines.
                if ((boolean) t_info.getTag()) {
                    t_info.setTag(false);
                    t_info.setMaxLines(100);
                    t_info.requestLayout();
                } else {
                    t_info.setTag(true);
                    t_info.setMaxLines(5);
                    t_info.requestLayout();
                }
                break;
        }
    }

    /**
     * Type 0 asks for the promo status and type 1 draws a gift. onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread and doInBackground on a worker, and each instance can
     * execute only once.
     */
    private class GetServ extends AsyncTask<Void, Integer, JSONObject> {
        private int type;
        /**
         * Loaded only for type 1, the only type that publishes progress; indices 0 to 4 are used,
         * so the array needs at least five entries.
         */
        private String[] text;

        public GetServ(int i) {
            type = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both types disable the button so that a second request cannot start while one is
            // running.
            switch (type) {
                case 0:
                    b_check.setEnabled(false);
                    break;
                case 1:
                    text = getResources().getStringArray(2130903048);
                    b_check.setEnabled(false);
                    break;
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            switch (type) {
                case 0:
                    Document document = null;
                    try {
                        // The page text is parsed as JSON. A network or parse failure returns
                        // {"status":"-1"}, and getInt converts that string to -1, so onPostExecute
                        // shows the error text.
                        document = Jsoup.connect("https://tob.example/apps/promo.php?act=stat").get();
                        return new JSONObject(document.text());
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            return new JSONObject("{\"status\":\"-1\"}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            return new JSONObject("{\"status\":\"-1\"}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    JSONObject json = null;
                    // Index 0 puts the first loading text up before the request starts.
                    publishProgress(0);
                    document = null;
                    try {
                        // A failure returns early from the catch blocks below, skipping the staged
                        // pauses.
                        document = Jsoup.connect("https://tob.example/apps/promo.php?act=gift").get();
                        json = new JSONObject(document.text());
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            return new JSONObject("{\"status\":\"-1\"}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            return new JSONObject("{\"status\":\"-1\"}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Step through the loading texts with random pauses before showing the result
                    for (int i = 1; i < 5; i++) {
                        try {
                            Thread.sleep(new Random().nextInt(800) + 300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        publishProgress(i);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return json;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Indexes text, which only type 1 fills; a publish from type 0 would hit a null array.
            b_check.setText(text[values[0]]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // A missing field, such as c_code or code, throws JSONException. The updates made
            // before the throw stay as they are, and the rest are skipped. Strings come from the
            // views' context, as the dialog may have been closed while the request ran.
            try {
                switch (type) {
                    case 0:
                        // Status 1 reports the number of codes left in "c_code"; 0 and -1 only
                        // change the button text.
                        switch (json.getInt("status")) {
                            case 1:
                                // Example: with no share yet and "c_code" 5, the button stays
                                // disabled and t_ass shows the prefix followed by 5.
                                if (sharedPreferences.getBoolean("act_button", false)) {
                                    b_check.setEnabled(true);
                                    b_check.setText(2131689650);
                                } else {
                                    b_check.setText(2131689660);
                                    b_check.setEnabled(false);
                                }
                                // Checked after the share branch, so zero codes left disables the
                                // button even after a share.
                                if (json.getInt("c_code") == 0) {
                                    b_check.setText(2131689654);
                                    b_check.setEnabled(false);
                                }
                                t_ass.setText(t_ass.getContext().getString(2131689652) + json.getInt("c_code"));
                                break;
                            case 0:
                                b_check.setText(2131689658);
                                break;
                            case -1:
                                b_check.setText(2131689655);
                                break;
                        }
                        break;
                    case 1:
                        switch (json.getInt("status")) {
                            case 1:
                                // "num" 1 wins a code, which is saved so that init and the next
                                // click take the redeem path; "num" 2 adds a gift to a random
                                // slot.
                                if (json.getInt("num") == 1) {
                                    toast_img.setImageResource(2131230923);
                                    toast_text.setText(t_ass.getContext().getString(2131689663) + json.getString("code"));
                                    toast_custom.show();
                                    sharedPreferences.edit().putString("promo_code", json.getString("code")).apply();
                                    b_check.setText(2131689651);
                                    t_ass.setText(t_ass.getContext().getString(2131689663) + json.getString("code"));
                                } else if (json.getInt("num") == 2) {
                                    // nextInt(7) gives 0 to 6, matching the switch and the
                                    // "promo_gift_" keys.
                                    int num = new Random().nextInt(7);
                                    TextView textView = null;
                                    switch (num) {
                                        case 0:
                                            textView = gift_1;
                                            break;
                                        case 1:
                                            textView = gift_2;
                                            break;
                                        case 2:
                                            textView = gift_3;
                                            break;
                                        case 3:
                                            textView = gift_4;
                                            break;
                                        case 4:
                                            textView = gift_5;
                                            break;
                                        case 5:
                                            textView = gift_6;
                                            break;
                                        case 6:
                                            textView = gift_7;
                                            break;
                                    }
                                    // Only a first win in a slot fades it in; a slot already shown
                                    // just gets its new count.
                                    if (!sharedPreferences.contains("promo_gift_" + num)) {
                                        textView.setAlpha(0);
                                        textView.setVisibility(View.VISIBLE);
                                        textView.animate().setStartDelay(500).setDuration(1000).alpha(1).start();
                                    }
                                    // apply updates the in-memory values at once, so the getInt on
                                    // the next line already reads the new count, for example 2
                                    // becoming "3x".
                                    sharedPreferences.edit().putInt("promo_gift_" + num, sharedPreferences.getInt("promo_gift_" + num, 0) + 1).apply();
                                    textView.setText(sharedPreferences.getInt("promo_gift_" + num, 0) + "x");
                                    // The toast reuses the slot's background drawable as its
                                    // image.
                                    toast_img.setImageDrawable(textView.getBackground());
                                    toast_custom.show();
                                    b_check.setText(2131689650);
                                    t_ass.setText(t_ass.getContext().getString(2131689652) + json.getInt("c_code"));
                                }
                                // After status 1 the button is enabled whichever prize came, and
                                // also when "num" is neither 1 nor 2.
                                b_check.setEnabled(true);
                                break;
                            case 2:
                                // Status 2 disables the button with the same text as a zero
                                // "c_code" in the status answer.
                                b_check.setText(2131689654);
                                b_check.setEnabled(false);
                                break;
                            case 0:
                                b_check.setText(2131689658);
                                break;
                            case -1:
                                b_check.setText(2131689655);
                                break;
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sits outside the try, so it also runs after a JSONException cut the updates short.
            checkPromoEnd();
        }
    }
}
