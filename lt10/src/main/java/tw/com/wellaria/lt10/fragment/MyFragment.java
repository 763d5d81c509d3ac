/*
 * A base fragment whose onBackPressed does nothing unless a subclass overrides it.
 */
package tw.com.wellaria.lt10.fragment;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment {
    public void onBackPressed() {
    }
}
