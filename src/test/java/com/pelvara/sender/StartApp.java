package com.pelvara.sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is its host (README: mvn -B test -Dtest=StartApp).
 * It starts the app as a phone would and prints the page shown after the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("Page shown: " + host.page() + " (last action " + host.activity.getLastAction() + ")");
        host.stop();
    }
}
