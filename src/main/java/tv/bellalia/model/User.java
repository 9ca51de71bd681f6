/*
 * Holds a user's profile fields and builds one from a nested object inside a Gson JsonObject.
 * getFromJson copies each field when its key is present and not JSON null, otherwise leaving 0 or
 * null, and parses two timestamps in GMT. It returns null when the nested object is absent or its
 * id is 0, which is how StoreItem ends up with a null user.
 */
package tv.bellalia.model;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class User implements Serializable {
    /**
     * Serialized copies stay readable only while this value stays the same.
     */
    static final long serialVersionUID = 2342523424L;
    public long id;
    public String sid;
    public String email;
    public String logo;
    public String nickname;
    public long recommender;
    public int recommend_count;
    public int post_count;
    public int score;
    public String state;
    public String suburb;
    public Date date_updated;
    public Date date_created;
    public String signature;
    public User() {

    }
    /**
     * Leaves signature and both dates null.
     */
    public User(long id, String sid, long recommender, String email, String nickname, String logo, int recommend_count, int post_count, int score, String state, String suburb) {
        this.id = id;
        this.sid = sid;
        this.recommender=recommender;
        this.email = email;
        this.nickname = nickname;
        this.logo = logo;
        this.recommend_count = recommend_count;
        this.post_count = post_count;
        this.score = score;
        this.state = state;
        this.suburb = suburb;
    }
    public static User getFromJson(JsonObject jsonObject, String key) {
        // A null key falls back to "user".
        if (key == null) {
            key =  "user";
        }
        User user = new User();
        // The value under key must be an object or absent; a JSON null or any other kind fails the
        // cast, and that exception leaves this method because it is outside the try.
        JsonObject userObject = jsonObject.getAsJsonObject(key);
        if (userObject!=null) {
            // A failure partway through leaves later fields at their defaults, and a user whose id
            // was already read is still returned with those gaps.
            try {
                user.id = userObject.has("id")&&!userObject.get("id").isJsonNull() ? userObject.get("id").getAsLong() : 0;
                user.sid = userObject.has("sid")&&!userObject.get("sid").isJsonNull() ? userObject.get("sid").getAsString() : null;
                user.email = userObject.has("email")&&!userObject.get("email").isJsonNull() ? userObject.get("email").getAsString() : null;
                user.logo = userObject.has("logo")&&!userObject.get("logo").isJsonNull() ? userObject.get("logo").getAsString() : null;
                user.nickname = userObject.has("nickname")&&!userObject.get("nickname").isJsonNull() ? userObject.get("nickname").getAsString() : null;
                user.recommender = userObject.has("recommender")&&!userObject.get("recommender").isJsonNull() ? userObject.get("recommender").getAsLong() : 0;
                user.recommend_count = userObject.has("recommend_count")&&!userObject.get("recommend_count").isJsonNull() ? userObject.get("recommend_count").getAsInt() : 0;
                user.post_count = userObject.has("post_count")&&!userObject.get("post_count").isJsonNull() ? userObject.get("post_count").getAsInt() : 0;
                user.score = userObject.has("score")&&!userObject.get("score").isJsonNull() ? userObject.get("score").getAsInt() : 0;
                user.state = userObject.has("state")&&!userObject.get("state").isJsonNull() ? userObject.get("state").getAsString() : null;
                user.suburb = userObject.has("suburb")&&!userObject.get("suburb").isJsonNull() ? userObject.get("suburb").getAsString() : null;
                user.signature = userObject.has("signature")&&!userObject.get("signature").isJsonNull() ? userObject.get("signature").getAsString() : null;
                // A new formatter is made per call, unlike the shared one in StoreItem.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    // A ParseException on date_created skips date_updated, leaving it null.
                    user.date_created = userObject.has("date_created")&&!userObject.get("date_created").isJsonNull() ? simpleDateFormat.parse(userObject.get("date_created").getAsString()) : null;
                    user.date_updated = userObject.has("date_updated")&&!userObject.get("date_updated").isJsonNull() ? simpleDateFormat.parse(userObject.get("date_updated").getAsString()) : null;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // An id of 0 means no user even when other fields were filled, so a user object carrying
        // only a nickname yields null.
        return user.id == 0 ? null : user;
    }
    @Override
    public String toString() {
        // The result includes the email address.
        return "user:"+id + ":" + email + ":nickname-" + nickname + ":recommender-" + recommender + ":" + logo + ":" + state;
    }
}
