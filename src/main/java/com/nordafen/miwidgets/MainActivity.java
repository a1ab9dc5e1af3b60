package com.nordafen.miwidgets;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.nordafen.miwidgets.widgets.SettingsHost;
import com.nordafen.miwidgets.widgets.SettingsPage;
import com.nordafen.util.Tags;

public class MainActivity extends BaseActivity implements SettingsHost
{
    private static final Tags.Tag tag = new Tags.Tag("MiMainActivity");

    /**
     * Non-null while a settings page is shown; it changes back presses, up navigation and the
     * action bar.
     */
    protected SettingsPage activeSettingsPage;


    //region common settings
    @Override
    public final void clearSettingsPage()
    {
        activeSettingsPage = null;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) updateHomeIcon(actionBar);
    }
    // region settings host functions
    @Override
    public final void setSettingsPage(SettingsPage settingsPage)
    {
        activeSettingsPage = settingsPage;
        ActionBar actionBar = getSupportActionBar();
        // Updated right away, since there may be no back-stack change to trigger it.
        if (actionBar != null) updateHomeIcon(actionBar);
    }



    @Override
    public final void finishWithResult(int resultCode)
    {
        // Cleared first so onBackPressed skips the warning and goes back. resultCode is ignored.
        activeSettingsPage = null;
        onBackPressed();
    }
    //endregion



    @Override
    public void onBackPressed()
    {
        // While the active page has settings, the first back press only shows a warning snackbar.
        if (activeSettingsPage != null && activeSettingsPage.getSettings() != null && showSnackBar(R.string.snackBarPressBackToCancelEdits)) return;
        // Reached on a second press while the warning is still up, because showSnackBar then
        // returns false.
        super.onBackPressed();
    }


    @Override
    public final void updateHomeIcon(ActionBar actionBar)
    {
        // If a widget is active, then it will use the action bar like it wants.
        if (activeSettingsPage != null)
        {
            activeSettingsPage.styleActionBar(actionBar);
            return;
        }

        super.updateHomeIcon(actionBar);
    }


    @Override
    protected final boolean navigateUp()
    {
        // If navigating via the back arrow while editing a shortcut, then this is equivalent to a BACK press
        if (activeSettingsPage != null) return false;

        // Else, this will do its regular work.
        // If we are at the top, then there's nowhere to go. Fallback to the About fragment.
        if (!super.navigateUp()) replaceFragment(new AboutFragment()).commit();
        // Once About is pushed, atRoot turns false, so the next tap goes back instead of adding
        // another copy.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which returns null until the layout is set.
        setContentView(R.layout.main_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
