package ir.privavik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is the base class for other Fragments.
 * Inherit this class to make your Fragments.
 */
public abstract class BetterFragment extends Fragment {

    /**
     * A public no-argument constructor lets the framework recreate the fragment after a restart.
     */
    public BetterFragment() {
        // empty
    }

    /**
     * Builds the fragment's view; fragments override this instead of the three-argument form.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved state is not passed on; a fragment that needs it must override this
        // three-argument form.
        return onCreateView(inflater, container);
    }

}
