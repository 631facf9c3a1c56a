/*
 * Stand-in for the AirBop push-messaging application base. No push service is rebuilt: it is a
 * plain Application that MivorioApplication extends.
 */
package com.mivorio.dev540217.app734194;

import android.app.Application;

public class AirBopApplication extends Application {
}
