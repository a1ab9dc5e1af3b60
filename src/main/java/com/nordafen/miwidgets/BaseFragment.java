package com.nordafen.miwidgets;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;

import com.nordafen.util.Tags;

public class BaseFragment extends Fragment
{
    private static Tags.Tag tag = new Tags.Tag("BaseFragment");

    protected int titleResId;

    protected final Transition inflateTransition(int id, boolean noPropagation)
    {
        // Clearing propagation makes all targets start together instead of with computed delays.
        final Transition transition = TransitionInflater.from(getContext()).inflateTransition(id);
        if (noPropagation)
        {
            transition.setPropagation(null);
        }
        return transition;
    }

    //region override base fragment

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Transition classes exist only from Lollipop on; older versions keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setEnterTransition(inflateTransition(R.transition.enter, false));
            setExitTransition(inflateTransition(R.transition.exit, false));
        }
    }


    // Shows this fragment's title in the action bar, if one is set.
    @Override
    public void onResume()
    {
        super.onResume();

        // Zero means no title. The host activity must be an AppCompatActivity, or the cast
        // throws ClassCastException.
        if (titleResId != 0)
        {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(titleResId);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    //endregion
}
