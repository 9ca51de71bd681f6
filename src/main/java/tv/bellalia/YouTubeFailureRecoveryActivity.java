package tv.bellalia;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import tv.bellalia.view.ToastCustomed;

/**
 * Base of the player screens: a failed player start shows the recovery dialog when the user can
 * fix it (and retries when that dialog returns), otherwise a toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			ToastCustomed.makeText(this, "The video player could not start (" + errorReason + ").", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			getYouTubePlayerProvider().initialize(((Global) getApplication()).YOUTUBE_API_KEY, this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
