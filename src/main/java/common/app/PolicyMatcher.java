package common.app;

import android.app.Application;

/**
 * The application base class of the app (MainApplication extends it).
 */
public class PolicyMatcher extends Application {
}
