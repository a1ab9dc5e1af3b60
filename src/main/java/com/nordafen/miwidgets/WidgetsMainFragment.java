/*
 * Shows a list of widget previews supplied by a subclass and passes the fragment's lifecycle on to
 * each preview manager. onCreate asks createWidgets to fill two maps keyed by widget type, then
 * calls create() on each PreviewLifecycle; start, resume, pause, stop and destroy are forwarded
 * the same way. Every onResume rebuilds the list from scratch: it asks each provider for preview
 * factories, inflates one row per factory, registers the row's preview with that factory's
 * lifecycle, and shows a no-widgets message when no row was added. Tapping a row opens that
 * factory's settings fragment. The first resume also schedules a one-time tap-target tour.
 */
package com.nordafen.miwidgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.TapTarget;
import com.a.a.TapTargetSequence;
import com.nordafen.miwidgets.widgets.PreviewLifecycle;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetPreviewFactory;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;
import com.nordafen.util.MiscUtils;
import com.nordafen.util.Tags;
import com.nordafen.view.LinkifyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base fragment that lists the previews of the available widgets.
 */
public abstract class WidgetsMainFragment extends BaseFragment {
	/**
	 * Both maps are built in onCreate(Bundle) and set to null in onDestroy(); every lifecycle method here
	 * iterates them, so none may run outside that window.
	 */
	private static final Tags.Tag LOG = new Tags.Tag("MiMainFragment");
	
	private Map<Widget.WidgetType, WidgetPreviewFactory.WidgetsLoadedListener> previewProviders;
	private Map<Widget.WidgetType, PreviewLifecycle> widgets;
	/**
	 * Cleared on the first onResume() so the tap-target tour is scheduled at most once per fragment
	 * instance.
	 */
	private boolean firstResume = true;
	
