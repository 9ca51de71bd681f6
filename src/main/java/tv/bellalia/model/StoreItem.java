package tv.bellalia.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class StoreItem implements Serializable {
    public static final int MAX_PHOTOS = 8;
    /**
     * Shared by every call to createFromJsonObject; the time zone is set to GMT on it just before
     * each parse, and SimpleDateFormat keeps parse state, so calls should stay on one thread.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public long id;
    public String title;
    public String content;
    public User user;
    public int score;
    public int comment_count;
    public int view_count;
    public Date createdAt;
    public String createdAtString;
    public Date dateRank;
    public int type;
    public String project;
    public String video;

    public ArrayList<String> photos;
    public ArrayList<String> thumbnails;
    /**
     * Never set by createFromJsonObject, so callers assign it before using the getters; if it is
     * still null, string concatenation prefixes relative paths with the text "null".
     */
    public String root_url;
    public static StoreItem createFromJsonObject(JsonObject jsonObject) {
        // A null input yields a placeholder with title "test title" and null lists, for which
        // getPhotosCount returns 0 and getPhoto returns null.
        StoreItem item = null;
        if (jsonObject == null) {
            item = new StoreItem();
            item.title = "test title";
        } else {
            item = new StoreItem();
            // Each field is read only when the key exists and is not JSON null; a value of the
            // wrong kind still throws from its getAs call, which nothing here catches.
            item.id = jsonObject.has("id")&&!jsonObject.get("id").isJsonNull() ? jsonObject.get("id").getAsLong() : 0L;
            item.title = jsonObject.has("title")&&!jsonObject.get("title").isJsonNull() ? jsonObject.get("title").getAsString() : null;
            item.content = jsonObject.has("content")&&!jsonObject.get("content").isJsonNull() ? jsonObject.get("content").getAsString() : null;
            item.project = jsonObject.has("project")&&!jsonObject.get("project").isJsonNull() ? jsonObject.get("project").getAsString() : null;
            item.video = jsonObject.has("video")&&!jsonObject.get("video").isJsonNull() ? jsonObject.get("video").getAsString() : null;
            item.score = jsonObject.has("score")&&!jsonObject.get("score").isJsonNull() ? jsonObject.get("score").getAsInt() : 0;
            item.type = jsonObject.has("type")&&!jsonObject.get("type").isJsonNull() ? jsonObject.get("type").getAsInt() : 0;
            item.comment_count = jsonObject.has("comment_count")&&!jsonObject.get("comment_count").isJsonNull() ? jsonObject.get("comment_count").getAsInt() : 0;
            item.view_count = jsonObject.has("view_count")&&!jsonObject.get("view_count").isJsonNull() ? jsonObject.get("view_count").getAsInt() : 0;
            // Both dates share one try, so a failure parsing date_created skips date_rank and
            // leaves both null.
            try {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                item.createdAt = jsonObject.has("date_created") && !jsonObject.get("date_created").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("date_created").getAsString()) : null;
                item.dateRank = jsonObject.has("date_rank")&&!jsonObject.get("date_rank").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("date_rank").getAsString()) : null;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.createdAtString = jsonObject.has("date_created_string")&&!jsonObject.get("date_created_string").isJsonNull() ? jsonObject.get("date_created_string").getAsString() : null;
            // User.getFromJson returns null when the user object is missing or has id 0.
            item.user = User.getFromJson(jsonObject, "user");
            // On the JSON path both lists are created even when the keys are absent, so the
            // getters see empty lists rather than null.
            item.photos = new ArrayList<String>();
            item.thumbnails = new ArrayList<String>();
            if (jsonObject.has("photos")&&!jsonObject.get("photos").isJsonNull()) {
                JsonArray photos = jsonObject.get("photos").getAsJsonArray();
                for (int i=0; i< photos.size(); i++) {
                    item.photos.add(photos.get(i).getAsString());
                }
            }
            if (jsonObject.has("thumbnails")&&!jsonObject.get("thumbnails").isJsonNull()) {
                JsonArray array = jsonObject.get("thumbnails").getAsJsonArray();
                for (int i=0; i< array.size(); i++) {
                    item.thumbnails.add(array.get(i).getAsString());
                }
            }

        }

        return item;
    }
    public int getPhotosCount() {
        return photos == null ? 0 : photos.size();
    }
    public String getVideo() {
        if (video == null) return null;
        // root_url is prepended with no separator added, so "clips/a.mp4" becomes root_url
        // followed directly by "clips/a.mp4".
        return video.startsWith("http://") || video.startsWith("https://") ? video : root_url + video;
    }
    public String getProject() {
        if (project == null) return null;
        return project.startsWith("http://") || project.startsWith("https://") ? project : root_url + project;
    }
    public String getPhoto(int index) {
        // An index at or past the size returns null; a negative index still throws from
        // ArrayList.get.
        if (photos==null || photos.size()<=index) return null;
        return photos.get(index).startsWith("http://") || photos.get(index).startsWith("https://") ? photos.get(index)  : root_url + photos.get(index);
    }
    public String getThumbnail(int index) {
        if (thumbnails==null || thumbnails.size()<=index) return null;
        return thumbnails.get(index).startsWith("http://") || thumbnails.get(index).startsWith("https://") ? thumbnails.get(index) : root_url + thumbnails.get(index);
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StoreItem)) return false;
        StoreItem item = (StoreItem) o;
        return item.id == id;
    }
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, so id 1 and id
        // 4294967297 both hash to 0 xor 1 = 1, which keeps it consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
