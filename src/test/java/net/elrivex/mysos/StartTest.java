package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: launcher to the top menu. */
public class StartTest extends AppTestBase {

    @Test
    public void laterStartRegistersTheDeviceAndReachesTopMenu() {
        launchToTopMenu();
        assertEquals(1, backend.received().stream().filter(r -> r.name.equals("app_init_first")).count());
    }
}
