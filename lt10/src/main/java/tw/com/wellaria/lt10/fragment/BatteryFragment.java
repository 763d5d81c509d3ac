/*
 * Fragment that only inflates the battery layout, without attaching it to the container itself.
 * Its onActivityCreated adds nothing beyond the superclass call, so all of its content comes from
 * the layout.
 */
package tw.com.wellaria.lt10.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.wellaria.lt10.R;

public class BatteryFragment extends MyFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_battery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
}
