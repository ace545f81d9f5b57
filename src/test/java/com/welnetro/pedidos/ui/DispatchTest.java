/*
 * Tests the delivery screens against StandIn: opening a delivery from the route, the product,
 * pick-up and status tabs, the hardware-scanner broadcast and the camera barcode scanner. Before
 * the app starts, each test rewrites StandIn's data file from the seed. It then drives the UI with
 * clicks, dialogs found by fragment tag, synthetic touch events and fake camera results, idling
 * the main looper after each step. Results are checked in the app's SQLite tables and, once the
 * queued services have run, in the data StandIn received. MediaProvider answers the media-store
 * call made around captures.
 */
package com.welnetro.pedidos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.SimpleScannerActivity;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.StartTest;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Photo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entregas (trabajos 13 a 15): desde la ruta, por el lector de codigos del equipo y con la camara,
 * contra el stand-in del back-end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispatchTest {

    @Rule
    public StandIn standIn = new StandIn();
    private RootActivity root;

    /**
     * Arranca la app; con controlEntregas solo queda el control de entregas (el clic en la ruta
     * abre la entrega) con esas solapas e items. El pedido 1 se entrega en el punto 101.
     */
    private void start(String controlEntregas) throws Exception {
        // seed.json is the base; the changed copy goes to data.json, so every test starts from the
        // same seed.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, "seed.json").toPath()), "UTF-8"));
        data.getJSONArray("orders").getJSONObject(0).put("cr", 101);
        // With a null argument the seed's config is kept unchanged.
        if (controlEntregas != null) {
            JSONObject config = data.getJSONObject("ui_config");
            config.getJSONObject("toma_pedidos").put("habilitado", false);
            config.put("control_entregas", new JSONObject(controlEntregas));
        }
        // Written before the app starts, so its first download already sees these changes.
        Files.write(new File(standIn.dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
        root = StartTest.startApp().get();
    }

    private JSONObject server() throws Exception {
        // After uploads, data.json holds what the app sent, so this reads back the server's side.
        return new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, "data.json").toPath()), "UTF-8"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment openDeliveryFromTheRoute() {
        View route = StartTest.currentScreen(root).getView();
        ((StickyListHeadersListView) route.findViewById(R.id.client_list)).getWrappedList()
                .performItemClick(null, 0, 0);
        idle();
        return StartTest.currentScreen(root);
    }

    private static Fragment page(Fragment dispatch, int position) {
        ((ViewPager) dispatch.getView().findViewById(R.id.dispatchStagesPager)).setCurrentItem(position);
        idle();
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>. Setting
        // the page and idling first makes sure that page's fragment has been added.
        return dispatch.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.dispatchStagesPager + ":" + position);
    }

    private static AlertDialog dialog(Fragment parent, String tag) {
        // Idling first lets a DialogFragment shown just before commit, so the lookup by tag finds
        // it.
        idle();
        return (AlertDialog) ((DialogFragment) parent.getChildFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    private static void choose(Fragment parent, String tag, int position) {
        // Clicks an item of the list dialog by position, then idles so the choice is applied.
        dialog(parent, tag).getListView().performItemClick(null, position, position);
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void setText(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and meta state are 0; x and y are in the receiving view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** Un trazo hacia arriba sobre la firma, entregado a la pagina (que hace scroll), y su confirmacion. */
    private static void sign(View page) {
        View signature = ((ViewGroup) page.findViewById(R.id.signature_frame)).getChildAt(0);
        int[] at = new int[2], pageAt = new int[2];
        signature.getLocationInWindow(at);
        page.getLocationInWindow(pageAt);
        // The stroke starts 40 px right of and 180 px below the signature view's top-left corner.
        // The position is given in page coordinates because the events go to the page, which
        // routes them to the child under the finger.
        float x = at[0] - pageAt[0] + 40, y = at[1] - pageAt[1] + 180;
        touch(page, MotionEvent.ACTION_DOWN, 0, x, y);
        // An upward drag of 150 px in all, which would scroll the page if the signature did not
        // keep the gesture.
        touch(page, MotionEvent.ACTION_MOVE, 10, x + 10, y - 60);
        touch(page, MotionEvent.ACTION_MOVE, 20, x + 80, y - 150);
        touch(page, MotionEvent.ACTION_UP, 30, x + 80, y - 150);
        // A scroll of 0 shows that the signature consumed the vertical movement.
        assertEquals(0, page.getScrollY());
        page.findViewById(R.id.confirm_signature).performClick();
    }

    /**
     * Doble toque en la foto; la camara del equipo escribe (o no) una foto de 2000x1500 y vuelve,
     * con el resultado dado.
     */
    private void takePhoto(View page, int result, boolean written) throws Exception {
        // Sets up what a capture needs: mounted external storage, MediaProvider registered under
        // the MediaStore authority, and an activity that resolves ACTION_IMAGE_CAPTURE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(root.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        View photo = page.findViewById(R.id.dispatch_photo);
        // Two taps 100 ms apart make a double tap, well inside Android's default double-tap
        // timeout of 300 ms.
        touch(photo, MotionEvent.ACTION_DOWN, 0, 5, 5);
        touch(photo, MotionEvent.ACTION_UP, 10, 5, 5);
        touch(photo, MotionEvent.ACTION_DOWN, 100, 5, 5);
        touch(photo, MotionEvent.ACTION_UP, 110, 5, 5);
        // The intent the double tap started; its EXTRA_OUTPUT names the file the camera is to
        // write.
        Intent capture = shadowOf(root).getNextStartedActivity();
        Bitmap taken = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.BLUE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // When written is false nothing is written to that file, which covers a camera that
        // returns without a photo.
        if (written) {
            try (FileOutputStream out = new FileOutputStream(output.getPath())) {
                taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The data intent is null, so the image can only come from the EXTRA_OUTPUT file.
        shadowOf(root).receiveResult(capture, result, null);
        idle();
    }

    /**
     * Corre SimpleScannerActivity pedida por la app: la camara (la de Robolectric) le entrega un
     * cuadro YUV con el codigo, como lo ve el sensor con el equipo vertical; su resultado vuelve.
     */
    private void scan(String code) throws Exception {
        // The app started the scanner for a result; the request is taken from the shadow and
        // checked to target SimpleScannerActivity.
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class,
                request.intent).setup().get();
        View view = ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // Read by reflection to learn when the scanner view has opened its camera, and to pass
        // that camera to the preview callback.
        Field field = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = null;
        // Polls up to 500 times at 10 ms, about 5 seconds in all, idling so the main-thread steps
        // of opening can run.
        for (int i = 0; i < 500 && camera == null; i++) {  // la camara se abre en otro hilo
            Thread.sleep(10);
            idle();
            camera = (Camera) field.get(view);
        }
        // The frame dimensions follow the preview size the camera reports.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix code128 = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 300, 100);
        // A YUV 4:2:0 buffer: w × h luminance bytes, then w × h / 2 chroma bytes. Only the
        // luminance is set, all white (255); the chroma stays 0.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 255);
        // Centres the code in the upright image, which is h wide and w tall. With a 640 × 480
        // preview, left = (480 - 300) / 2 = 90 and top = (640 - 100) / 2 = 270.
        int left = (h - code128.getWidth()) / 2, top = (w - code128.getHeight()) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Sensor pixel (x, y) maps to upright column h - 1 - y and row x. Subtracting left
                // and top gives the matrix module, and each set module is painted black (0).
                int col = h - 1 - y - left, row = x - top;  // girado 90 grados, como el sensor
                if (col >= 0 && row >= 0 && col < code128.getWidth() && row < code128.getHeight()
                        && code128.get(col, row)) {
                    frame[y * w + x] = 0;
                }
            }
        }
        ((Camera.PreviewCallback) view).onPreviewFrame(frame, camera);
        idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to the activity that asked for it, as the framework
        // would on return.
        shadowOf(root).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        idle();
    }

    @Test
    public void aDeliveryFromTheRouteIsSavedAndUploadedWithItsPhotos() throws Exception {
        // All three tabs and all four items are enabled, so the pager holds products at 0, pick-up
        // at 1 and status at 2.
        start("{\"habilitado\":true,\"solapas\":[\"despacho_productos\",\"pick_up\",\"estado_despacho\"],"
                + "\"items\":[\"signature\",\"photo\",\"comment\",\"barcode_scan\"]}");
        // Clearing product 5's image makes row 1 a row without an image for the recycling check.
        DatabaseHandler.getInstance(root).getWritableDatabase().execSQL("UPDATE product SET img = NULL WHERE id = 5");
        Fragment dispatch = openDeliveryFromTheRoute();
        assertEquals("Entrega a Almacén Don José", root.getSupportActionBar().getTitle());

        // Productos: el pedido 1 (6 de producto 1 y 10 de producto 5); se entregan 4 del primero
        View products = page(dispatch, 0).getView();
        ListView items = (ListView) products.findViewById(R.id.shopping_list);
        // Delivered over ordered: at first, all 6 of product 1 are set to be delivered.
        assertEquals("6 / 6", text(items.getChildAt(0), R.id.item_quantity));
        recycledRowShowsTheBasket(items, 0, 1);  // el producto 5 no tiene imagen
        products.findViewById(R.id.unselect_all_products).performClick();
        assertEquals("Ningún producto seleccionado", text(products, R.id.product_count));
        products.findViewById(R.id.select_all_products).performClick();
        assertEquals("2 producto(s)", text(products, R.id.product_count));
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        // The quantity selector is a dialog fragment of the activity, not of the page, so it is
        // found in the activity's fragment manager.
        DialogFragment selector = (DialogFragment) root.getSupportFragmentManager()
                .findFragmentByTag("fragment_product_selector");
        NumberPicker quantity = (NumberPicker) selector.getDialog().findViewById(R.id.input_qty);
        // The picker is capped at the ordered quantity; choosing 4 makes a partial delivery.
        assertEquals(6, quantity.getMaxValue());
        quantity.setValue(4);
        selector.getDialog().findViewById(R.id.add_product).performClick();
        idle();
        assertEquals("4 / 6", text(items.getChildAt(0), R.id.item_quantity));

        // Retiro: estado entregado y sus tres campos
        Fragment pickUp = page(dispatch, 1);
        pickUp.getView().findViewById(R.id.dispatch_status).performClick();
        choose(pickUp, "DispatchStatusSelectorFragment", 0);
        // Choosing the first status reveals the three detail fields.
        assertEquals(View.VISIBLE, pickUp.getView().findViewById(R.id.detail_container).getVisibility());
        setText(pickUp.getView(), R.id.campo1, "3");
        setText(pickUp.getView(), R.id.campo2, "2");
        setText(pickUp.getView(), R.id.campo3, "1");

        // Estado de la entrega: forma de pago, firma, foto, comentario
        Fragment state = page(dispatch, 2);
        View page = state.getView();
        page.findViewById(R.id.dispatch_payment_method).performClick();
        choose(state, "DispatchPaymentMethodSelectorFragment", 0);
        assertEquals("Cheque", text(page, R.id.dispatch_payment_method));
        setText(page, R.id.dispatch_signature_name, "José Pérez");
        setText(page, R.id.dispatch_comment, "En el mostrador");
        sign(page);
        // Both a signature and a photo are taken, so two images must be uploaded for this point.
        takePhoto(page, Activity.RESULT_OK, true);

        page.findViewById(R.id.confirm_dispatch).performClick();
        idle();
        assertEquals("Entrega confirmada", ShadowToast.getTextOfLatestToast());
        assertTrue(StartTest.currentScreen(root) instanceof VisitFragment);
        // Las cantidades parciales quedan en cada item del pedido; el punto queda hecho
        DatabaseHandler db = DatabaseHandler.getInstance(root);
        // parcial_quantity is read straight from order_item for the orders of visit point 101.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT id_product, parcial_quantity FROM order_item WHERE id_order IN"
                        + " (SELECT id FROM `order` WHERE id_visit_point = 101) ORDER BY id_product", null);
        StringBuilder parcial = new StringBuilder();
        while (cursor.moveToNext()) {
            parcial.append(cursor.getLong(0)).append(':').append(cursor.getInt(1)).append(' ');
        }
        cursor.close();
        // Product 1 keeps the 4 chosen; product 5, left as it was, is saved at its full 10.
        assertEquals("1:4 5:10 ", parcial.toString());
        assertTrue(db.getCurrentVisit().getPoints().get(0).isDone());
        // Runs the queued upload services, so StandIn's data file holds what was sent.
        StandIn.runStartedServices();

        JSONObject data = server();
        JSONObject delivery = data.getJSONArray("visits").getJSONObject(0).getJSONArray("p")
                .getJSONObject(0).getJSONObject("delivery");
        // 1 is the status chosen first in its dialog and 2 the payment method, and c1 to c3 arrive
        // as numbers from the text fields.
        assertEquals("[1,2,\"José Pérez\",\"En el mostrador\",3,2,1]", new JSONArray(
                Arrays.asList(delivery.get("st"), delivery.get("pm"), delivery.get("sn"), delivery.get("nt"),
                        delivery.get("c1"), delivery.get("c2"), delivery.get("c3"))).toString());
        assertEquals(-34.6158, delivery.getDouble("la"), 1e-9);  // donde estaba el equipo
        assertEquals(-58.3731, delivery.getDouble("lo"), 1e-9);
        JSONArray photos = data.getJSONArray("photos");
        assertEquals(2, photos.length());
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            assertEquals(101, photo.getInt("visit_point"));
            Bitmap stored = BitmapFactory.decodeFile(
                    new File(standIn.dir, "photos/" + photo.getString("file")).getPath());
            // Scaling 2000 × 1500 to a width of 1024 gives a height of 1500 × 1024 / 2000 = 768.
            if (photo.getString("type").equals("PHOTO")) {
                // reducida: 1024 de ancho, con sus proporciones
                assertEquals("1024x768", stored.getWidth() + "x" + stored.getHeight());
            } else {
                // The other upload is the signature: a white corner and a dark stroke somewhere.
                assertEquals(Color.WHITE, stored.getPixel(0, 0));
                assertTrue(hasInk(stored));
            }
        }

    }

    /**
     * La fila withImage carga la imagen de su producto; reciclada para la fila withoutImage, sin
     * imagen, muestra la canasta.
     */
    static void recycledRowShowsTheBasket(ListView list, int withImage, int withoutImage) throws Exception {
        // The ImageView comes from the withImage row view. The same view object is reused below,
        // so its drawable shows what the recycled row displays.
        ImageView image = (ImageView) list.getChildAt(withImage).findViewById(R.id.sl_item_image);
        // Each getDrawable call returns a separate object, but drawables from the same resource
        // share a ConstantState, so that is what identifies the basket.
        Drawable.ConstantState basket = list.getResources().getDrawable(R.drawable.ic_canasta_sm).getConstantState();
        // Product images arrive asynchronously; this waits up to 500 × 10 ms while the row still
        // shows the basket.
        for (int i = 0; i < 500 && image.getDrawable().getConstantState() == basket; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);  // entrega en lotes
        }
        assertTrue(image.getDrawable().getConstantState() != basket);
        // Passing the withImage row as convertView makes the adapter reuse it for withoutImage,
        // and the basket must replace the old product image.
        list.getAdapter().getView(withoutImage, list.getChildAt(withImage), list);
        assertTrue(image.getDrawable().getConstantState() == basket);
    }

    private static boolean hasInk(Bitmap bitmap) {
        // Checks every second pixel in each direction; a red channel under 64 counts as ink, which
        // white (255) never is.
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (Color.red(bitmap.getPixel(x, y)) < 64) return true;
            }
        }
        return false;
    }

    @Test
    public void confirmAsksForStatusAndPaymentAndKeepsSignatureOrPhotoByStatus() throws Exception {
        // With signature_xor_photo, the chosen status decides which of the two is asked for.
        start("{\"habilitado\":true,\"solapas\":[\"estado_despacho\"],\"items\":[\"signature_xor_photo\"]}");
        Fragment state = page(openDeliveryFromTheRoute(), 0);
        View page = state.getView();

        page.findViewById(R.id.confirm_dispatch).performClick();
        assertEquals("Seleccione el estado", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.dispatch_status).performClick();
        choose(state, "DispatchStatusSelectorFragment", 0);  // Entregado: se firma
        assertEquals(View.VISIBLE, page.findViewById(R.id.signature_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.photo_container).getVisibility());
        page.findViewById(R.id.confirm_dispatch).performClick();
        // With the first status chosen, a payment method is required as well.
        assertEquals("Seleccione la forma de pago", ShadowToast.getTextOfLatestToast());
        sign(page);

        page.findViewById(R.id.dispatch_status).performClick();
        choose(state, "DispatchStatusSelectorFragment", 2);  // No entregado: se saca una foto
        assertEquals(View.GONE, page.findViewById(R.id.signature_container).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.photo_container).getVisibility());
        takePhoto(page, Activity.RESULT_OK, false);  // la camara vuelve sin foto: el archivo queda vacio y no se reduce
        // The queued services run between the empty capture and the next one; at the end a single
        // non-empty PHOTO row remains.
        StandIn.runStartedServices();
        takePhoto(page, Activity.RESULT_OK, true);
        takePhoto(page, Activity.RESULT_CANCELED, false);  // la ultima se cancela: queda la anterior
        // No payment method was chosen, yet confirmation succeeds with the third status.
        page.findViewById(R.id.confirm_dispatch).performClick();
        assertEquals("Entrega confirmada", ShadowToast.getTextOfLatestToast());

        DatabaseHandler db = DatabaseHandler.getInstance(root);
        List<Photo> photos = db.getPhotos();
        // The earlier signature is not stored; only the written photo from the final status
        // remains.
        assertEquals(1, photos.size());
        assertEquals("PHOTO", photos.get(0).getType());
        assertTrue(new File(photos.get(0).getPath()).length() > 0);
        // Position 2 in the status dialog is status id 3.
        assertEquals(3, db.getUnsentVisitPoints().get(0).getDispatch().getStatus().getId());
    }

    @Test
    public void withNoStatusesTheSignatureIsKept() throws Exception {
        start("{\"habilitado\":true,\"solapas\":[\"estado_despacho\"],\"items\":[\"signature_xor_photo\"]}");
        DatabaseHandler db = DatabaseHandler.getInstance(root);
        // With the dispatch_status table empty there is nothing to choose, so the status row is
        // hidden.
        db.getWritableDatabase().delete("dispatch_status", null, null);
        View page = page(openDeliveryFromTheRoute(), 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.status_container).getVisibility());
        // Without a status, the signature side applies and is enough to confirm.
        sign(page);
        page.findViewById(R.id.confirm_dispatch).performClick();
        assertEquals("Entrega confirmada", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getPhotos().size());
        assertEquals("SIGNATURE", db.getPhotos().get(0).getType());
    }

    @Test
    public void thePickUpKeepsItsStatusAndFieldsAndConfirmsAfterAsking() throws Exception {
        start("{\"habilitado\":true,\"solapas\":[\"pick_up\"],\"items\":[]}");
        Fragment pickUp = page(openDeliveryFromTheRoute(), 0);
        View page = pickUp.getView();
        View detail = page.findViewById(R.id.detail_container);

        page.findViewById(R.id.dispatch_status).performClick();
        choose(pickUp, "DispatchStatusSelectorFragment", 0);
        setText(page, R.id.campo1, "12345678901");  // mas de lo que cabe en un int: 9 cifras
        setText(page, R.id.campo2, "6");
        page.findViewById(R.id.dispatch_status).performClick();
        choose(pickUp, "DispatchStatusSelectorFragment", 2);  // no entregado: sin detalle
        assertEquals(View.GONE, detail.getVisibility());
        // Hiding the detail also clears what was typed in it.
        assertEquals("", text(page, R.id.campo1));
        // El dialogo marca el estado actual
        page.findViewById(R.id.dispatch_status).performClick();
        assertEquals(2, dialog(pickUp, "DispatchStatusSelectorFragment").getListView().getCheckedItemPosition());
        choose(pickUp, "DispatchStatusSelectorFragment", 0);
        assertEquals(View.VISIBLE, detail.getVisibility());
        setText(page, R.id.campo1, "5");
        setText(page, R.id.campo2, "98765432109");
        // 2147483648 is Integer.MAX_VALUE + 1. Like campo2, it is cut to its first nine digits,
        // 214748364, which fits in an int.
        setText(page, R.id.campo3, "2147483648");
        assertEquals("987654321", text(page, R.id.campo2));

        DatabaseHandler db = DatabaseHandler.getInstance(root);
        page.findViewById(R.id.confirm_pickup).performClick();
        // Answering no to the confirmation saves nothing, so there is no unsent visit point yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(db.getUnsentVisitPoints().isEmpty());
        page.findViewById(R.id.confirm_pickup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Retiro confirmado", ShadowToast.getTextOfLatestToast());
        assertTrue(StartTest.currentScreen(root) instanceof VisitFragment);
        Dispatch saved = db.getUnsentVisitPoints().get(0).getDispatch();
        // Status id 1 for the first position, campo1 is 5, and campo2 and campo3 are stored as cut
        // on screen.
        assertEquals("1 5 987654321 214748364", saved.getStatus().getId() + " " + saved.getCampo1() + " "
                + saved.getCampo2() + " " + saved.getCampo3());
    }

    @Test
    public void theHardwareScannerOpensABarcodeDeliveryWithItsTwoLevelStatus() throws Exception {
        start(null);
        // A broadcast with this action and a code extra opens a barcode delivery for that code.
        root.sendBroadcast(new Intent("com.zkc.scancode").putExtra("code", "7791234"));
        idle();
        Fragment barcode = StartTest.currentScreen(root);
        View page = barcode.getView();
        assertEquals("7791234", text(page, R.id.dispatch_barcode));
        // El primer nivel se abre solo; sin elegir, la entrega no se confirma
        dialog(barcode, "DispatchFirstStatusSelectorFragment").cancel();
        page.findViewById(R.id.confirm_dispatch).performClick();
        assertEquals("Seleccione el estado", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.dispatch_status).performClick();
        AlertDialog first = dialog(barcode, "DispatchFirstStatusSelectorFragment");
        assertEquals(2, first.getListView().getCount());  // Entregado, No entregado
        // A second-level dialog follows the first choice, and both labels appear in the status
        // text, one per line.
        choose(barcode, "DispatchFirstStatusSelectorFragment", 1);
        assertEquals(3, dialog(barcode, "DispatchSecondStatusSelectorFragment").getListView().getCount());
        choose(barcode, "DispatchSecondStatusSelectorFragment", 1);
        assertEquals("No entregado\nRechazado", text(page, R.id.dispatch_status));
        page.findViewById(R.id.confirm_dispatch).performClick();
        idle();
        assertEquals("Entrega confirmada", ShadowToast.getTextOfLatestToast());
        assertTrue(StartTest.currentScreen(root) instanceof VisitFragment);
        // Una segunda entrega por codigo queda junto a la primera
        root.sendBroadcast(new Intent("com.zkc.scancode").putExtra("code", "7795678"));
        idle();
        barcode = StartTest.currentScreen(root);
        choose(barcode, "DispatchFirstStatusSelectorFragment", 1);
        choose(barcode, "DispatchSecondStatusSelectorFragment", 1);
        barcode.getView().findViewById(R.id.confirm_dispatch).performClick();
        idle();

        StandIn.runStartedServices();
        JSONArray deliveries = server().getJSONArray("barcode_deliveries");
        assertEquals(2, deliveries.length());
        JSONObject delivery = deliveries.getJSONObject(0);
        // 4 is the status id stored for the two-level choice made above.
        assertEquals(4, delivery.getInt("st"));
        assertEquals("7791234", delivery.getString("bc"));
        assertEquals(-34.6158, delivery.getDouble("la"), 1e-9);
        assertEquals("7795678", deliveries.getJSONObject(1).getString("bc"));
        // No unsent visit point is left once the upload has run.
        assertTrue(DatabaseHandler.getInstance(root).getUnsentVisitPoints().isEmpty());
    }

    @Test
    public void theCameraScannerReturnsItsCodeToTheRouteAndToTheDelivery() throws Exception {
        start(null);
        ListView drawer = (ListView) root.findViewById(R.id.left_drawer);
        // Drawer item 1 opens the route screen.
        drawer.performItemClick(null, 1, 1);
        idle();
        Fragment route = StartTest.currentScreen(root);
        // The menu is inflated into a RoboMenu and its item passed straight to the fragment, so no
        // action-bar menu has to be shown.
        RoboMenu menu = new RoboMenu(root);
        root.getMenuInflater().inflate(R.menu.fragment_visit, menu);
        route.onOptionsItemSelected(menu.findItem(R.id.action_scan_barcode));
        scan("C001");  // el codigo del cliente 1 abre su entrega
        Fragment dispatch = StartTest.currentScreen(root);
        assertTrue(dispatch instanceof DispatchFragment);
        assertEquals("Entrega a Almacén Don José", root.getSupportActionBar().getTitle());

        View page = page(dispatch, 2).getView();
        // Tapping the barcode field starts another scan, and its code fills both the field and the
        // shared Dispatch instance.
        page.findViewById(R.id.dispatch_barcode).performClick();
        scan("7790001");
        assertEquals("7790001", text(page, R.id.dispatch_barcode));
        assertEquals("7790001", Dispatch.getInstance().getBarcode());
    }

    /** El proveedor de medios del equipo: da el archivo que la camara escribira. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call by putting a file Uri built from the arg path under
         * Intent.EXTRA_STREAM; the method name and extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * There is nothing to set up; returning true marks the provider as started.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries and changes are not supported: they return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
