package com.welmenex.irib.floating;

import android.content.Intent;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.welmenex.irib.App;
import com.welmenex.irib.floating.window.FloatingWindow;
import com.welmenex.irib.floating.window.constants.WindowFlags;
import com.welmenex.mobiletv.Saramad.R;

/**
 * Base window that can be shown in multiple instances at the same time
 */
public class MultiWindow extends FloatingWindow 
{

    // Unique for all MultiWindows
    @Override
    final public String getWindowTitle() 
    {
        return App.getAppLabel(this);
    }

	@Override
	final public String getWindowTitleFor(int id)
    {
		// Appends the id so several open windows get distinct titles, e.g. label plus " 2".
		return App.getAppLabel(this) + " " + id; 
	}

	@Override
	final public int getIconRes() {
		return R.drawable.ic_launcher;
	}

	@Override
	final public int getNotificationIconRes()
	{
		// Lollipop and later use a separate notification icon; older versions reuse the launcher
		// icon.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			? R.drawable.ic_notification
			: R.drawable.ic_launcher;
	}

	@Override
	public WindowParams createLayoutParams(int id)
	{
		return new WindowParams(id);
	}

	@Override
	final public int getWindowFlags()
	{
		return 
			WindowFlags.FLAG_DECORATION_SYSTEM | 
			WindowFlags.FLAG_BODY_MOVE_ENABLE |

			WindowFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
			WindowFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE |

			WindowFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
			;
	}

	@Override
	public void onCreateContent(FrameLayout layout)
    {
        // No content by default; subclasses add their own views
    }

	// Unique for all MultiWindows
	@Override
	final public String getRunningText()
	{
		return App.getAppLabel(this) + " Running";
	}

	// Unique for this MultiWindow
	@Override
	final public String getRestoreText(int id) 
	{
		return "Click to restore #" + id;
	}
	
	// Unique for all MultiWindows
	@Override
	final public String getAddText() 
	{
		return "Click to add a new " + App.getAppLabel(this);
	}

	// Unique for all MultiWindows
	@Override
	final public String getHiddenText()
	{
		return App.getAppLabel(this) + " Hidden";
	}

	@Override
	final public Animation getShowAnimation(int id)
	{
		Animation anim;
		// Slide-in is used only for an id that already exists (a restore); new windows use the
		// base animation.
		if(isExistingId(id))
			anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left); 
		else
			anim = super.getShowAnimation(id);
		return anim;
	}

	@Override
	final public Animation getHideAnimation()
	{
		return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	}

	// Unique for this MultiWindow + id
	@Override
	final public Intent getRestoreIntent(int id)
	{
		// MultiWindow restore 
		Intent i = FloatingWindow.getShowIntent(this, this.getClass(), id);
		return i;
	}

	@Override
	final public Intent getNewWindowIntent()
	{
		// MultiWindow new
		Intent i = FloatingWindow.getShowIntent(this, this.getClass(), getNewWindowId());
		return i;
	}

	// Next id, one past the highest existing id
	private int getNewWindowId()
	{
		// With no existing windows the first id is 0; with ids 0 and 3 the result is 4, gaps are
		// not filled.
		int n = 0;
		for (Integer id : getExistingIds())
		{
			n = Math.max(n, id.intValue() + 1);
		}
		return n;
	}

}
