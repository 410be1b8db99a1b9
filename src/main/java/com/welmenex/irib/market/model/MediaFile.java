/*
 * Describes one playable file of a movie and is filled in by Movie.parseJsonLocalized. Two lookup
 * tables map a file's quality to a label string and an icon.
 */
package com.welmenex.irib.market.model;

import com.welmenex.mobiletv.Saramad.R;

public final class MediaFile {

    public String title;
    public String file;
    int language;
    /**
     * Index into QUALITY_LABELS and QUALITY_ICONS. Movie adds 1 to the server value, so server
     * quality 0 maps to index 1 (very low); index 0 is adaptive.
     */
    public int quality;
    boolean downloadable;
    public String size;
    String startFrom;
    /**
     * Start offset in milliseconds, derived from startFrom.
     */
    public int startTime;

    public static final int[] QUALITY_LABELS = {
            R.string.quality_adaptive,
            R.string.quality_verylow,
            R.string.quality_low,
            R.string.quality_normal,
            R.string.quality_high,
            R.string.quality_veryhigh,
            R.string.quality_ultra,
    };

    /**
     * Runs parallel to QUALITY_LABELS over the same seven positions; indexes 0 and 1 share one
     * icon.
     */
    public static final int[] QUALITY_ICONS = {
            R.drawable.video_bitrate_64,
            R.drawable.video_bitrate_64,
            R.drawable.video_bitrate_128,
            R.drawable.video_bitrate_192,
            R.drawable.video_bitrate_256,
            R.drawable.video_bitrate_512,
            R.drawable.video_bitrate_1024,
    };

}
