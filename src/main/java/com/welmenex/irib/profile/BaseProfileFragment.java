package com.welmenex.irib.profile;

import android.os.Bundle;

import ir.privavik.BetterFragment;

/**
 * <pre>
 * کلاس پایه فرگمنت‌های صفحه پروفایل
 * </pre>
 *
 * <ul>
 * <li>{@link LoginFragment}</li>
 * <li>{@link RegisterFragment}</li>
 * <li>{@link ProfileFragment}</li>
 * <li>{@link ForgetPassFragment}</li>
 * <li>{@link EditProfileFragment}</li>
 * </ul>
 *
 * @see LoginFragment
 * @see RegisterFragment
 * @see ProfileFragment
 * @see ForgetPassFragment
 * @see EditProfileFragment
 */
public class BaseProfileFragment extends BetterFragment {

    /**
     * شنونده‌ای که {@link ProfileActivity} تنظیم می‌کند
     *
     * @see ProfileActivity
     */
    ProfileListener listener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * حذف شنونده {@link ProfileListener} پیش از فراخوانی نسخه والد
     *
     * @see ProfileActivity
     */
    @Override
    public final void onDestroyView() {
        // Cleared before the parent call so nothing keeps a reference to the activity through this
        // fragment. ProfileActivity sets it again on the next switch.
        listener = null;
        super.onDestroyView();
    }

}
