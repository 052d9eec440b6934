package common.app;

import android.app.Application;

/** Base class of the app's Application. */
public class PolicyMatcher extends Application {
}
