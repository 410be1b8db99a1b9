/*
 * Collects the fields for a new account and hands them to the listener's register call once they
 * check out. The view wires both buttons, sets up the birth-year picker and tries to prefill the
 * email field from the device's accounts. On the register click, the email has its spaces removed,
 * every field is validated and a gender must be picked, and only then is register called. The
 * login button switches to the login page instead.
 */
package com.welmenex.irib.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.andreabaccega.widget.FormEditText;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.regex.Pattern;

import net.soulwolf.widget.materialradio.MaterialRadioButton;

/**
 * Registration fragment
 */
public final class RegisterFragment extends BaseProfileFragment implements View.OnClickListener {
    FormEditText emailEdit;
    FormEditText passwordEdit;
    FormEditText nameEdit;
    FormEditText phoneEdit;
    MaterialRadioButton maleRadio;
    MaterialRadioButton femaleRadio;

    NumberPicker birthYearPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        v.findViewById(R.id.register_reg_btn).setOnClickListener(this);
        v.findViewById(R.id.register_login_btn).setOnClickListener(this);
        emailEdit = (FormEditText) v.findViewById(R.id.register_edit_email);
        passwordEdit = (FormEditText) v.findViewById(R.id.register_edit_password);
        nameEdit = (FormEditText) v.findViewById(R.id.register_edit_name);
        phoneEdit = (FormEditText) v.findViewById(R.id.register_edit_phonenumber);
        birthYearPicker = (NumberPicker) v.findViewById(R.id.profile_birthyear_picker);
        AppUtils.setupYearPicker(getContext(), birthYearPicker);
        maleRadio = (MaterialRadioButton) v.findViewById(R.id.profile_gender_male);
        femaleRadio = (MaterialRadioButton) v.findViewById(R.id.profile_gender_female);

        // Prefill the email field with the first device account name that is an email address.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        try {
            // getAccounts may throw SecurityException; it is caught below, which leaves the email
            // field as the layout set it.
            Account[] accounts = AccountManager.get(getContext()).getAccounts();
            String userAccount = "";
            for (Account account : accounts) {
                // Only the first matching account name is used, and later matches are ignored.
                if (emailPattern.matcher(account.name).matches()) {
                    userAccount = account.name;
                    break;
                }
            }
            if (!userAccount.isEmpty()) {
                emailEdit.setText(userAccount);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_reg_btn:
                // Spaces are stripped before validation, so an email typed with stray spaces is
                // checked and sent without them.
                emailEdit.setText(emailEdit.getText().toString().replace(" ", ""));
                FormEditText[] edits = new FormEditText[]{emailEdit, passwordEdit, nameEdit, phoneEdit};
                boolean formIsValid = true;
                for (FormEditText edit : edits) {
                    // testValidity() is called first so every field shows its own error, even after an
                    // earlier field fails.
                    formIsValid = edit.testValidity() && formIsValid;
                }
                // The gender check runs after field validation so field errors still show. Without
                // a gender, a toast appears and register is not called even if every field is
                // valid. The context must be a BetterActivity for the cast to succeed.
                if (!(maleRadio.isChecked() || femaleRadio.isChecked())) {
                    ((BetterActivity) getContext()).showToast(
                            R.string.profile_reg_gender_error,
                            BetterActivity.ToastType.ERROR
                    );
                    break;
                }
                if (formIsValid) {
                    // Gender is passed as a boolean: true when male is checked, false when female
                    // is.
                    listener.register(emailEdit.getText().toString(),
                            passwordEdit.getText().toString(),
                            nameEdit.getText().toString(),
                            phoneEdit.getText().toString(),
                            birthYearPicker.getValue(),
                            maleRadio.isChecked());
                }
                break;
            case R.id.register_login_btn:
                listener.openPage(ProfileHelper.ProfilePage.PAGE_LOGIN);
                break;
        }
    }
}
