package com.welmenex.irib.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andreabaccega.widget.FormEditText;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

/**
 * فرگمنت ورود که نام کاربری و رمز عبور را از کاربر می‌گیرد و درخواست ورود را به {@link ProfileListener} می‌دهد.
 *
 * @see BaseProfileFragment
 */
public final class LoginFragment extends BaseProfileFragment implements
        View.OnClickListener {

    /**
     * فیلد ایمیل یا نام کاربری
     *
     * @see #onClick(View)
     */
    FormEditText emailInput;

    /**
     * فیلد رمز عبور
     *
     * @see #onClick(View)
     */
    FormEditText passwordInput;

    /**
     * ساخت نمای ورود از {@code fragment_login}، تنظیم دکمه‌ها و نمایش علت ورود اگر در آرگومان‌ها داده شده باشد
     *
     * @param inflater
     *            برای ساخت نما از فایل {@code fragment_login}
     * @param container
     *            نمای والد
     *
     * @see ProfileActivity
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_login,
                container, false);
        view.findViewById(R.id.login_reg_btn)
                .setOnClickListener(this);
        view.findViewById(R.id.login_login_btn)
                .setOnClickListener(this);
        view.findViewById(R.id.login_forgetpass_link)
                .setOnClickListener(this);
        emailInput = (FormEditText) view.findViewById(R.id.login_edit_email);
        passwordInput = (FormEditText) view.findViewById(R.id.login_edit_password);
        // Arguments set by ProfileActivity.openPage. A reason id of 0 leaves the hint as laid out.
        final Bundle args = getArguments();
        if (args != null) {
            final int reasonResId = args.getInt("loginReasonResId");
            if (reasonResId != 0)
                AppUtils.setTextById(view, R.id.login_reason_hint, getString(reasonResId));
        }
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * کنترل دکمه‌ها: ثبت نام، بازیابی گذرواژه یا اعتبارسنجی فیلدها و ورود
     *
     * @see ProfileActivity#login(String, String)
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.login_reg_btn:
                listener.openRegister();
                break;
            case R.id.login_forgetpass_link:
                listener.openForgetPass();
                break;
            case R.id.login_login_btn:
                // Spaces are removed and written back to the field before validation.
                emailInput.setText(emailInput.getText().toString()
                        .replace(" ", ""));
                boolean valid = true;
                final FormEditText[] allFields = {emailInput, passwordInput};

                // Validity is evaluated before the && so every field runs its check and shows its
                // error.
                for (final FormEditText field : allFields)
                    valid = (field.testValidity() && valid);

                if (valid)
                    listener.login(emailInput.getText()
                            .toString(), passwordInput.getText().toString());
                break;
        }
    }

}
