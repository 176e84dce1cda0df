/*
 * A multi-page dialog that collects a profile name, then a birth date and zodiac-sign icon, and
 * saves them as a new user. The Next button advances the ViewFlipper only when the name is not
 * blank, and on the final page it creates the user and closes. The sign button's tag holds the
 * current sign number. Both date changes and picks from a grid chooser update that tag and the
 * icon, and createUser reads the tag back. The Users store comes from newInstance or the host
 * activity, and after saving, the optional onCreatedUser listener receives the new id.
 */
package ua.peltano.timeofbirth;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import java.util.Calendar;

import ua.peltano.timeofbirth.adapters.SettingsDialogSelHorsAdapter;

public class DialogAddUser extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Set only through setUsers, so it is null when the system re-creates the dialog; createUser
     * fills it in on demand.
     */
    private Users users;
    private ViewFlipper add_viewswicher;
    private TextInputEditText nameProfile;
    private TextInputLayout nameProfile_layout;
    private DatePicker userDatePicker;
    private ImageButton singImageButton;
    private AppCompatImageButton dialogAddUserButtonNext;
    /**
     * Optional listener; it may stay null, in which case creation simply returns the id.
     */
    private onCreatedUser mCreatedUser;

    /**
     * Called by createUser with the id returned by Users.addUser, after the store has been saved.
     */
    public interface onCreatedUser {
        void createdUser(int id_user);
    }

    public DialogAddUser() {
        super();
    }


    /**
     * The Users object goes into a field rather than the arguments bundle, so it does not outlive
     * the fragment instance.
     */
    public static DialogAddUser newInstance(Users users) {

        DialogAddUser fragment = new DialogAddUser();
        fragment.setUsers(users);
        return fragment;
    }


    /**
     * The style must be set here, before the dialog is built, to drop the title bar and apply the
     * dialog theme.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.AppTheme_Dialog_Date;

        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_user, null);
        dialogAddUserButtonNext = view.findViewById(R.id.dialogAddUser_ButtonNext);
        add_viewswicher = view.findViewById(R.id.add_viewswicher);
        nameProfile = view.findViewById(R.id.nameProfile);
        nameProfile_layout = view.findViewById(R.id.nameProfile_layout);
        userDatePicker = view.findViewById(R.id.userDatePicker);
        singImageButton = view.findViewById(R.id.singImageButton);

        // One listener serves all three buttons; onClick tells them apart by view id.
        dialogAddUserButtonNext.setOnClickListener(this);
        view.findViewById(R.id.dialogAddUser_low_btn).setOnClickListener(this);
        singImageButton.setOnClickListener(this);

        // DatePicker months are zero-based like Calendar's; the sign lookup below takes months
        // 1 to 12 and is passed 12 for the same date.
        userDatePicker.init(1992,Calendar.DECEMBER, 23,this);
        // The tag must always be an Integer, because createUser unboxes it with an (int) cast.
        singImageButton.setTag(Integer.valueOf(Settings.getNumHoroscopeFromDate(1992, 12, 23)));
        // The icon is looked up by the name "h" plus the tag, so a tag of 5 loads drawable h5;
        // every sign number needs a matching drawable.
        singImageButton.setImageResource(getResources().getIdentifier("h" + singImageButton.getTag(), "drawable", "ua.peltano.timeofbirth"));

        nameProfile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the error that onClick shows for a blank name.
                nameProfile_layout.setErrorEnabled(false);
            }
        });
        // Multiplies the button background by blue to tint it.
        singImageButton.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);

        return view;
    }

    public void setUsers(Users users) {
        this.users = users;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.dialogAddUser_low_btn) {
            // Creates the user straight from the current field values, whatever page is shown,
            // then opens Settings on the new id.
            int id_user = createUser();
            Intent intent = new Intent(getContext(), Settings.class);
            intent.putExtra("ID_SELECTED_USER", id_user);
            startActivity(intent);
            dismiss();
        } else if (i == R.id.dialogAddUser_ButtonNext) {
            // The blank-name check guards every advance, not only the first page. With two
            // children: page 0 < 1, so the name is checked and showNext moves to page 1, which
            // equals 1 and swaps in the done icon.
            if (add_viewswicher.getDisplayedChild() < add_viewswicher.getChildCount() - 1) {
                if (nameProfile.getText().toString().trim().isEmpty()) {
                    nameProfile_layout.setError(getString(R.string.errorNameUser));
                    return;
                }
                add_viewswicher.showNext();
                if (add_viewswicher.getDisplayedChild() == add_viewswicher.getChildCount() - 1) {
                    dialogAddUserButtonNext.setImageResource(R.drawable.ic_done_white_36dp);
                }
            } else {
                // Disabled first so that a second tap before dismiss cannot add another user.
                dialogAddUserButtonNext.setEnabled(false);

                createUser();

                dismiss();
            }
        } else if (i == R.id.singImageButton) {
            // Opens a three-column grid of signs. The tapped adapter position is used directly as
            // the sign number for both the icon name and the tag.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settingsActivtiy_UserProfile_prof_Horoscope);
            RecyclerView view = new RecyclerView(getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            view.setLayoutManager(new GridLayoutManager(getContext(), 3));
            view.setAdapter(new SettingsDialogSelHorsAdapter(getContext()));
            builder.setView(view);

            // The dialog is built before the listener is attached so the callback can capture it
            // and close it after a pick.
            final Dialog dialog = builder.create();
            ((SettingsDialogSelHorsAdapter)view.getAdapter()).setOnSelectedPosition(new SettingsDialogSelHorsAdapter.onSelectedPosition() {
                @Override
                public void SelectedPosition(int position) {
                    singImageButton.setImageResource(getResources().getIdentifier("h" + position, "drawable", "ua.peltano.timeofbirth"));
                    singImageButton.setTag(Integer.valueOf(position));
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Copies the fields into a new model, adds it to the store, saves, notifies the listener and
     * returns the new id.
     */
    private int createUser() {
        // With no Users passed in (a dialog made again by the system has none), the host's object
        // is used; the host must be a MainActivity or this cast throws.
        if (users == null)
            users = ((MainActivity) getContext()).getCurrentUser();
        Users.UserModel nw = new Users.UserModel(nameProfile.getText().toString());
        nw.b_day = userDatePicker.getDayOfMonth();
        // Stored zero-based as DatePicker gives it, so December is saved as 11, unlike the +1 used
        // for the sign lookup.
        nw.b_month = userDatePicker.getMonth();
        nw.b_year = userDatePicker.getYear();
        nw.num_horos = (int) singImageButton.getTag();

        // A new user inherits the selected user's language when there is one; otherwise the
        // model's default stays.
        if (users.getSelectedUser() != null)
            nw.num_lang = users.getSelectedUser().num_lang;

        int id_user = users.addUser(nw);

        // Saved before the listener runs and before the id is returned, so both see the stored
        // user.
        users.saveBaseForce();

        if (mCreatedUser != null) {
            mCreatedUser.createdUser(id_user);
        }
        return id_user;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        //noinspection WrongConstant
        int numHor = Settings.getNumHoroscopeFromDate(year, monthOfYear + 1, dayOfMonth);
        singImageButton.setImageResource(getResources().getIdentifier("h" + numHor, "drawable", "ua.peltano.timeofbirth"));
        singImageButton.setTag(Integer.valueOf(numHor));
    }

    /**
     * Must be set before the user is created, or the creation is not reported.
     */
    public void setOnCreatedUser(onCreatedUser mCreatedUser) {
        this.mCreatedUser = mCreatedUser;
    }

}
