package com.welnetro.pedidos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.welnetro.pedidos.ui.DashboardFragment;
import com.welnetro.pedidos.ui.OrderCreationFragment;
import com.welnetro.pedidos.ui.RootActivity;
import com.welnetro.pedidos.ui.VisitFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        standIn = new StandIn(folder.getRoot());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Arranca WimActivity, acepta el aviso, deja correr la primera descarga y devuelve la
     * RootActivity que WimActivity abre.
     */
    static ActivityController<RootActivity> startApp() throws Exception {
        ActivityController<WimActivity> wim = Robolectric.buildActivity(WimActivity.class).setup();
        AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.runStartedServices();
        Intent next = shadowOf(wim.get()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wim.get().isFinishing());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
        StandIn.runStartedServices();
        return root;
    }

    static Fragment currentScreen(RootActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsToItsDisclaimerThenEachDrawerScreenOpens() throws Exception {
        RootActivity root = startApp().get();
        assertTrue(currentScreen(root) instanceof DashboardFragment);

        ListView drawer = (ListView) root.findViewById(R.id.left_drawer);
        Class<?>[] screens = {DashboardFragment.class, VisitFragment.class, OrderCreationFragment.class};
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(currentScreen(root).getView());
            assertEquals(screens[i], currentScreen(root).getClass());
        }
    }
}
