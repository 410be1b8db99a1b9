/*
 * Extends Product with movie details parsed from JSON. parseJsonLocalized first lets Product fill
 * the shared fields and the localized price. It then reads the movie fields, builds the media file
 * list with a start offset for each file, and turns the tags and genres objects into key-value
 * lists. Downloadable files are gathered into a second list that holds the same MediaFile objects
 * as files, and hasDownloadableFiles checks that list.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Movie extends Product {

    public int userId = 0;
    String userCategoryId;
    public String text;
    String shortText;
    public String categoryId;
    public int oldPrice;
    /**
     * This is only a default: parsing overwrites it, and a missing "year" leaves an empty string.
     */
    public String year = "1394";
    public String provider;
    public String image;
    public List<MediaFile> files = new ArrayList<>();
    public boolean owned;
    public boolean isPack;
    public int visits;
    public int length;
    String countryId;
    public String teaser;
    /**
     * Stays null until a "files" array is parsed, which is why hasDownloadableFiles checks for
     * null.
     */
    public List<MediaFile> downloadableFiles;
    public String subtitle;
    /**
     * tags and genres stay null until the JSON holds the matching object.
     */
    public ArrayList<KeyValue> tags;
    public ArrayList<KeyValue> genres;
    public boolean featured;
    public boolean trailerAvailable;

    public Movie() {
    }

    public Movie(int productId) {
        super(productId);
    }

    /**
     * Turns a JSON object such as {"12":"a"} into KeyValue("12","a"), one entry per key; optString
     * converts non-string values to text. The field is replaced only when the object exists.
     */
    private void parseTags(JSONObject json, String tagCategory) {
        final ArrayList<KeyValue> tagList = new ArrayList<>();

        final JSONObject tagCategoryJson = json.optJSONObject(tagCategory);
        if (tagCategoryJson != null) {
            for (Iterator<String> iter = tagCategoryJson.keys(); iter.hasNext(); ) {
                final String id = iter.next();
                final String name = tagCategoryJson.optString(id);
                tagList.add(new KeyValue(id, name));
            }
            tags = tagList;
        }
    }

    /**
     * Does the same conversion as parseTags but stores the result in genres.
     */
    private void parseGenres(JSONObject json, String tagCategory) {
        final ArrayList<KeyValue> tagList = new ArrayList<>();

        final JSONObject tagCategoryJson = json.optJSONObject(tagCategory);
        if (tagCategoryJson != null) {
            for (Iterator<String> iter = tagCategoryJson.keys(); iter.hasNext(); ) {
                final String id = iter.next();
                final String name = tagCategoryJson.optString(id);
                tagList.add(new KeyValue(id, name));
            }
            genres = tagList;
        }
    }

    @Override
    public final void parseJsonLocalized(Context context, JSONObject json) {
        // Must run first: it sets productId, name, price and formattedPrice, which the movie
        // fields below do not repeat.
        super.parseJsonLocalized(context, json);

        userId = json.optInt("user_id");
        userCategoryId = json.optString("user_cat_id");

        shortText = json.optString("shorttext");
        text = json.optString("text");
        categoryId = json.optString("category_id");
        oldPrice = json.optInt("oldprice");
        year = json.optString("year");
        provider = json.optString("provider");
        image = json.optString("image");
        owned = json.optBoolean("owns");
        isPack = json.optBoolean("is_pack");
        visits = json.optInt("visit");
        length = json.optInt("length");
        countryId = json.optString("country_id");
        teaser = json.optString("teaser");

        final JSONArray filesArray = json.optJSONArray("files");
        if (filesArray != null) {
            final List<MediaFile> files = new ArrayList<>();
            final List<MediaFile> downloadables = new ArrayList<>();
            for (int i = 0; i < filesArray.length(); i++) {
                final MediaFile mediaFile = new MediaFile();
                final JSONObject mediaFileObj = filesArray.optJSONObject(i);
                if (mediaFileObj != null) {
                    mediaFile.file = mediaFileObj.optString("file");
                    mediaFile.language = mediaFileObj.optInt("lang");
                    // Shifted by one so the server's quality lines up with
                    // MediaFile.QUALITY_LABELS, where index 0 is adaptive.
                    mediaFile.quality = mediaFileObj.optInt("quality") + 1;
                    mediaFile.downloadable = mediaFileObj.optBoolean("downloadable");
                    mediaFile.size = mediaFileObj.optString("size");
                    mediaFile.title = mediaFileObj.optString("title");
                    mediaFile.startFrom = mediaFileObj.optString("startfrom");

                    // An empty startFrom, including a missing key, means the file starts at 0.
                    if (mediaFile.startFrom.length() > 0) {
                        int hours = 0;
                        int minutes = 0;
                        int seconds = 0;
                        // if startFrom is in format H:M:S
                        if (mediaFile.startFrom.contains(":")) {
                            // split drops trailing empty parts, so "5:" becomes ["5"] and is read
                            // as 5 seconds. Four or more parts leave all three values at 0.
                            final String startTimeParts[] = mediaFile.startFrom.split(":");
                            try {
                                // If one part fails to parse, the parts parsed before it keep
                                // their values: "1:x" keeps minutes 1 and seconds 0, giving 60000.
                                switch (startTimeParts.length) {
                                    case 1:
                                        seconds = Integer.parseInt(startTimeParts[0]);
                                        break;
                                    case 2:
                                        minutes = Integer.parseInt(startTimeParts[0]);
                                        seconds = Integer.parseInt(startTimeParts[1]);
                                        break;
                                    case 3:
                                        hours = Integer.parseInt(startTimeParts[0]);
                                        minutes = Integer.parseInt(startTimeParts[1]);
                                        seconds = Integer.parseInt(startTimeParts[2]);
                                        break;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // if startFrom is plain seconds
                        else {
                            try {
                                // Plain seconds: "90" gives 90000, and a non-number leaves 0.
                                seconds = Integer.parseInt(mediaFile.startFrom);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The value is in milliseconds: "1:02:03" gives 3723 *
                        // 1000 = 3723000.
                        mediaFile.startTime = ((seconds + minutes * 60 + hours * 3600) * 1000);
                    } else
                        mediaFile.startTime = 0;

                    files.add(mediaFile);
                    // The same MediaFile object goes into both lists.
                    if (mediaFile.downloadable)
                        downloadables.add(mediaFile);
                }
            }
            // Both lists are replaced together, and only when "files" is present; otherwise files
            // keeps its previous list.
            this.files = files;
            downloadableFiles = downloadables;
        }

        // A missing "tags" or "genres" object leaves that field as it was.
        parseTags(json, "tags");
        parseGenres(json, "genres");
    }

    public final boolean hasDownloadableFiles() {
        return downloadableFiles != null && downloadableFiles.size() > 0;
    }
}
