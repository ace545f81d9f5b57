/*
 * Drives the route screen (VisitFragment) under Robolectric against the data in the StandIn rule's
 * directory, and checks markers, the route line, list order, search, optimization, marking done,
 * deletions, client detail, scanning and the no-purchase reason. Static helpers do the plumbing.
 * serve rewrites data.json before the app starts, and openRoute reaches the screen and runs the
 * services started so far. row and clients read rows by scrolling the wrapped list, while markers
 * and routeLine read the map's private fields by reflection. contextMenu, pick and confirm work
 * through the latest dialog. Most helpers call idle after acting so that main-looper work has run
 * before anything is asserted.
 */
package com.welnetro.pedidos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.PointOptimizer;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.SimpleScannerActivity;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.StartTest;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.util.UtilDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * La ruta (VisitFragment) sobre los datos del stand-in, como la usa un vendedor: mapa, lista,
 * búsqueda, optimización, marcar visitado, borrar clientes, detalle del cliente y motivo de no
 * compra.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Each test reads seed.json and reads or writes data.json in this rule's dir, so serve must
     * write before StartTest.startApp for the app to see it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    static void idle() {
        // Runs the tasks posted to the main looper; without it, list updates, toasts and dialogs
        // posted after a click would not exist yet when asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Volley responde desde sus hilos: se espera, entregando lo que llega al hilo principal */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s), idling each round so that answers posted
        // to the main thread get delivered; the final assertTrue fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    /**
     * Parses a file from the rule's dir as UTF-8 JSON; the tests use it to read what uploads left
     * in data.json.
     */
    static JSONObject data(StandIn standIn, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, name).toPath()), "UTF-8"));
    }

    /** Los datos con los que arranca el back-end: la semilla con otra configuración */
    static void serve(StandIn standIn, String uiConfig, int censedClient) throws Exception {
        // Starts from seed.json and replaces its ui_config with the given JSON text.
        JSONObject data = data(standIn, "seed.json");
        data.put("ui_config", new JSONObject(uiConfig));
        // censedClient is 1-based and 0 leaves every client untouched; for example, 5 stamps
        // clients[4] with a cns 125 h old (450,000,000 ms), which the route shows as "Agregado
        // hace 125:00.".
        if (censedClient > 0) {
            data.getJSONArray("clients").getJSONObject(censedClient - 1)
                    .put("cns", UtilDate.timestampToString(
                            new Date(System.currentTimeMillis() - 125 * 3600 * 1000L)));
        }
        Files.write(new File(standIn.dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
    }

    /** Con toma de pedidos la ruta es la segunda entrada del menú lateral, si no la primera pantalla */
    static VisitFragment openRoute(RootActivity root) throws Exception {
        // The drawer click uses position 1 and is skipped when the app already opened on the
        // route.
        if (!(StartTest.currentScreen(root) instanceof VisitFragment)) {
            ((ListView) root.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
            idle();
        }
        // Runs the services started while opening, so their effects land before the route is
        // returned; the cast fails if the current screen is not a VisitFragment.
        StandIn.runStartedServices();
        return (VisitFragment) StartTest.currentScreen(root);
    }

    static StickyListHeadersListView list(Fragment route) {
        return (StickyListHeadersListView) route.getView().findViewById(R.id.client_list);
    }

    /** La fila visible de una posición de la lista */
    static View row(Fragment route, int position) {
        // Only visible positions have child views, so the list scrolls to the position and lays
        // out before the child is picked by its offset from the first visible position.
        ListView rows = list(route).getWrappedList();
        rows.setSelection(position);
        idle();
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** Los clientes de la lista, por el número de su nombre en la semilla */
    static List<Integer> clients(Fragment route) {
        // Names in seed order: index + 1 is the client number, and a title not in this list yields
        // 0.
        List<String> names = Arrays.asList("Almacén Don José", "Kiosco La Esquina",
                "Supermercado El Sol", "Despensa María", "Maxikiosco Palermo");
        List<Integer> clients = new ArrayList<>();
        // Reads every adapter position, scrolling to each one through row.
        for (int i = 0; i < list(route).getAdapter().getCount(); i++) {
            clients.add(names.indexOf(text(row(route, i), R.id.title)) + 1);
        }
        return clients;
    }

    static GoogleMap map(Fragment screen) {
        return ((SupportMapFragment) screen.getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
    }

    /** El mapa del stand-in guarda marcadores y líneas en sus campos */
    static List<Marker> markers(Fragment screen) {
        // Reads the private marker list of the map returned by map.
        return ReflectionHelpers.getField(map(screen), "mMarkers");
    }

    static Marker marker(Fragment screen, long clientId) {
        for (Marker marker : markers(screen)) {
            // A marker's snippet holds its client id as a decimal string, for example "3" for
            // client 3.
            if (marker.getSnippet().equals(Long.toString(clientId))) {
                return marker;
            }
        }
        throw new AssertionError("No marker for client " + clientId);
    }

    static int icon(Marker marker) {
        // The drawable resource id of the marker's icon, reached through two private fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "mIcon"), "resourceId");
    }

    static List<LatLng> routeLine(Fragment route) {
        List<?> lines = ReflectionHelpers.getField(map(route), "mPolylines");
        // Asserts that exactly one polyline exists before returning its points.
        assertEquals(1, lines.size());
        return ReflectionHelpers.getField(lines.get(0), "mPoints");
    }

    /** El botón de opciones de la fila abre su menú contextual */
    static AlertDialog contextMenu(Fragment route, int position) {
        // Taps the options button of the row at that position and returns the dialog it opened.
        row(route, position).findViewById(R.id.context_menu_button).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** La posición de una opción en el menú, -1 si no se muestra */
    static int position(AlertDialog menu, int title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Options are matched by their displayed text against the string resource, not by id.
            if (items.getAdapter().getItem(i).toString().equals(menu.getContext().getString(title))) {
                return i;
            }
        }
        return -1;
    }

    static MenuItem item(AlertDialog menu, int title) {
        // Only for options the menu shows, since position returns -1 otherwise.
        return (MenuItem) menu.getListView().getAdapter().getItem(position(menu, title));
    }

    static void pick(AlertDialog menu, int title) {
        int position = position(menu, title);
        // Clicks with the position also passed as the id.
        menu.getListView().performItemClick(null, position, position);
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, String text) {
        // Depth-first search: a view that is not VISIBLE hides its whole subtree, and only exact
        // TextView text matches.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRouteItsSearchAndItsOptimizedOrder() throws Exception {
        RootActivity root = StartTest.startApp().get();
        // Lo que las entregas de hoy dejaron en los campos de retiro
        DatabaseHandler db = DatabaseHandler.getInstance(root);
        // The seventh arguments add up as 3 + 2 and the ninth as 0 + 4, giving the Campo 1 total
        // of 5 and the Campo 3 total of 4 asserted below.
        db.updateVisitPointDispatch(101, 1, 1, "", "", "", 3, 1, 0, null);
        db.updateVisitPointDispatch(102, 1, 1, "", "", "", 2, 0, 4, null);
        final VisitFragment route = openRoute(root);
        View view = route.getView();
        // La lista, a la altura del panel anclado, muestra sus primeras filas
        assertTrue(list(route).getWrappedList().getChildCount() > 1);

        // Un marcador de pendiente por cliente; la línea va de la posición por los cinco puntos
        assertEquals(5, markers(route).size());
        // Every client starts pending, so all five markers carry the pending icon.
        for (Marker marker : markers(route)) {
            assertEquals(R.drawable.ic_visita_r, icon(marker));
        }
        // Six points are the current position followed by the five clients, so the first latitude
        // is the position's, -34.6158.
        assertEquals(6, routeLine(route).size());
        assertEquals(-34.6158, routeLine(route).get(0).latitude, 1e-9);
        assertEquals("Campo 1: 5", text(view, R.id.campo1_total));
        assertEquals("Campo 3: 4", text(view, R.id.campo3_total));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), clients(route));
        // Row 0 comes wrapped with the section header of the visits.
        WrapperView first = (WrapperView) row(route, 0);
        assertEquals(root.getString(R.string.route_visits), ((TextView) first.getHeader()).getText());
        assertEquals("Almacén Don José", text(first, R.id.title));
        assertEquals("A 1.8 km", text(first, R.id.distance));

        // Buscar esconde el mapa y filtra la lista
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(root).getOptionsMenu().findItem(R.id.action_search));
        // Filtering runs asynchronously, so the count is awaited; a non-empty query hides the map
        // and an empty one shows it again.
        search.setQuery("palermo", false);
        waitFor(() -> list(route).getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(5), clients(route));
        assertEquals(View.GONE, view.findViewById(R.id.map_container).getVisibility());
        search.setQuery("", false);
        waitFor(() -> list(route).getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, view.findViewById(R.id.map_container).getVisibility());

        // El back-end ordena desde la posición, cada vez al más cercano
        shadowOf(root).clickMenuItem(R.id.action_optimize);
        waitFor(() -> root.getString(R.string.route_points_optimized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(1, 5, 4, 2, 3), clients(route));
        assertTrue(db.getCurrentVisit().isOptimized());
    }

    @Test
    public void fromTheRouteToTheClientAndToItsDelivery() throws Exception {
        RootActivity root = StartTest.startApp().get();
        VisitFragment route = openRoute(root);

        // Row 1 is client 2; view_on_map centres the camera on it and opens its info window, which
        // is the first child of the map fragment's view.
        pick(contextMenu(route, 1), R.string.view_on_map);
        assertEquals(-34.6243, map(route).getCameraPosition().target.latitude, 1e-9);
        View window = ((ViewGroup) route.getChildFragmentManager()
                .findFragmentById(R.id.map_container).getView()).getChildAt(0);
        assertEquals("Kiosco La Esquina", text(window, R.id.title));
        assertEquals("Av. Rivadavia 5600, CABA", text(window, R.id.address));
        // Tapping the info window opens that client's detail.
        window.performClick();
        idle();
        Fragment detail = StartTest.currentScreen(root);
        assertTrue(detail instanceof ClientDetailFragment);
        assertEquals("C002", text(detail.getView(), R.id.client_code));

        // Un código leído con la cámara abre la entrega de su cliente en la ruta
        root.onBackPressed();
        idle();
        // Clears earlier started activities so the next started-for-result intent is the
        // scanner's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(root).clickMenuItem(R.id.action_scan_barcode);
        ShadowActivity.IntentForResult scan = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is built from the captured intent, and its result code and intent are handed
        // back to root as the camera result would be.
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, scan.intent)
                .setup().get();
        scanner.handleResult(new Result("C003", null, null, BarcodeFormat.CODE_128));
        shadowOf(root).receiveResult(scan.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        idle();
        Fragment delivery = StartTest.currentScreen(root);
        assertTrue(delivery instanceof DispatchFragment);
        // Code C003 resolves to client 3 and its visit point 103 in today's visit.
        assertEquals(103, delivery.getArguments().getLong("visitPointId"));
        assertEquals(3, delivery.getArguments().getLong("clientId"));
    }

    @Test
    public void doneVisitsLeaveTheLineAndCensedClientsAreDeleted() throws Exception {
        // Client creation is enabled and client 5 is censed 125 hours ago; clients without a cns
        // cannot be deleted.
        serve(standIn, "{\"alta_clientes\":{\"habilitado\":true}}", 5);
        ActivityController<RootActivity> app = StartTest.startApp();
        VisitFragment route = openRoute(app.get());

        // Tras girar la pantalla, la ruta retenida pregunta sobre la actividad nueva
        RootActivity root = app.recreate().get();
        assertSame(route, StartTest.currentScreen(root));
        pick(contextMenu(route, 0), R.string.mark_done);
        Context asks = ShadowDialog.getLatestDialog().getContext();
        // Unwraps the dialog's context through ContextWrappers down to its Activity, which must be
        // the new root and not the destroyed one.
        while (!(asks instanceof Activity)) {
            asks = ((ContextWrapper) asks).getBaseContext();
        }
        assertSame(root, asks);
        confirm();
        assertEquals(root.getString(R.string.marked_done), ShadowToast.getTextOfLatestToast());
        // Visitado: marcador verde, fuera de la línea, y después de los pendientes en la lista
        assertEquals(R.drawable.ic_visita_v, icon(marker(route, 1)));
        assertEquals(R.drawable.ic_visita_r, icon(marker(route, 2)));
        // Five points remain: the position plus the four pending clients.
        assertEquals(5, routeLine(route).size());
        // The done client moves after the pending ones, so it is now at row 4, whose menu no
        // longer offers mark_done.
        assertEquals(Arrays.asList(2, 3, 4, 5, 1), clients(route));
        assertEquals(-1, position(contextMenu(route, 4), R.string.mark_done));

        // Solo un cliente censado se borra; el borrado sube al back-end y deja la lista
        assertEquals("Agregado hace 125:00.", text(row(route, 3), R.id.code_or_timestamp));
        // Row 0 is client 2, which has no cns, so delete is disabled for it.
        assertFalse(item(contextMenu(route, 0), R.string.delete).isEnabled());
        pick(contextMenu(route, 3), R.string.delete);
        confirm();
        // The upload runs as a started service; afterwards client 5 is gone both locally and from
        // data.json (5 → 4 clients).
        StandIn.runStartedServices();
        assertNull(DatabaseHandler.getInstance(root).getClient(5));
        assertEquals(4, data(standIn, "data.json").getJSONArray("clients").length());
        assertEquals(Arrays.asList(2, 3, 4, 1), clients(route));
        assertEquals(4, markers(route).size());

        // Deleting all clients empties the local database, data.json after the upload, and the
        // list.
        shadowOf(root).clickMenuItem(R.id.action_delete_all);
        confirm();
        assertEquals(root.getString(R.string.all_clients_deleted), ShadowToast.getTextOfLatestToast());
        StandIn.runStartedServices();
        assertEquals(0, data(standIn, "data.json").getJSONArray("clients").length());
        assertTrue(DatabaseHandler.getInstance(root).getClients().isEmpty());
        assertEquals(0, list(route).getAdapter().getCount());
    }

    @Test
    public void clientDetailWithItsMapHistoryNavigationAndOrders() throws Exception {
        RootActivity root = StartTest.startApp().get();
        VisitFragment route = openRoute(root);
        // Row 2 is client 3, Supermercado El Sol; services run to load its detail data.
        list(route).getWrappedList().performItemClick(row(route, 2), 2, 2);
        idle();
        StandIn.runStartedServices();
        Fragment detail = StartTest.currentScreen(root);
        View view = detail.getView();
        assertEquals("Supermercado El Sol", text(view, R.id.client_name));
        assertEquals("Av. Cabildo 2100, CABA", text(view, R.id.client_address));
        assertEquals(1, markers(detail).size());
        assertEquals(-34.5617, markers(detail).get(0).getPosition().latitude, 1e-9);
        assertEquals(-58.4565, map(detail).getCameraPosition().target.longitude, 1e-9);
        // El pedido cerrado del cliente en el back-end: 12 x 3900 + 6 x 2600
        assertTrue(shows(view, "$62,400.00"));

        view.findViewById(R.id.image_start_navigation).performClick();
        Intent navigation = shadowOf(root).getNextStartedActivity();
        // The navigation intent targets client 3's coordinates in walking mode and is sent to the
        // Google Maps package.
        assertEquals("google.navigation:q=-34.5617,-58.4565&mode=w", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // Sin ruta elegida, el motivo de no compra marca el punto de la visita de hoy
        shadowOf(root).clickMenuItem(R.id.reason_for_not_buying);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        for (Visit.Point point : DatabaseHandler.getInstance(root).getCurrentVisit().getPoints()) {
            assertEquals(point.getClientId() == 3, point.isDone());
        }

        // A new order from the detail screen is started for the client on display, 3.
        shadowOf(root).clickMenuItem(R.id.action_new_order);
        idle();
        assertTrue(StartTest.currentScreen(root) instanceof OrderCreationFragment);
        assertEquals(3, ShoppingList.getInstance(root).getOrder().getClientId());
    }

    @Test
    public void aReasonForNotBuyingIsANoBuyOrderAndADoneVisit() throws Exception {
        RootActivity root = StartTest.startApp().get();
        VisitFragment route = openRoute(root);

        // Row 0 is client 1; its reason list offers "Local cerrado" at index 1.
        pick(contextMenu(route, 0), R.string.reason_for_not_buying);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Local cerrado", reasons.getListView().getAdapter().getItem(1));
        reasons.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(root.getString(R.string.reason_for_not_buying_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_visita_v, icon(marker(route, 1)));
        // Once done, client 1 moves to row 4 and the reason option is no longer offered there.
        assertEquals(-1, position(contextMenu(route, 4), R.string.reason_for_not_buying));

        // After the upload, the last order is for client 1, closed and with no items, and visit
        // point 101's delivery date equals the order's date.
        StandIn.runStartedServices();
        JSONObject served = data(standIn, "data.json");
        JSONArray orders = served.getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(1, order.getInt("c"));
        assertEquals("Local cerrado", order.getString("rnb"));
        assertTrue(order.getBoolean("cld"));
        assertEquals(0, order.getJSONArray("i").length());
        JSONObject point = served.getJSONArray("visits").getJSONObject(0).getJSONArray("p").getJSONObject(0);
        assertEquals(101, point.getInt("id"));
        assertEquals(order.getString("d"), point.getJSONObject("delivery").getString("dt"));
    }

    @Test
    public void optimizeFromThePositionOrFromTheFirstPoint() throws Exception {
        // The optimizer answers asynchronously with an order of indexes into points, whose clients
        // are 3, 1 and 5.
        PointOptimizer optimizer = new PointOptimizer(RuntimeEnvironment.getApplication());
        List<Visit.Point> points = Arrays.asList(new Visit.Point(3), new Visit.Point(1), new Visit.Point(5));
        final List<List<Integer>> answers = new ArrayList<>();
        // Desde el cliente 5: luego el 1 (a 3 km) antes que el 3 (a 5 km)
        optimizer.optimize(points, new LatLng(-34.588, -58.412), answers::add);
        waitFor(() -> answers.size() == 1);
        // Sin posición se parte del primer punto, el 3: el 5 le queda más cerca que el 1
        optimizer.optimize(points, answers::add);
        waitFor(() -> answers.size() == 2);
        // [2, 1, 0] means client 5, then 1, then 3; [0, 2, 1] means client 3, then 5, then 1.
        assertEquals(Arrays.asList(2, 1, 0), answers.get(0));
        assertEquals(Arrays.asList(0, 2, 1), answers.get(1));
    }
}
