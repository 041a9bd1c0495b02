/*
 * Models one station's now-playing track, built either by hand from a station key, title and
 * artist, or by `from` out of a station row plus a JSON object. Display helpers derive text from
 * the fields: an "artist - title" line, a cover address that may be resolved against the station
 * key, and a list of store links. Equality and hashing rely on the numeric id when either side has
 * one, so objects parsed from JSON compare by id alone, while hand-built ones with id 0 compare by
 * content.
 */
package ru.jalvebex.api;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.jalvebex.db.Station;

/**
 * Holds the now-playing track for one station. Meta objects with a nonzero id are matched by id
 * alone; two with id 0 are matched by station key, title and artist.
 */
public class Meta {

    private String stationKey;
    /**
     * Zero marks a track built without a server id; `equals`, `isEmpty` and `hashCode` all branch
     * on whether it is zero.
     */
    private final long id;
    private String artist;
    private String title;
    private String cover;
    private String logo;
    private String iTunesUrl;
    private String googlePlayUrl;
    private String youtubeUrl;

    /**
     * Used by `from` and `empty`, which fill the remaining fields themselves (or leave them null).
     */
    private Meta(long id) {
        this.id = id;
    }

    public Meta(String stationKey, String title, String artist) {
        id = 0;
        this.stationKey = stationKey;
        this.title = title;
        this.artist = artist;
    }

    public String getStationKey() {
        return stationKey;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasCover() {
        return cover != null;
    }

    /**
     * A null cover stays null and one starting with "http" is returned as is. Otherwise the cover
     * is treated as relative and joined as base, station key, "/" and cover, e.g. key "rock" and
     * cover "a.jpg" give base + "rock/a.jpg".
     */
    public String getCover() {
        if (null == cover) {
            return null;
        } else if (TextUtils.isEmpty("https://api.radio-service.example/")) {
            return cover;
        } else if (cover.startsWith("http")) {
            return cover;
        }
        // Relative covers are resolved against the API base for this station
        return String.format("%s%s/%s", "https://api.radio-service.example/", stationKey, cover);
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLogo() {
        return logo;
    }

    public boolean hasInfo() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * With artist "A" and title "T" this gives "A - T"; with an empty or null artist it gives just
     * the title, which may itself be null.
     */
    public String getInfo() {
        return TextUtils.isEmpty(getArtist()) ? getTitle() : String.format("%s - %s", getArtist(), getTitle());
    }

    /**
     * Copies the station's key and logo, then reads each optional JSON field, turning absent or
     * JSON-null values into Java null.
     */
    public static Meta from(@NonNull Station station, @NonNull JSONObject json) throws JSONException {
        // `isNull` is also true when the key is missing, so a payload without "uniqueid" fails
        // here rather than in the parse below.
        if (json.isNull("uniqueid")) {
            throw new JSONException("uniqueid == null");
        }
        long id;
        // The id may arrive as text; a non-numeric value such as "abc" is rethrown as a
        // JSONException, so callers only handle one exception type.
        try {
            id = Long.parseLong(json.getString("uniqueid"));
        } catch (NumberFormatException nfe) {
            throw new JSONException(nfe.getMessage());
        }
        Meta meta = new Meta(id);
        meta.stationKey = station.getKey();
        meta.logo = station.getLogo();
        meta.title = json.isNull("title") ? null : json.getString("title");
        meta.cover = json.isNull("cover") ? null : json.getString("cover");
        meta.artist = json.isNull("artist") ? null : json.getString("artist");
        meta.iTunesUrl = json.isNull("itunes_url") ? null : json.getString("itunes_url");
        meta.googlePlayUrl = json.isNull("google_url") ? null : json.getString("google_url");
        meta.youtubeUrl = json.isNull("youtube_url") ? null : json.getString("youtube_url");
        return meta;
    }

    public long getId() {
        return id;
    }

    /**
     * Links are added in the fixed order iTunes, YouTube, Google Play, skipping null ones; with
     * none set the result is an empty array, never null.
     */
    @NonNull
    public TitledUrl[] getTitledUrls() {
        List<TitledUrl> titledUrls = new ArrayList<>(3);
        if (null != iTunesUrl) {
            titledUrls.add(new TitledUrl("iTunes", iTunesUrl));
        }
        if (null != youtubeUrl) {
            titledUrls.add(new TitledUrl("YouTube", youtubeUrl));
        }
        if (null != googlePlayUrl) {
            titledUrls.add(new TitledUrl("Google Play", googlePlayUrl));
        }
        return titledUrls.toArray(new TitledUrl[titledUrls.size()]);
    }

    /**
     * If either id is nonzero only the ids are compared, so id 5 never equals an id-0 object with
     * the same title. With both ids 0, station key, title and artist must all match, null-safely.
     */
    @Override
    public boolean equals(@Nullable Object that) {
        return this == that || null != that && getClass() == that.getClass() && (
                0 != id || 0 != ((Meta) that).id ?
                        id == ((Meta) that).id
                        :
                        equals(stationKey, ((Meta) that).stationKey)
                                && equals(title, ((Meta) that).title)
                                && equals(artist, ((Meta) that).artist)
        );
    }

    protected static boolean equals(@Nullable Object o1, @Nullable Object o2) {
        return null == o1 ? null == o2 : o1.equals(o2);
    }

    /**
     * Uses only the id, which keeps it consistent with `equals`: every id-0 object hashes to 0.
     * For id 0x100000002 the high word 1 is XORed into the low word, giving 3.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Id 0 with null title and artist, so `isEmpty` returns true for it.
     */
    public static Meta empty() {
        return new Meta(0);
    }

    /**
     * False for a null station; otherwise true only when this track was recorded for that
     * station's key.
     */
    public boolean isValid(@Nullable Station station) {
        return null != station && station.getKey().equals(stationKey);
    }

    /**
     * Acts as a CharSequence by delegating to the title, so it can be shown wherever text is
     * expected while still carrying its url.
     */
    public static class TitledUrl implements CharSequence {

        private final String title;
        private final String url;

        TitledUrl(@NonNull String title, @NonNull String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public int length() {
            return title.length();
        }

        @Override
        public char charAt(int index) {
            return title.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return title.subSequence(start, end);
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        @NonNull
        @Override
        public String toString() {
            return title;
        }
    }

    @Keep
    public boolean hasUrls() {
        return iTunesUrl != null || googlePlayUrl != null || youtubeUrl != null;
    }

    /**
     * Empty means no server id and no title or artist text; `isNotEmpty` is its exact negation.
     */
    public boolean isEmpty() {
        return id == 0 && TextUtils.isEmpty(title) && TextUtils.isEmpty(artist);
    }

    public boolean isNotEmpty() {
        return id != 0 || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist);
    }
}
