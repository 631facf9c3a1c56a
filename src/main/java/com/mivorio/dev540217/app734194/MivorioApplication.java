/*
 * Application subclass that installs MultiDex before anything else runs. In onCreate it keeps the
 * application context and resources in static fields, creates the startup singletons, configures
 * Flurry analytics with a session listener and initializes AdManager. getContext returns null
 * until onCreate has run.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    /**
     * Static so any class can reach it through getContext(); assigned once in onCreate.
     */
    private static Context appContext;
    private static Resources resources;
    private a bus;

    public static Context getContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs after super sets the base context and before onCreate, so classes in secondary dex
        // files can load before application code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = a.a;
        resources = getResources();

        // Save app context.
        appContext = getApplicationContext();

        // Touch the singleton holders so their instances are created at startup.
        EarlyStartupComponent earlyFirst = EarlyStartupComponent.Holder.INSTANCE;
        // Later reads of INSTANCE return the instance already created by the first read.
        EarlyStartupComponent earlySecond = EarlyStartupComponent.Holder.INSTANCE;
        EarlyStartupComponent earlyThird = EarlyStartupComponent.Holder.INSTANCE;
        EarlyStartupComponent earlyFourth = EarlyStartupComponent.Holder.INSTANCE;

        // Initialize Flurry.
        FlurryAgent.setVersionName("5.0.11");
        FlurryAgent.Builder flurryOptions = new FlurryAgent.Builder();
        // With logging disabled, the VERBOSE level set below produces no output.
        flurryOptions.withLogEnabled(false);
        flurryOptions.withLogLevel(Log.VERBOSE);
        flurryOptions.withListener(new FlurrySessionListener());
        // build() starts the agent with this context and key; the listener above receives session
        // callbacks.
        flurryOptions.build(this, "YOUR_FLURRY_API_KEY");

        // Initialize the ad manager.
        AdManager.init();

        // Late components are created only after Flurry and AdManager.init() have run.
        LateStartupComponent lateFirst = LateStartupComponent.Holder.INSTANCE;
        LateStartupComponent lateSecond = LateStartupComponent.Holder.INSTANCE;
    }
}
