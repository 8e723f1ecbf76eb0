/*
 * Checks that building the launcher activity leaves PayforCUtil with a PayUtil, a live
 * PayProcessor thread and the sdk_db database file. It then destroys that PayUtil, stopping the
 * thread the launcher started.
 */
package welvilin.game.com;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.pay.utils.cocos.PayforCUtil;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void launcherSetsUpAWorkingPayUtil() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertNotNull(PayforCUtil.getInstance().getPayUtil());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("PayProcessor") && t.isAlive()));
        assertTrue(activity.getDatabasePath("sdk_db").exists());
        PayforCUtil.getInstance().getPayUtil().destroy();
    }
}
