/*
 * A base fragment with an empty onBackPressed hook that subclasses such as GpsFragment override.
 */
package tw.com.wellaria.lt20.fragment;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment {
    public void onBackPressed() {
        return;
    }
}
