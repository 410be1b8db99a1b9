package com.welmenex.irib.player.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Wraps an activity's base context so that the AudioManager it hands out is the application's.
 * Before API 23 a VideoView keeps the AudioManager it gets, and one made for an activity holds
 * that activity, which then leaks after it is closed.
 */
public class BaseContextWrapper extends ContextWrapper {

    private BaseContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new BaseContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