	/**
	 * Sets the inherited title resource before any lifecycle call runs; a subclass constructor
	 * runs after this one, so it can still overwrite it.
	 */
	public WidgetsMainFragment() {
		super();
		titleResId = R.string.actionBarTitleMain;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.main_fragment_widgets, container, false);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		widgets = new HashMap<Widget.WidgetType, PreviewLifecycle>();
		previewProviders = new HashMap<Widget.WidgetType, WidgetPreviewFactory.WidgetsLoadedListener>();
		// createWidgets runs after super.onCreate() and before any create() call, so every
		// lifecycle it puts in the map receives create() exactly once here.
		createWidgets(widgets, previewProviders);
		
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().create(getActivity());
		}
		
		// Without this, onCreateOptionsMenu is never called and the widget_main menu does not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.widget_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Put one PreviewLifecycle and one WidgetsLoadedListener per widget type. Adding no listener
	 * leaves the list empty, and onResume() then shows the no-widgets message.
	 */
	public abstract void createWidgets(Map<Widget.WidgetType, PreviewLifecycle> widgets, Map<Widget.WidgetType, WidgetPreviewFactory.WidgetsLoadedListener> previewProviders);

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Declared final while only delegating, so subclasses cannot handle menu items here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().start();
		}
	}
	
	@Override
	public final void onStop() {
		// Previews stop before super.onStop(), the reverse of onStart() where super runs first.
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().stop();
		}
		super.onStop();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().resume();
		}
		if (getView() != null) {
			final ViewGroup widgetsViewGroup = (ViewGroup) getView().findViewById(R.id.widgets);
			if (widgetsViewGroup != null) {
				// Rows from an earlier resume are dropped and removeAll() is called on every
				// lifecycle before new previews are registered, so each resume starts from an
				// empty list rather than adding to the last one.
				widgetsViewGroup.removeAllViews();
				final Context context = getContext();
				
				for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
					pair.getValue().removeAll();
				}

				final LayoutInflater layoutInflater = LayoutInflater.from(context);
				for (final Map.Entry<Widget.WidgetType, WidgetPreviewFactory.WidgetsLoadedListener> pair : previewProviders.entrySet()) {
					final WidgetPreviewFactory.WidgetsLoadedListener provider = pair.getValue();
					// Each provider fills a fresh collection. A provider that adds nothing
					// contributes no rows.
					Collection<WidgetPreviewFactory> previewFactories = new ArrayList<WidgetPreviewFactory>();
					provider.onLoaded(context, previewFactories);
					for (final WidgetPreviewFactory factory : previewFactories) {
						// create layout
						final ViewGroup previewItem = (ViewGroup) layoutInflater.inflate(R.layout.widget_preview_item, widgetsViewGroup, false);
						previewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The activity is looked up when the row is tapped, not when the
								// row is built.
								BaseActivity activity = (BaseActivity) getActivity();
								WidgetSettingsFragment fragment;
								// A factory that returns null makes its row do nothing when
								// tapped.
								if ((fragment = factory.createSettingsFragment(activity)) != null) {
									// add arguments to the fragment
									WidgetSettingsFragment.withArguments(fragment, factory.widgetType, factory.widgetId);
									
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										// The shared element name joins "preview" with the widget
										// id, so widget id 7 gives "preview7".
										fragment.setSharedElementEnterTransition(WidgetsMainFragment.this.inflateTransition(R.transition.preview, true));
										activity.replaceFragment(fragment).addSharedElement(previewItem, "preview" + factory.widgetId).commit();
									} else {
										activity.replaceFragment(fragment).commit();
									}
								}
							}
						});
						
						// fill in preview
						factory.lifecycle.addListener(factory.createPreview(context, previewItem));

						// place it on the view.
						widgetsViewGroup.addView(previewItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
				// The count is zero when no provider returned a factory; the message is set as
				// linked HTML, and the empty list is hidden in its place.
				if (widgetsViewGroup.getChildCount() == 0) {
					LinkifyHelper.setLinkedHtml(getContext(), (TextView) getView().findViewById(R.id.noWidgets), getResources().getString(R.string.noWidgets));
					getView().findViewById(R.id.widgets).setVisibility(View.GONE);
					getView().findViewById(R.id.noWidgetsContainer).setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.widgets).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.noWidgetsContainer).setVisibility(View.GONE);
				}
			}
		}
		
		// show the tap targets on the first resume only.
		if (firstResume) {
			firstResume = false;
			// The tour is posted to run 200 ms after this resume returns, by which time the
			// fragment may already be detached; the check inside covers that case.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					BaseActivity activity = (BaseActivity) getActivity();
					// The runnable can fire after the activity or this list's view is gone; either
					// skips the whole tour.
					if (activity != null && getView() != null) {
						Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
						if (toolbar != null) {
							List<TapTarget> targets = new ArrayList<TapTarget>();
							// toolbar
							TapTarget target = activity.showTapTargetOnce(toolbar, R.id.background, 100, R.string.tapTargetBackgroundTitle, R.string.tapTargetBackgroundBody);
							if (target != null) {
								targets.add(target);
							}
							View view = getView().findViewById(R.id.widgets);
							// The list is visible only when at least one row was added, so the
							// widgets target never points at an empty list.
							if (view.getVisibility() == View.VISIBLE) {
								SharedPreferences preferences = activity.getSharedPreferences("main", Context.MODE_PRIVATE);
								TapTarget widgetsTarget;
								// shown only once, centered on the widgets list.
								if (!preferences.getBoolean("tapTarget1", false)) {
									int[] location = new int[2];
									view.getLocationOnScreen(location);
									// Example: list at screen position (0, 300), 1080 wide and
									// 1200 high, gives centerX 540 and centerY 900; if dpToPx(20)
									// returns 60, bounds are (480, 840, 600, 960).
									int centerX = location[0] + view.getWidth() / 2;
									int top = location[1];
									int centerY = view.getHeight() / 2 + top;
									int radius = Math.round(MiscUtils.dpToPx(20.0F));
									Rect bounds = new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
									String title = activity.getString(R.string.tapTargetWidgetsTitle);
									String body = activity.getString(R.string.tapTargetWidgetsBody);
									widgetsTarget = new TapTarget(bounds, title, body);
									widgetsTarget.drawShadow = true;
									widgetsTarget.outerCircleColor = R.color.tapTargetOuter;
									widgetsTarget.targetCircleColor = android.R.color.white;
									widgetsTarget.tintTarget = true;
									widgetsTarget.dimScreen = true;
									preferences.edit().putBoolean("tapTarget1", true).apply();
								} else {
									widgetsTarget = null;
								}
								if (widgetsTarget != null) {
									targets.add(widgetsTarget);
								}
							}
							// A sequence is started only when at least one target survived.
							if (!targets.isEmpty()) {
								TapTargetSequence sequence = new TapTargetSequence(activity).targets(targets);
								sequence.continueOnCancel = true;
								sequence.start();
							}
						}
					}
				}
			}, 200);
		}
	}
	
	@Override
	public final void onPause() {
		// Previews pause before super.onPause(), mirroring onResume() where super runs first.
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().pause();
		}
		super.onPause();
	}
	
	@Override
	public final void onDestroy() {
		// Teardown runs in the reverse order of onCreate: providers are dropped, each lifecycle is
		// destroyed, then the maps are cleared, all before super.onDestroy().
		previewProviders.clear();
		previewProviders = null;
		for (Map.Entry<Widget.WidgetType, PreviewLifecycle> pair : widgets.entrySet()) {
			pair.getValue().destroy();
		}
		widgets.clear();
		widgets = null;
		super.onDestroy();
	}
	
}
