/*
 * Plays the YouTube video whose id arrives in the "youtube-video-id" intent extra. The player view
 * is initialized with the application's API key, and the success callback loads the video. Back
 * finishes the activity with a slide-right transition. The same view is handed to the
 * failure-recovery base class as its provider.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class ActivityYoutubeVideo extends YouTubeFailureRecoveryActivity {
    
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }
    
    public void onBackClick(View view) {
        onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_youtube_video);
        YouTubePlayerView youTubeView = (YouTubePlayerView)findViewById(R.id.youtube_player_view);
        youTubeView.initialize(((Global)getApplication()).YOUTUBE_API_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Loads only on a fresh initialization, so a restored player keeps its own state. A
        // missing id leaves the player empty.
        if (!wasRestored) {
            Intent intent = getIntent();
            String videoId = intent.getStringExtra("youtube-video-id");
            
            if( videoId != null ) youTubePlayer.loadVideo(videoId);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_player_view);
    }
}
