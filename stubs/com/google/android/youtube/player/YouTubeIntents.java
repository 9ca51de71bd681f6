// Stand-in for the YouTube Android Player API's YouTubeIntents: builds the YouTube app's play-video Intent and asks the PackageManager whether anything handles it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The query uses an empty video id, and a context that is not an Activity gets
 * FLAG_ACTIVITY_NEW_TASK so the intent can be started.
 */
public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean canResolvePlayVideoIntent(Context context) {
        return !context.getPackageManager().queryIntentActivities(playVideoIntent(""), 0).isEmpty();
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen, boolean finishOnEnd) {
        Intent intent = playVideoIntent(videoId)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static Intent playVideoIntent(String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)).setPackage(YOUTUBE_PACKAGE);
    }
}
