/*
 * Supplies three comic-store tabs to a pager, each an ActivityComicStoreFragment built for the
 * tab's type id; titles and ids match by position in parallel arrays.
 */
package tv.bellalia.gallezo;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentPagerAdapterComicStore extends FragmentPagerAdapter
{
	public int PAGE_COUNT = 3;
	public String tabTitles[] = new String[] { "Tab1", "Tab2", "Tab3" };
	public int tabTypeIds[] = new int[] { 1,2,3 };

	private Context context;

	public FragmentPagerAdapterComicStore(FragmentManager fm, Context context)
	{
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count follows tabTitles, not PAGE_COUNT, so tabTypeIds must stay the same length.
		return tabTitles.length;
	}

	@Override
	public Fragment getItem(int position) {
		return ActivityComicStoreFragment.newInstance(tabTypeIds[position]);
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return tabTitles[position];
	}

}
