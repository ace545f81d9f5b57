/*
 * Drives the app under Robolectric from its launch screen to the main screen and prints the text a
 * user would read on each. The StandIn rule supplies a local back end and cleared singletons. The
 * disclaimer is accepted, the main looper is idled and the queued services are run; only then is
 * RootActivity built from the intent that WimActivity started. Its services run too, and its decor
 * view is drawn into a bitmap and written as a PNG.
 */
package com.welnetro.pedidos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetro.pedidos.ui.RootActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * El arranque de la app (no es una prueba: README, "Start"): levanta el stand-in del back-end,
 * abre WimActivity como lo haría el lanzador, acepta el aviso, deja correr la primera descarga,
 * imprime los textos de cada pantalla y guarda una captura en target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the disclaimer dialog
        // already exists when getLatestDialog is read.
        WimActivity wim = Robolectric.buildActivity(WimActivity.class).setup().get();
        AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("Aviso", disclaimer.getWindow().getDecorView());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the work that the click posted before runStartedServices looks for
        // started services.
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.runStartedServices();

        // The activity is built from the intent WimActivity started, so RootActivity receives the
        // same intent it would get on a device.
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                shadowOf(wim).getNextStartedActivity()).setup().get();
        StandIn.runStartedServices();
        // The charts draw once their reveal animation has run
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        View screen = root.getWindow().getDecorView();
        print(root.getSupportActionBar().getTitle(), screen);

        // The bitmap takes the decor view's laid-out size, so the window must already be measured;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the test run's working directory, and
        // FileOutputStream fails if the target folder doesn't exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png.getAbsolutePath());
    }

    private static void print(CharSequence title, View view) {
        System.out.println("== " + title);
        printTexts(view);
    }

    /**
     * Walks the tree depth first and skips any view that isn't VISIBLE, along with all its
     * children. It prints only non-empty TextView texts, which includes buttons and edit fields
     * because they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
