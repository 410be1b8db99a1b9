/*
 * Shows the stored email, phone and birth year of the signed-in user and lets them change their
 * password. The values arrive as fragment arguments read in onCreate, which runs before
 * onCreateView puts them on screen with localized digits. The password form stays hidden until its
 * button is pressed. Saving validates the three fields, checks that the two new entries match and
 * sends a ProfileTask with request code 3, and success in onSuccess then sends the user to the
 * login page.
 */
package com.welmenex.irib.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.andreabaccega.widget.FormEditText;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.mobiletv.Saramad.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows user profile information.
 */
public final class ProfileInfoFragment extends BaseProfileFragment
        implements View.OnClickListener,
        ProfileTask.ProfileTaskListener {
    /**
     * Password fields, bound in onCreateView and read when the save button is clicked.
     */
    FormEditText oldPassEdit;
    FormEditText newPassEdit;
    FormEditText repeatPassEdit;
    /**
     * Set from the arguments in onCreate, and left null or 0 when no arguments were given.
     */
    private String userEmail;
    private String userPhone;
    private int userBirthyear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_profile_info, container, false);
        v.findViewById(R.id.profile_changepass_btn).setOnClickListener(this);
        v.findViewById(R.id.profile_newpass_save_btn).setOnClickListener(this);
        v.findViewById(R.id.profile_edit_btn).setOnClickListener(this);
        oldPassEdit = (FormEditText) v.findViewById(R.id.profile_oldpass_edit);
        newPassEdit = (FormEditText) v.findViewById(R.id.profile_newpass_edit);
        repeatPassEdit = (FormEditText) v.findViewById(R.id.profile_newpass_repeat_edit);
        AppUtils.setTextById(v, R.id.profile_phonenumber, AppUtils.localizeDigits(getContext(), userPhone));
        AppUtils.setTextById(v, R.id.profile_email, userEmail);
        AppUtils.setTextById(v, R.id.profile_birthyear,
                getString(R.string.profile_reg_birthyear)
                        + " "
                        + AppUtils.localizeDigits(getContext(), String.valueOf(userBirthyear)));
        ImageView imageView = ((ImageView) v.findViewById(R.id.profile_avatar));
        imageView.setImageResource(R.drawable.profile);
        return v;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject response) {
        // Only request code 3, the password change sent from onClick, is handled; other codes do
        // nothing here.
        switch (requestCode) {
            // Password change request
            case 3:
                // Any exception from opening the page is printed and dropped rather than passed
                // up.
                try {
                    listener.openPage(ProfileHelper.ProfilePage.PAGE_LOGIN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            userEmail = args.getString("userEmail");
            userPhone = args.getString("userPhone");
            userBirthyear = args.getInt("userBirthyear");
        }
    }

    @Override
    public boolean handleFailure(int requestCode) {
        // Returns false for every request code.
        return false;
    }

    @Override
    public void onLoginRequired() {
        listener.openPage(ProfileHelper.ProfilePage.PAGE_LOGIN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_changepass_btn:
                // The button hides itself and reveals the password layout, and nothing here shows
                // the button again.
                v.setVisibility(View.GONE);
                getView().findViewById(R.id.profile_changepass_layout).setVisibility(View.VISIBLE);
                break;
            case R.id.profile_newpass_save_btn:
                FormEditText[] edits = new FormEditText[]{oldPassEdit, newPassEdit, repeatPassEdit};
                boolean formIsValid = true;
                for (FormEditText edit : edits) {
                    // Calling testValidity() before the && keeps the loop from stopping at the first invalid
                    // field.
                    formIsValid = edit.testValidity() && formIsValid;
                }
                if (!formIsValid) {
                    break;
                }
                final String oldPass = oldPassEdit.getText().toString();
                final String newPass = newPassEdit.getText().toString();
                String repeatPass = repeatPassEdit.getText().toString();

                // This runs only after all three fields pass their own checks; a mismatch puts the
                // error on the repeat field and sends nothing.
                if (!repeatPass.equals(newPass)) {
                    repeatPassEdit.setError(getString(R.string.profile_newpass_sameness_error));
                    break;
                }

                Context context = getContext();
                Map<String, String> parameter = new HashMap<>();
                SharedPreferences profile = context.getSharedPreferences (
                        "user", Context.MODE_PRIVATE
                );
                // Token and user id come from the same preferences file as in
                // ProfileHelper.addAuthParams, with the same "0" fallbacks.
                parameter.put("token", profile.getString("token", "0"));
                parameter.put("user", profile.getString("id", "0"));
                parameter.put("oldpass", oldPass);
                parameter.put("newpass", newPass);
                // Request code 3: password change
                ProfileTask task = new ProfileTask(context, parameter, 3,
                        this);
                task.requestAction("ProfileUtils");

                break;
            case R.id.profile_edit_btn:
                // Editing is handed to the listener rather than done in this fragment.
                listener.openEdit();
                break;
        }
    }
}
