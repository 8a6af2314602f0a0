/*
 * ViewPager adapter over a fixed list of fragments with optional titles in matching order. The
 * page count comes from the fragment list. A position past the end of titles gets a null title:
 * with three fragments and two titles, the third page has none.
 */
package garnelia.freesafev2.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private final String[] titles;

    public SectionsPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, String... titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < titles.length ? titles[position] : null;
    }
}
