/*
 * Shows a paged, non-cancelable "what's new" dialog once after each app update. ShowInfo compares
 * the version stored in preferences with the current versionCode. On a higher version it stores
 * the new one, resets the launch counter, and shows the dialog unless this is the first run;
 * otherwise it counts one more launch. Inside the dialog the OK button steps through the
 * ViewFlipper and closes on the last reachable page. For super users that is one page before the
 * end. The other button closes the dialog and opens Promo.
 */
package ua.peltano.timeofbirth;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.dialogs.Promo;
import ua.peltano.timeofbirth.tools.StaticMetod;

public class InfoBuildsDialog extends DialogFragment implements View.OnClickListener {

    private ViewFlipper add_viewswicher;
    private AppCompatImageButton infobuilds_ok;
    private int versionCode;
    private String versionName;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.AppTheme_Dialog_Date;

        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // If the package lookup fails, the fields keep their defaults of 0 and null.
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Put there by ShowInfo under the key "user".
        Users.UserModel user = (Users.UserModel)getArguments().getSerializable("user");


        View view = inflater.inflate(R.layout.infobuilds_dialog, null);
        infobuilds_ok = view.findViewById(R.id.infobuilds_ok);
        infobuilds_ok.setOnClickListener(this);

        add_viewswicher = view.findViewById(R.id.add_viewswicher);


        ((TextView)view.findViewById(android.support.design.R.id.text)).setText(StaticMetod.fromHtml(getString(R.string.infobuilds_build_0)));

        view.findViewById(R.id.button4).setOnClickListener(this);

        // Super users stop one page earlier, so the flipper's final child is never shown. With 4
        // children, a super user's last page is index 2 and everyone else's is index 3.
        int minusPage = Purchases.getPurchases().isSuperUser()? 2 : 1;

        // If the first page is already the last reachable one, the done icon shows from the start.
        if (add_viewswicher.getDisplayedChild() == add_viewswicher.getChildCount() - minusPage) {
            infobuilds_ok.setImageResource(R.drawable.ic_done_white_36dp);
        }

        // Cannot be closed by back or by tapping outside; only the buttons close it.
        setCancelable(false);
        // Before Lollipop, the CardView corners need this setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            initSupportCardViewCorner(view);
        }

        return view;
    }

    private void initSupportCardViewCorner(View view) {
        CardView cv = view.findViewById(R.id.cv);
        cv.setPreventCornerOverlap(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.infobuilds_ok) {
            // Recomputed on every tap so a change in purchase status applies at once.
            int minusPage = Purchases.getPurchases().isSuperUser()? 2 : 1;
            if (add_viewswicher.getDisplayedChild() < add_viewswicher.getChildCount() - minusPage) {
                add_viewswicher.showNext();
                if (add_viewswicher.getDisplayedChild() == add_viewswicher.getChildCount() - minusPage) {
                    infobuilds_ok.setImageResource(R.drawable.ic_done_white_36dp);
                }
            } else {
                dismiss();
            }
        } else if (i == R.id.button4) {
            dismiss();

            // The Promo dialog is shown through the activity's own FragmentManager.
            Promo.newInstance().show(getActivity().getFragmentManager(), "PROMO");

        }
    }

    /**
     * Example: on the first run the stored key is 0, so the versionCode is saved and no dialog
     * appears. After an update to a higher code, the stored key is non-zero and lower, so the
     * dialog shows. At the same code, only the launch counter grows.
     */
    public static void ShowInfo(FragmentManager fragmentManager, Users.UserModel user, SharedPreferences sp, int versionCode) {
        int InfoBuilds_key = sp.getInt("InfoBuilds_key", 0);

        int update_launch = sp.getInt("update_launchQt", 0);

        if (InfoBuilds_key < versionCode) {
            // Saved before the dialog is shown, so each new version shows it only once.
            sp.edit().putInt("InfoBuilds_key", versionCode).putInt("update_launchQt", 0).apply();
            //Проверка на первый запуск
            if (InfoBuilds_key != 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                bundle.putString("uuid", StaticMetod.getUUID(sp));

                InfoBuildsDialog fragment = new InfoBuildsDialog();
                fragment.setArguments(bundle);

                fragment.show(fragmentManager, "InfoBuildsDialog");


            }
        } else {
            // Counts launches since the last version change.
            sp.edit().putInt("update_launchQt", ++update_launch).apply();
        }

    }
}
