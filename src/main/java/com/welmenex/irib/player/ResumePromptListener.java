/*
 * Seeks a FullscreenPlayerActivity to a saved position when a resume dialog button is clicked.
 */
package com.welmenex.irib.player;

import android.content.DialogInterface;

final class ResumePromptListener
  implements DialogInterface.OnClickListener
{
  final FullscreenPlayerActivity activity;
  final int position;

  ResumePromptListener(FullscreenPlayerActivity activity, int position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The which argument is ignored, so any button wired to this listener seeks.
    this.activity.seekTo(this.position);
  }
}
