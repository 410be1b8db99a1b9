package ir.privavik;

import android.support.v4.app.j;

/**
 * This is the base class for other Fragments.
 * Inherit this class to make your Fragments.
 */
public abstract class BetterFragment extends j {

    public BetterFragment() {
        // empty
    }

}
