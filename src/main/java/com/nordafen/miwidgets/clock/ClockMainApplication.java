/*
 * Tracks one ActivityHolder per live activity through lifecycle callbacks registered in onCreate.
 * For a BaseActivity it adds the holder's result listener when the activity is created and removes
 * it when the activity is destroyed. A holder builds its billingHelper lazily on top of a
 * billingProcessor that is stored on the application and shared by every holder. The result
 * listener looks up a purchase flow by request code and chooses a call on it from the returned
 * data. onCreate also calls ClockWidgetProvider.register().
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.util.FormatUtils;
import com.nordafen.util.MiscUtils;
import com.nordafen.util.Tags;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.a.a.a.ad;
import org.a.a.a.af;
import org.a.a.a.v;
import org.json.JSONException;

public class ClockMainApplication extends Application {
    static final Tags.Tag LOG = new Tags.Tag("Billing");

    /**
     * The public constructor passes false; a subclass can pass true through the protected
     * constructor. The value is read only when the shared processor is first created.
     */
    final boolean debug;
	private ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
            // The same cached listener added in onActivityCreated is removed here. The
            // billingHelper is released only if getBillingHelper ever created it.
            ActivityHolder holder = activityHolders.remove(activity);
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).resultListeners.remove(holder.getPurchaseListener());
			}
            if (holder.billingHelper != null) {
                holder.billingHelper.a();
                holder.billingHelper = null;
            }
        }

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Holders are keyed by the activity instance, so the map keeps each activity
            // referenced until its destroy callback removes it.
            ActivityHolder holder = new ActivityHolder(activity);

            // keep a reference of the holder.
            activityHolders.put(activity, holder);
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).resultListeners.add(holder.getPurchaseListener());
			}
		}
	};

    /**
     * Created by the first getBillingHelper call from any activity and not reset anywhere in this
     * class.
     */
    org.a.a.a.e billingProcessor;
	Map<Activity, ActivityHolder> activityHolders = new HashMap<>();

	public ClockMainApplication() {
		this(false);
	}

	protected ClockMainApplication(boolean debug) {
		super();
        this.debug = debug;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registering in onCreate means the callbacks see every activity the application creates.
		registerActivityLifecycleCallbacks(activityCallbacks);
		com.nordafen.miwidgets.clock.impl.ClockWidgetProvider.register();
	}

    /**
     * Class that stores an activity data just for convenience.
     */
    static final class ActivityHolder {
        public final Activity activity;
        org.a.a.a.a billingHelper;
		private BaseActivity.ResultListener purchaseListener;

        public ActivityHolder(Activity activity) {
            this.activity = activity;
        }

        public final org.a.a.a.a getBillingHelper() {
            // The first call builds and caches the helper; later calls return it until the destroy
            // callback sets it back to null.
            if (billingHelper == null) {
                final Activity activity = this.activity;
                ClockMainApplication application = (ClockMainApplication) activity.getApplication();

                if (application.billingProcessor == null) {
                    application.billingProcessor = new org.a.a.a.e(application, new org.a.a.a.e.c() {
						@Override
						public String a() {
							return MiscUtils.xorBase64("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfLyH+VnWYY0gvW66pyHNu7qVYw2Kt57SMtKveo4XtcUE6g67oVsEkf+uivA8Ng/Wh3oNnAf2v4KYqbcYw8Sa3OxGpSLSazudePmjDIwxk3/R516OqkX23ov1cZZOAcKHZoEPmhyJ+/6Nv3UmWNX/msrbTonJ0TJuKv2tq/D3VfOy8tmybh+BAgjHImDUio3VkOA5ovNr5QM7vDaqAsiWp3lWaeIWuXI5EPAPEQvWkn0osfHuFcQ8RIE+OXah/oMIuUqbkYWq+PGJFsZ7XQOYUIMDVQbY6Q2CPuGoswmyUp/e4pFww3EJd7Sd154gH0fQKhcWWag+IwXkT9b84mByX0AEiEfyNT");
						}
					});
                    // debug only affects the branch that creates the processor; changing it
                    // afterwards has no effect.
                    if (application.debug) {
                        org.a.a.a.e.a(new v() {
							@Override
							public void a(String s, String s2) {
								FormatUtils.join(" - ", s, s2);
							}

							@Override
							public void a(String s, String s2, Throwable t) {
								FormatUtils.join(" - ", s, s2);
							}

							@Override
							public void b(String s, String s2) {
								FormatUtils.join(" - ", s, s2);
							}
						});
                    }
                }

                billingHelper = new org.a.a.a.a(activity, application.billingProcessor);
                // c() runs once per helper, right after it is built, and not on later calls that
                // return the cached helper.
                billingHelper.c();
            }
            return billingHelper;
        }

		public BaseActivity.ResultListener getPurchaseListener() {
			// The listener is cached so the same instance is both added and removed; a new object
			// on each call would leave the added one registered.
			if (purchaseListener == null) {
				purchaseListener = new BaseActivity.ResultListener() {
					@Override
					public boolean handleResult(int requestCode, int resultCode, Intent data) {
						// Calling getBillingHelper here builds a helper if this activity had none
						// yet.
						af helper = getBillingHelper().a.get(requestCode);
						if (helper == null) {
							new StringBuilder("Purchase flow doesn't exist for requestCode=").append(requestCode)
									.append(". Have you forgotten to create it?");
						} else {
							try {
								if (data == null) {
									helper.a(10003);
								} else {
									// A missing RESPONSE_CODE defaults to 0. RESULT_OK with 0
									// parses a purchase from the data and signature extras;
									// RESULT_CANCELED with 0 calls helper.a(0).
									int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
									if (resultCode == Activity.RESULT_OK && responseCode == 0) {
										ad purchase = ad.a(data.getStringExtra("INAPP_PURCHASE_DATA"),
												data.getStringExtra("INAPP_DATA_SIGNATURE"));
										helper.a.a(Collections.singletonList(purchase), helper.new a());
									} else {
										helper.a(responseCode);
									}
								}
							} catch (RuntimeException exception) {
								helper.a(exception);
							} catch (JSONException exception) {
								helper.a(exception);
							}
						}
						// Returns false in every branch.
						return false;
					}
				};
			}
			return purchaseListener;
		}
	}
}
