package com.welmenex.irib.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.andreabaccega.widget.FormEditText;
import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.mobiletv.Saramad.R;

/**
 * فرگمنت بازیابی گذرواژه که ایمیل و کد امنیتی را از کاربر می‌گیرد و درخواست بازیابی را به
 * {@link ProfileListener} می‌دهد.
 *
 * @see EditProfileFragment
 * @see LoginFragment
 * @see BaseProfileFragment
 */

public final class ForgetPassFragment extends BaseProfileFragment implements
        View.OnClickListener {

    /**
     * فیلد ایمیل کاربر
     *
     * @see #submit()
     */
    FormEditText emailInput;

    /**
     * فیلد کد امنیتی
     *
     * @see #submit()
     */
    FormEditText captchaInput;
    /**
     * Loaded in onCreateView before loadCaptcha uses it.
     */
    private ImageView captchaImage;
    /**
     * A new random value on each load. It is sent with the reset request so the entered text is
     * matched to the image that was shown.
     */
    private int captchaKey;

    /**
     * حذف فاصله‌ها از ایمیل، اعتبارسنجی همه فیلدها و در صورت معتبر بودن، ارسال درخواست بازیابی گذرواژه
     *
     * @see ProfileActivity#requestPasswordReset(String, String, int)
     */
    private void submit() {
        // Spaces are removed and written back to the field before validation, so the user sees the
        // cleaned value.
        emailInput.setText(emailInput.getText().toString()
                .replace(" ", ""));
        boolean valid = true;
        final FormEditText[] allFields = {emailInput, captchaInput};

        // testValidity is called on every field and not short-circuited, so every invalid field
        // shows its error at once.
        for (final FormEditText field : allFields)
            valid = (field.testValidity() && valid);

        if (valid)
            listener.requestPasswordReset(emailInput.getText()
                    .toString(), captchaInput.getText().toString(), captchaKey);
    }

    /**
     * ساخت کلید تصادفی کد امنیتی و بارگذاری تصویر آن
     */
    private void loadCaptcha() {
        // The key changes on each reload, so text typed for an earlier image no longer matches.
        captchaKey = AppUtils.randomId();
        Glide.with(getActivity())
                .load("http://service.example/captcha?captkey=" + captchaKey)
                .into(captchaImage);
    }

    /**
     * ساخت نمای بازیابی گذرواژه از {@code fragment_forgetpass}، تنظیم دکمه‌ها و بارگذاری کد امنیتی
     *
     * @param inflater
     *            برای ساخت نما از فایل {@code fragment_forgetpass}
     * @param container
     *            نمای والد
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_forgetpass,
                container, false);
        view.findViewById(R.id.forgetpass_submit_btn)
                .setOnClickListener(this);
        view.findViewById(R.id.forgetpass_cancel_btn)
                .setOnClickListener(this);
        view.findViewById(R.id.forgetpass_reload_captcha_btn)
                .setOnClickListener(this);
        emailInput = (FormEditText) view.findViewById(R.id.forgetpass_edit_email);
        captchaInput = (FormEditText) view.findViewById(R.id.forgetpass_edit_captcha);
        captchaImage = (ImageView) view
                .findViewById(R.id.forgetpass_captcha_image);
        loadCaptcha();
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.forgetpass_submit_btn:
                submit();
                break;
            case R.id.forgetpass_cancel_btn:
                // Cancel returns to the login page, which is also recorded as the current page.
                listener.openPage(ProfilePage.PAGE_LOGIN);
                break;
            case R.id.forgetpass_reload_captcha_btn:
                loadCaptcha();
                break;
        }
    }

}
