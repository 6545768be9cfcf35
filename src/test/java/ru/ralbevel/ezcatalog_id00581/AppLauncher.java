/*
 * Boots the app under Robolectric the way the launcher does. It prints the splash screen, then the
 * screen the splash starts, each as its class name, title and every visible non-empty text.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher would, with Robolectric as the host: InitActivity, then the
 * screen it opens, which is printed (activity, title, visible texts). Run by the README's start
 * command, not by the test suite; the exchange server named by catalog constant 100 should be up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // setup() runs create, start and resume, so the splash begins its work here.
        Activity splash = Robolectric.buildActivity(InitActivity.class).setup().get();
        print(splash);
        // Waits up to fifteen seconds for the splash to start another activity, and consumes that
        // intent.
        Intent next = ExchangeServer.nextStarted(splash);
        // Builds whatever class the intent names, passing the intent so its extras reach the new
        // screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // About a second of looper turns (50 × 20 ms) lets network replies land and fill the
        // screen before it is printed.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        print(screen);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible view ends the walk there, so texts inside a hidden group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
