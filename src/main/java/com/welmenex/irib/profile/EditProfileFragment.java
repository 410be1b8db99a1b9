package com.welmenex.irib.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import net.soulwolf.widget.materialradio.MaterialRadioButton;

/**
 * فرگمنت ویرایش پروفایل که نام، سال تولد و جنسیت کاربر را از اطلاعات ذخیره شده {@link UserProfile} نمایش می‌دهد و
 * تغییرات را به {@link ProfileListener} می‌دهد.
 *
 * @see EditProfileFragment
 * @see ProfileFragment
 */
public final class EditProfileFragment extends BaseProfileFragment implements
        View.OnClickListener {

    EditText nameInput;
    NumberPicker birthYearPicker;
    MaterialRadioButton maleButton, femaleButton;

    /**
     * ساخت نمای ویرایش از {@code fragment_profile_edit} و پر کردن فیلدها با اطلاعات ذخیره شده کاربر
     *
     * @param inflater
     *            برای ساخت نما از فایل {@code fragment_profile_edit}
     * @param container
     *            نمای والد
     *
     * @see ProfileHelper#getProfile(Context)
     * @see ProfileActivity
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_profile_edit,
                container, false);
        view.findViewById(R.id.profile_edit_submit_btn)
                .setOnClickListener(this);
        view.findViewById(R.id.profile_edit_cancel_btn)
                .setOnClickListener(this);
        nameInput = (EditText) view.findViewById(R.id.profile_edit_name);
        birthYearPicker = (NumberPicker) view
                .findViewById(R.id.profile_birthyear_picker);
        // The picker range is set before the saved birth year is applied.
        AppUtils.setupYearPicker(getActivity(), birthYearPicker);
        maleButton = (MaterialRadioButton) view.findViewById(R.id.profile_gender_male);
        femaleButton = (MaterialRadioButton) view
                .findViewById(R.id.profile_gender_female);
        // Filled from the stored profile, not from the server.
        final UserProfile profile = ProfileHelper.getProfile(getActivity());
        nameInput.setText(profile.name);
        birthYearPicker.setValue(profile.birthyear);
        // Both buttons may stay unchecked when the stored gender is neither value. Submit checks
        // for this.
        maleButton.setChecked(profile.isMale());
        femaleButton.setChecked(profile.isFemale());
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * دکمه ثبت پس از بررسی انتخاب جنسیت، اطلاعات را بروزرسانی می‌کند و دکمه انصراف به صفحه پروفایل برمی‌گردد.
     *
     * @see ProfileActivity#updateProfile(String, int, boolean)
     * @see ProfileActivity#openProfile()
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.profile_edit_submit_btn:
                // Submitting is blocked until one gender is chosen, because updateProfile sends
                // "2" for anything not male.
                if (!maleButton.isChecked() && !femaleButton.isChecked()) {
                    ((BetterActivity) getActivity()).showToast(R.string.profile_reg_gender_error,
                            BetterActivity.ToastType.ERROR);
                    break;
                }
                listener.updateProfile(nameInput.getText().toString(),
                        birthYearPicker.getValue(), maleButton.isChecked());
                break;
            case R.id.profile_edit_cancel_btn:
                listener.openProfile();
                break;
        }
    }

}
