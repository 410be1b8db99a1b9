/*
 * Dialog click listener that moves a FullscreenPlayerActivity_ player back to the position it was
 * built with.
 */
package com.welmenex.irib.player;

import android.content.DialogInterface;

final class ResumePromptListener_
        implements DialogInterface.OnClickListener
{
    final FullscreenPlayerActivity_ activity;
    final int position;

    ResumePromptListener_(FullscreenPlayerActivity_ activity, int position)
    {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Seeks regardless of which button fired it.
        this.activity.seekTo(this.position);
    }
}
