/*
 * Checks that DummyActivity is already finishing once it has been created.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {
    @Test
    public void closesAtOnce() {
        // Only create runs here, with no start or resume.
        assertTrue(Robolectric.buildActivity(DummyActivity.class).create().get().isFinishing());
    }
}
