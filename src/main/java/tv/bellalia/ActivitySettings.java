package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the settings (FragmentSettings, a framework PreferenceFragment).
 */
public class ActivitySettings extends ActivityIAPBase {

	static final String TAG = "ActivitySettings";

	FragmentSettings fragmentSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		// Always a new fragment: one restored by the system would have no activity reference.
		fragmentSettings = FragmentSettings.newInstance(this);
		getFragmentManager().beginTransaction().replace(R.id.settings_container, fragmentSettings).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FragmentSettings.PICK_LOGO && fragmentSettings != null) {
			fragmentSettings.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_down_out);
	}
}
