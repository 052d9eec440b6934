/*
 * Listens to Android activity callbacks and turns them into app-level LAUNCHED, FOREGROUNDED,
 * BACKGROUNDED and STOPPED chunks sent through LifecycleEvent.dispatcher. Two counters track how
 * many activities are created and started, and two flags record whether a launch has been seen and
 * whether the app is in the foreground. Creation and resumption raise the foreground events, while
 * the last stop and the last destroy raise the background and stopped events.
 */
package co.ab180.airbridge.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeLifecycleIntegration;
import co.ab180.airbridge.internal.extension.IntentExtensions;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int createdCount;
    private final AtomicBoolean foregrounded = new AtomicBoolean(false);
    private final AtomicBoolean launched = new AtomicBoolean(false);
    private int startedCount;

    // Prefers the data string supplied by the lifecycle integration over the activity's intent.
    private final void dispatchActivityEvent(LifecycleEvent.Type eventType, Activity activity) {
        AirbridgeLifecycleIntegration lifecycleIntegration = Airbridge.INSTANCE.getLifecycleIntegration$airbridge_release();
        String dataString = null;
        if (lifecycleIntegration != null) {
            dataString = lifecycleIntegration.getDataString(activity);
        }
        // A null or empty string from the integration falls back to the activity's own intent,
        // including its referrer.
        if (!(dataString == null || dataString.length() == 0)) {
            // Mask 56 leaves the referrer null, disposed false and the time as now, with a fixed
            // VIEW action.
            LifecycleEvent.dispatcher.dispatch(new Chunk(eventType, "android.intent.action.VIEW", dataString, null, false, 0, 56, null));
        } else {
            dispatchIntentEvent(eventType, activity.getIntent(), true);
        }
    }

    private final void dispatchIntentEvent(LifecycleEvent.Type eventType, Intent intent, boolean includeReferrer) {
        String referrer = null;
        String action = intent != null ? intent.getAction() : null;
        String dataString = intent != null ? intent.getDataString() : null;
        if (includeReferrer) {
            if (intent != null) {
                Uri referrerUri = IntentExtensions.getReferrerUri(intent);
                if (referrerUri != null) {
                    referrer = referrerUri.getAuthority();
                }
            }
        }
        // The disposed flag is read before markDisposed runs, so the chunk carries the intent's
        // state from before this dispatch. Mask 32 makes the timestamp the current time, not the 0
        // passed.
        LifecycleEvent.dispatcher.dispatch(new Chunk(eventType, action, dataString, referrer, intent != null ? IntentExtensions.isDisposed(intent) : false, 0, 32, null));
        if (intent != null) {
            IntentExtensions.markDisposed(intent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // With two started activities, stopping one leaves 1 and emits nothing, and stopping the
        // second reaches 0. The foregrounded check keeps BACKGROUNDED from repeating.
        int count = this.startedCount - 1;
        this.startedCount = count;
        if (count <= 0 && this.foregrounded.get()) {
            if (!activity.isChangingConfigurations()) {
                this.foregrounded.set(false);
                dispatchIntentEvent(LifecycleEvent.Type.BACKGROUNDED, activity.getIntent(), false);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int count = this.createdCount + 1;
        this.createdCount = count;
        LifecycleEvent.Type eventType;
        // After launch, a new activity created while the app is backgrounded counts as returning
        // to the foreground.
        if (this.launched.get() && !this.foregrounded.get() && !activity.isChangingConfigurations()) {
            this.foregrounded.set(true);
            eventType = LifecycleEvent.Type.FOREGROUNDED;
        } else {
            // LAUNCHED needs the first created activity and both flags previously false. The
            // getAndSet calls set both flags before isChangingConfigurations is checked.
            if (count != 1 || this.launched.getAndSet(true) || this.foregrounded.getAndSet(true) || activity.isChangingConfigurations()) {
                return;
            }
            eventType = LifecycleEvent.Type.LAUNCHED;
        }
        dispatchActivityEvent(eventType, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Covers returning without a new activity being created. Because getAndSet is used, only
        // the first resume after a background emits, and the flag is set even during a
        // configuration change.
        if (this.launched.get() && !this.foregrounded.getAndSet(true)) {
            if (!activity.isChangingConfigurations()) {
                dispatchIntentEvent(LifecycleEvent.Type.FOREGROUNDED, activity.getIntent(), true);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int count = this.createdCount - 1;
        this.createdCount = count;
        // Unlike the stop handler, this does not consult the foregrounded flag and sends no
        // referrer.
        if (count <= 0) {
            if (!activity.isChangingConfigurations()) {
                dispatchIntentEvent(LifecycleEvent.Type.STOPPED, activity.getIntent(), false);
            }
        }
    }
}
