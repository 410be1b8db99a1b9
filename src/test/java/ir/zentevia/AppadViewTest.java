package ir.zentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.welmenex.irib.Await;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppadViewTest {

    @Test
    public void theCategoriesListShowsAnAdWhoseTapOpensItsTarget() {
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        View list = activity.getSupportFragmentManager().getFragments().get(0).getView();
        AppadView ad = find(list);
        Await.until(() -> ad.getVisibility() == View.VISIBLE);
        assertNotNull(ad.getDrawable());

        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // an http target opens as it is; an "smsto:number:text" target opens smsto:number with the text
        assertTrue(ad.getAdTarget().startsWith(opened.getDataString()));
    }

    @Test
    public void aHighLevelUserSeesNoAd() {
        // the server's vip account (level 12)
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("id", "2").putInt("level", 12).commit();
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        View list = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // the stub that the ad view would replace is still in place
        assertTrue(list.findViewById(R.id.list_ad_stub) instanceof ViewStub);
        assertNull(find(list));
    }

    private static AppadView find(View view) {
        if (view instanceof AppadView)
            return (AppadView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i)) != null)
                    return find(((ViewGroup) view).getChildAt(i));
        return null;
    }
}
