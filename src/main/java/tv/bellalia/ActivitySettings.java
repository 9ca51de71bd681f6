package tv.bellalia;

import android.os.Bundle;

/**
 * Hosts the settings (FragmentSettings, a framework PreferenceFragment).
 */
public class ActivitySettings extends ActivityIAPBase {

	static final String TAG = "ActivitySettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		// Always a new fragment: one restored by the system would have no activity reference.
		FragmentSettings fragmentSettings = FragmentSettings.newInstance(this);
		getFragmentManager().beginTransaction().replace(R.id.settings_container, fragmentSettings).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_down_out);
	}
}
