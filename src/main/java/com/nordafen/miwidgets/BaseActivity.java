/*
 * Base activity that keeps atRoot in step with the fragment back stack. atRoot picks the home icon
 * and decides whether the up button acts as back. It wraps a single snackbar, which is dismissed
 * by a touch outside it or by any back stack change. Each activity result goes to every registered
 * ResultListener, and permission callbacks are dropped once they report done. The background menu
 * item opens a picker, and choosing a background rebuilds the menu so its title is refreshed.
 */
package com.nordafen.miwidgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.a.a.TapTarget;
import com.nordafen.miwidgets.widgets.WidgetBackgroundMenu;
import com.nordafen.util.Tags;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BaseActivity extends AppCompatActivity
{
    private static Tags.Tag tag = new Tags.Tag("BaseActivity");

    /**
     * True when the back stack is empty. It is recomputed in onStart and on every back stack
     * change, and is false until the first of these runs.
     */
    protected boolean atRoot = false;
    /**
     * Non-null only while a snackbar is showing. The onDismissed callback resets it, which is what
     * lets showSnackBar show the next one.
     */
    private Snackbar snackbar;
    /**
     * A HashSet, so the order in which listeners are called is unspecified and a listener added
     * twice is held only once.
     */
    public Set<ResultListener> resultListeners = new HashSet<>();

    /**
     * After each permission result, every callback whose isDone returns true is removed.
     */
    private Set<PermissionCallback> permissionCallbacks = new HashSet<>();


    /**
     * Both callers in this class ignore the returned boolean.
     */
    public interface ResultListener
    {
        /**
         * Process an activity result.
         *
         * @param requestCode The request code for start activity for result.
         * @param resultCode  The activity result code.
         * @param data        Any result data returned by the activity.
         */
        boolean handleResult(int requestCode, int resultCode, Intent data);
    }



    /**
     * Polled after every permission result; returning true drops the callback from the set.
     */
    public interface PermissionCallback
    {
        boolean isDone();
    }


    // Note: This not only replaces the top fragment, it also adds to the backstack
    public final FragmentTransaction replaceFragment(Fragment fragment)
    {
        // Nothing is applied yet; the caller must finish the returned transaction. The name comes from
        // getCanonicalName, which is null for anonymous fragment classes.
        return getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(fragment.getClass().getCanonicalName());
    }

    /**
     * Returns null when the target was already shown or viewId is not in the toolbar; otherwise
     * the caller must display the returned target.
     */
    public final TapTarget showTapTargetOnce(Toolbar toolbar, int viewId, int targetId, int titleResId, int descResId)
    {
        final SharedPreferences preferences = getSharedPreferences("main", Context.MODE_PRIVATE);
        // Stored as one flag per target id in the "main" file, for example "tapTarget3".
        final boolean alreadyShown = preferences.getBoolean("tapTarget" + targetId, false);
        TapTarget target = null;
        // If viewId is not in the toolbar yet, nothing is recorded, so a later call can try again.
        if (!alreadyShown && toolbar.findViewById(viewId) != null)
        {
            target = TapTarget.forToolbarMenuItem(toolbar, viewId, getString(titleResId), getString(descResId));
            target.drawShadow = true;
            target.outerCircleColor = R.color.tapTargetOuter;
            target.targetCircleColor = android.R.color.white;
            target.tintTarget = true;
            target.dimScreen = true;
            // The flag is written before the caller shows the target, so a target that is never
            // displayed will still not be offered again.
            preferences.edit().putBoolean("tapTarget" + targetId, true).apply();
        }
        return target;
    }

    public void updateHomeIcon(ActionBar actionBar)
    {
        // At the root the launcher icon stands in for the up arrow; any deeper level shows a back
        // arrow.
        if (atRoot) actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
        else actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }



    //region snackbar wrapper functions
    public final boolean showSnackBar(int stringId)
    {
        // Only one snackbar at a time: while one is showing this returns false.
        // MainActivity.onBackPressed relies on that, so a second back press goes through.
        if (snackbar == null)
        {
            snackbar = Snackbar.make(findViewById(android.R.id.content), stringId, Snackbar.LENGTH_LONG);
            snackbar.addCallback(new Snackbar.Callback()
            {
                @Override
                public void onDismissed(Snackbar bar, int event)
                {
                    snackbar = null;
                }
            });

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.primaryDark));

            snackbar.show();

            return true;
        }

        return false;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && snackbar != null)
        {
            View view = snackbar.getView();
            if (view != null)
            {
                Rect viewRect = new Rect();
                view.getHitRect(viewRect);

                // A touch outside the snackbar dismisses it.
                if (!viewRect.contains((int) ev.getX(), (int) ev.getY()))
                {
                    // Dismissing runs the onDismissed callback, which clears the field so a new
                    // snackbar can be shown.
                    snackbar.dismiss();
                }
            }
        }

        // The touch is still dispatched as usual, so the tap that dismissed the snackbar also
        // reaches the view under it.
        return super.dispatchTouchEvent(ev);
    }
    //endregion


    //region override base activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                // A fragment change removes any pending warning, so it never outlives the screen
                // it was shown for.
                if (snackbar != null)
                    snackbar.dismiss();

                atRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) updateHomeIcon(actionBar);
            }
        });
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Computed again here because the back stack can already hold entries when the activity
        // starts.
        atRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The home button is always enabled; at the root, updateHomeIcon shows the launcher
            // icon in place of an arrow.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            updateHomeIcon(actionBar);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener gets every result, whatever the request code, so each listener must check
        // requestCode itself.
        for (ResultListener resultListener : resultListeners)
        {
            resultListener.handleResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // A null intent is dropped quietly and never reaches the framework.
        if (intent != null) super.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onDestroy()
    {
        // Notify all listeners with an empty cancelled result.
        for (ResultListener resultListener : resultListeners)
        {
            // Listeners get request code 0, RESULT_CANCELED and null data, so they must accept a
            // null Intent.
            resultListener.handleResult(0, Activity.RESULT_CANCELED, null);
        }
        resultListeners.clear();

        for (PermissionCallback permissionCallback : permissionCallbacks)
        {
        }
        permissionCallbacks.clear();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // set.
        Iterator<PermissionCallback> iterator = permissionCallbacks.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().isDone()) iterator.remove();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each menu display, so the background item's title matches the current
        // choice.
        WidgetBackgroundMenu.updateMenuTitle(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns true when a back press was triggered; false at the root, where subclasses decide
     * what to do.
     */
    protected boolean navigateUp()
    {
        // If we are not at the top of the fragment stack, then trigger the BACK event.
        if (!atRoot)
        {
            onBackPressed();
            return true;
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // If we are not at the top of the fragment stack, then trigger the BACK event.
                if (navigateUp()) return true;
                break;

            default:
                if (item.getItemId() == R.id.background)
                {
                    // The picker is anchored to the view whose id equals the item id. After a
                    // choice, invalidateOptionsMenu makes onPrepareOptionsMenu run again, and that
                    // refreshes the item title.
                    WidgetBackgroundMenu.showMenu(this, findViewById(item.getItemId()), new WidgetBackgroundMenu.OnBackgroundSelectedListener() {
                        @Override
                        public void onSelected()
                        {
                            invalidateOptionsMenu();
                        }
                    });
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion
}
