/*
 * Each method returns an iterator over one fixed instance: AndroidExceptionPreHandler typed as
 * g0_2, or AndroidDispatcherFactory typed as u_2. Any Throwable while building it is rethrown as
 * ServiceConfigurationError, the error type ServiceLoader raises when a provider fails.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import coroutines.core.g0_2;
import coroutines.sysprops.u_2;

/* Fixed provider lists used in place of a ServiceLoader lookup */
public final class ServiceLoaders {
    public static Iterator loadExceptionHandlers() {
        try {
            return Arrays.asList(new g0_2[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new u_2[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
