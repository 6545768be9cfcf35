/*
 * Checks where InitActivity sends the user on start. It opens the main screen by default, or the
 * login screen with backMode 0 when order constant 2 is "1" before the activity is built.
 * nextStarted takes the activity and returns the intent it started.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensMainScreen() throws Exception {
        Intent next = ExchangeServer.nextStarted(Robolectric.buildActivity(InitActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startOpensLoginWhenLoginIsRequired() throws Exception {
        ExchangeServer.setOrderConst(2, "1");
        Intent next = ExchangeServer.nextStarted(Robolectric.buildActivity(InitActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("backMode", -1));
    }
}
