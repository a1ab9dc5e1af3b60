package com.nordafen.miwidgets;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.b.i;
import android.transition.Transition;
import android.transition.TransitionInflater;

import com.nordafen.util.Tags;

public class BaseFragment extends i
{
    private static Tags.Tag tag = new Tags.Tag("BaseFragment");

    protected int titleResId;

    protected final Transition inflateTransition(int id, boolean noPropagation)
    {
        // Clearing propagation makes all targets start together instead of with computed delays.
        final Transition transition = TransitionInflater.from(f()).inflateTransition(id);
        if (noPropagation)
        {
            transition.setPropagation(null);
        }
        return transition;
    }

    //region override base fragment

    @Override
    public void a(Bundle savedInstanceState)
    {
        super.a(savedInstanceState);

        // Transition classes exist only from Lollipop on; older versions keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Z = inflateTransition(Resources2.transition.enter, false);
            ab = inflateTransition(Resources2.transition.exit, false);
        }
    }


    // Shows this fragment's title in the action bar, if one is set.
    @Override
    public void r()
    {
        super.r();

        // Zero means no title. The host activity must be an android.support.v7.a.d, or the cast
        // throws ClassCastException.
        if (titleResId != 0)
        {
            android.support.v7.a.a actionBar = ((android.support.v7.a.d) g()).d().a();
            if (actionBar != null) actionBar.b(titleResId);
        }
    }


    @Override
    public void t()
    {
        super.t();
    }
    //endregion
}
