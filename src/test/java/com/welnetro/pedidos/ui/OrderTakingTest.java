/*
 * Drives order taking end to end under Robolectric, using the data a StandIn rule serves from its
 * directory. Each test starts the app and opens a screen from the drawer. It then works the
 * product grid, product dialog, cart, options menu and dialogs through real views, clicks and
 * synthetic touch events. Helpers idle the main looper after every action. later() spaces out grid
 * reloads, because a load within 100 ms of the previous one is ignored. The current order is read
 * through ShoppingList.getInstance. After saving, StandIn.runStartedServices pushes pending work,
 * and received() reads back from data.json the orders the app sent.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.StartTest;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Toma de pedidos (trabajo 11) sobre lo descargado del stand-in del back-end: grilla, diálogo de
 * producto, carrito, cliente, lista de precios, nota; guardar, cerrar y eliminar.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTakingTest {

    @Rule
    public StandIn standIn = new StandIn();
    private RootActivity root;

    /**
     * Runs the tasks already due on the main looper without moving its clock; delayed tasks need
     * later() or idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deja pasar el mínimo de 100 ms que la grilla pone entre dos cargas. */
    private static void later() throws InterruptedException {
        // Advances both the real clock and the looper clock by 120 ms, so the 100 ms gap has
        // passed on either clock with 20 ms to spare.
        Thread.sleep(120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }

    private Fragment screen() {
        return StartTest.currentScreen(root);
    }

    /**
     * The caller's target type fixes T; a view of another type fails with ClassCastException at
     * the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Passes a null row view and uses the position as the id.
     */
    private void drawer(int position) {
        ((ListView) root.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle();
    }

    /** El menú de opciones como lo arma appcompat (con la SearchView de "buscar"). */
    private Menu menu() {
        // Each call builds a fresh menu through the activity's create and prepare callbacks, so
        // item visibility reflects the current screen and order.
        MenuBuilder menu = new MenuBuilder(root);
        root.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        root.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void choose(Menu menu, int id) {
        // Asserting visibility first means a test only selects items a user could reach.
        assertTrue(menu.findItem(id).isVisible());
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    private static void answer(String title, int button) {
        // Checking the title first makes the test fail if a different dialog than the expected one
        // is on top, rather than pressing its button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private static void pickFromList(int position) throws InterruptedException {
        // Lo elegido puede recargar la grilla, y una carga a menos de 100 ms de otra se ignora
        later();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt needs the dialog's list to have laid out its rows; position doubles as the
        // id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private ProductSelectorFragment productDialog() {
        // Returns null when no product selector is showing.
        return (ProductSelectorFragment) root.getSupportFragmentManager()
                .findFragmentByTag("fragment_product_selector");
    }

    private static NumberPicker picker(ProductSelectorFragment dialog) {
        return (NumberPicker) dialog.getView().findViewById(R.id.input_qty);
    }

    private static String dialogText(ProductSelectorFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns whatever fragment holds the selector tag after the click, which is the dialog for
     * that grid cell.
     */
    private ProductSelectorFragment openProduct(int position) {
        AbsListView grid = view(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        return productDialog();
    }

    /**
     * Pressing add applies the dialog's quantity and price; on a closed order or an empty typed
     * quantity the tests expect the order unchanged.
     */
    private static void addToOrder(ProductSelectorFragment dialog) {
        dialog.getView().findViewById(R.id.add_product).performClick();
        idle();
    }

    /** Un dedo que cruza la vista de (x0, y0) a (x1, y1). */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void swipeRow(ListView list, int position) {
        View row = list.getChildAt(position);
        // Drags through the row's vertical centre from 10 px inside the right edge to x 10, a
        // right-to-left swipe across almost the whole list width.
        int y = row.getTop() + row.getHeight() / 2;
        drag(list, list.getWidth() - 10, y, 10, y);
    }

    private static void undoInPopup() {
        // Only the latest popup window is reachable this way, which is why the discard test keeps
        // its own reference to the first popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.undo).performClick();
        idle();
    }

    private static String popupText() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.text)).getText().toString();
    }

    /** Toca la fila de la lista (de clientes o de pedidos) que muestra ese texto. */
    private void tapRow(int listId, String shown) {
        // Measuring and laying out at 320x800 creates the row views; a row that does not fit in
        // that height is not found, and the helper throws.
        StickyListHeadersListView sticky = (StickyListHeadersListView) root.findViewById(listId);
        sticky.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sticky.layout(0, 0, 320, 800);
        ListView list = sticky.getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts joins a row's texts with ';', so a substring such as "3 productos;$42,800.00"
            // matches two adjacent labels in one row.
            if (StartTest.texts(list.getChildAt(i)).contains(shown)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + shown);
    }

    /** Los pedidos que el back-end recibió (los de su semilla traen "dd"). */
    private JSONArray received() throws Exception {
        // Re-reads the file on every call, keeping the array order; orders that have the "dd" key
        // are skipped.
        JSONArray all = new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, "data.json").toPath()), "UTF-8")).getJSONArray("orders");
        JSONArray received = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (!all.getJSONObject(i).has("dd")) {
                received.put(all.getJSONObject(i));
            }
        }
        return received;
    }

    private static String items(JSONObject order) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray items = order.getJSONArray("i");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            b.append(item.getLong("id")).append('x').append(item.getInt("q")).append('@')
                    .append(item.getDouble("p")).append(' ');
        }
        return b.toString().trim();
    }

    private ListView cart() {
        return view(R.id.shopping_list);
    }

    /**
     * The seed's 10 products plus these 40 make 50, with ids 100 to 139 for the added ones.
     */
    @Test
    public void productGridSearchesFiltersByGroupingAndFamilyAndPages() throws Exception {
        // 40 productos más en el back-end, para que la grilla (32 por carga) pagine
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, "seed.json").toPath()), "UTF-8"));
        for (int i = 0; i < 40; i++) {
            data.getJSONArray("products").put(new JSONObject().put("id", 100 + i)
                    .put("c", "Z" + i).put("d", String.format("Zapallo %02d", i)));
        }
        // Written to data.json before the app starts, so all 50 products are available from the
        // first load.
        Files.write(new File(standIn.dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
        root = StartTest.startApp().get();
        drawer(2);
        AbsListView grid = view(R.id.grid_view);
        // The first load is one page, 32 of the 50.
        assertEquals(32, grid.getAdapter().getCount());
        // Hasta el último producto, donde una página vacía marca el final del catálogo
        for (int i = 0; i < 20 && grid.getLastVisiblePosition() < 49; i++) {
            later();
            drag(grid, 50, grid.getHeight() - 10, 50, 10);
        }
        // Que una página llegue dos veces depende de cuándo se dibuja la grilla, no de la app
        assertTrue(grid.getAdapter().getCount() >= 50);
        later();
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu().findItem(R.id.action_search));
        // setQuery without submitting still filters; two products match.
        search.setQuery("gaseosa", false);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Gaseosa lima-limón 2,25 L", ((Product) grid.getAdapter().getItem(1)).getName());
        later();
        // Clearing the query reloads the catalogue from its first product.
        search.setQuery("", false);
        assertEquals("Aceite de girasol 1,5 L", ((Product) grid.getAdapter().getItem(0)).getName());
        // Borrada la búsqueda, la grilla vuelve a paginar
        int shown = grid.getAdapter().getCount();
        // At most 12 drags, stopping as soon as the count grows past what was shown.
        for (int i = 0; i < 12 && grid.getAdapter().getCount() <= shown; i++) {
            later();
            drag(grid, 50, grid.getHeight() - 10, 50, 10);
        }
        assertTrue(grid.getAdapter().getCount() > shown);

        choose(menu(), R.id.action_filter);
        assertEquals(View.VISIBLE, root.findViewById(R.id.family_filter_container).getVisibility());
        RadioGroup groupings = view(R.id.grouping_list_container);
        assertEquals("Almacén;Bebidas;Limpieza;", StartTest.texts(groupings));
        later();
        // The second grouping narrows the grid to 4 products, and its second family narrows it to
        // 1.
        groupings.getChildAt(1).performClick();
        assertEquals(4, grid.getAdapter().getCount());
        ViewGroup families = view(R.id.family_list_container);
        assertEquals("Gaseosas;Aguas;Cervezas;", StartTest.texts(families));
        later();
        families.getChildAt(1).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Agua mineral 1,5 L", ((Product) grid.getAdapter().getItem(0)).getName());
        // Tocar la agrupación elegida la suelta: el catálogo vuelve desde el principio, sin repetir
        later();
        // performClick on a checked RadioButton leaves it checked, so releasing the choice goes
        // through a touch-down event, sent here directly.
        long t = SystemClock.uptimeMillis();
        groupings.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(-1, groupings.getCheckedRadioButtonId());
        assertEquals(View.GONE, root.findViewById(R.id.family_container).getVisibility());
        assertEquals("Aceite de girasol 1,5 L", ((Product) grid.getAdapter().getItem(0)).getName());
        // Called for its duplicate check; the count it returns is not used.
        distinctProducts(grid);
    }

    /** Cuántos productos muestra la grilla, fallando si alguno está dos veces. */
    private static int distinctProducts(AbsListView grid) {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Set.add returns false on a repeated id, which fails the assertion.
            assertTrue(ids.add(((Product) grid.getAdapter().getItem(i)).getId()));
        }
        return ids.size();
    }

    @Test
    public void productDialogAndCartEditSwipeDeleteUndoAndDiscardAllWithUndo() throws Exception {
        root = StartTest.startApp().get();
        drawer(2);
        Order order = ShoppingList.getInstance(root).getOrder();
        // Sin lista de precios el precio se escribe
        ProductSelectorFragment dialog = openProduct(0);
        assertEquals("Aceite de girasol 1,5 L", dialogText(dialog, R.id.product_title));
        // El diálogo no se encoge a su selector de cantidad: ocupa casi todo el ancho
        assertTrue(dialog.getView().getWidth() * 4 > root.getWindow().getDecorView().getWidth() * 3);
        // 3 at 12.5 gives 37.50; the water later added with no typed price leaves the total at
        // 37.50.
        picker(dialog).setValue(3);
        ((EditText) dialog.getView().findViewById(R.id.input_price)).setText("12.5");
        addToOrder(dialog);
        // Deslizar a la izquierda muestra el siguiente; a la derecha, el anterior
        drag(openProduct(1).getView(), 400, 100, 50, 100);
        assertEquals("Arroz largo fino 1 kg", dialogText(productDialog(), R.id.product_title));
        drag(productDialog().getView(), 50, 100, 400, 100);
        assertEquals("Agua mineral 1,5 L", dialogText(productDialog(), R.id.product_title));
        addToOrder(productDialog());
        assertEquals("2 producto(s)", text(R.id.product_count));
        assertEquals("$37.50", text(R.id.products_price));

        // Editar una fila del carrito
        cart().performItemClick(cart().getChildAt(1), 1, 1);
        idle();
        assertEquals(1, picker(productDialog()).getValue());
        picker(productDialog()).setValue(4);
        ((EditText) productDialog().getView().findViewById(R.id.input_price)).setText("2");
        addToOrder(productDialog());
        // Still two items, so editing replaces the row instead of adding one; 37.50 + 4 x 2 =
        // 45.50.
        assertEquals(2, order.getItemsCount());
        assertEquals(4, order.getItem(1).getQuantity());
        assertEquals("$45.50", text(R.id.products_price));

        // Deslizar una fila la quita; deshacer la devuelve
        swipeRow(cart(), 0);
        assertEquals(1, order.getItemsCount());
        // The popup names the removed row with its quantity, 3.
        assertEquals("3x Aceite de girasol 1,5 L eliminado", popupText());
        undoInPopup();
        assertEquals(2, order.getItemsCount());

        // Descartar todo, desde el menú, y deshacer
        choose(menu(), R.id.action_discard_all);
        assertEquals(0, cart().getAdapter().getCount());
        assertEquals("Ningún producto seleccionado", text(R.id.product_count));
        assertEquals("Se eliminaron todos los productos", popupText());
        undoInPopup();
        assertEquals(2, cart().getAdapter().getCount());
        assertEquals("$45.50", text(R.id.products_price));

        // Un segundo descartar todo antes de 5 s quita el primer aviso, y el suyo dura sus 5 s
        choose(menu(), R.id.action_discard_all);
        // Kept because popupText and undoInPopup only see the newest popup.
        PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With one product in the cart before the second discard, a single row after undo shows
        // that the undo restored the second discard, not the first.
        addToOrder(openProduct(2));
        // 3 s + 3 s puts the first notice past 5 s but the second at only 3 s, so the second
        // notice's undo is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        choose(menu(), R.id.action_discard_all);
        assertFalse(first.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        undoInPopup();
        assertEquals(1, cart().getAdapter().getCount());
    }

    @Test
    public void clientPriceListAndNoteAreChosenAndTheSavedOrderReachesTheBackEnd() throws Exception {
        root = StartTest.startApp().get();
        drawer(2);
        ShoppingList sl = ShoppingList.getInstance(root);
        ProductSelectorFragment dialog = openProduct(0);
        picker(dialog).setValue(2);
        ((EditText) dialog.getView().findViewById(R.id.input_price)).setText("10");
        addToOrder(dialog);

        // Guardar sin cliente lleva a elegirlo en la ruta, y de ahí vuelve al pedido
        choose(menu(), R.id.action_save);
        assertEquals("Seleccione el cliente del pedido", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof VisitFragment);
        tapRow(R.id.client_list, "Kiosco La Esquina");
        assertTrue(screen() instanceof OrderCreationFragment);
        // The tapped client has id 2 and the cart item survived the detour through the route.
        assertEquals(2, sl.getOrder().getClientId());
        assertEquals(1, sl.getOrder().getItemsCount());
        assertEquals("Nuevo pedido para Kiosco La Esquina", text(R.id.header_title));

        // Su lista mayorista: la grilla y el diálogo muestran sus precios, que no se editan
        Menu menu = menu();
        // Choosing a client is no longer offered once the order has one.
        assertFalse(menu.findItem(R.id.action_select_client).isVisible());
        choose(menu, R.id.action_select_price_list);
        // The first price list is MAY; it is uploaded as "pl" 2.
        pickFromList(0);
        assertEquals("MAY", sl.getPriceList().getCode());
        AbsListView grid = view(R.id.grid_view);
        // The row's texts are passed as the failure message.
        assertTrue(StartTest.texts(grid.getChildAt(1)), StartTest.texts(grid.getChildAt(1)).contains("$850.00"));
        dialog = openProduct(1);
        assertEquals("$850.00", dialogText(dialog, R.id.price));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.input_price_container).getVisibility());
        addToOrder(dialog);

        // Nota; el menú sigue al carrito y pasa a "Editar nota" con el próximo cambio
        menu = menu();
        choose(menu, R.id.action_add_note);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(note).getView()).setText("Entregar a la tarde");
        answer("Agregar nota", DialogInterface.BUTTON_POSITIVE);
        addToOrder(openProduct(2));
        assertEquals("Editar nota", menu.findItem(R.id.action_add_note).getTitle().toString());

        choose(menu(), R.id.action_save);
        assertEquals("Pedido nuevo guardado", ShadowToast.getTextOfLatestToast());
        // Saving goes to the dashboard and empties the shared ShoppingList.
        assertTrue(screen() instanceof DashboardFragment);
        assertTrue(sl.isEmpty());
        StandIn.runStartedServices();
        JSONArray received = received();
        assertEquals(1, received.length());
        JSONObject saved = received.getJSONObject(0);
        assertEquals(2, saved.getLong("c"));
        assertEquals(2, saved.getLong("pl"));
        assertFalse(saved.getBoolean("cld"));
        assertEquals("Entregar a la tarde", saved.getString("nt"));
        // The first item keeps its typed 10; the other two use the list prices 850 and 1300.
        assertEquals("7x2@10.0 3x1@850.0 6x1@1300.0", items(saved));
    }

    /** Desde la ficha del cliente: nuevo pedido con su única lista, guardado y subido. */
    private long orderFromClientDetail(String client, int product, int qty) throws Exception {
        drawer(1);
        tapRow(R.id.client_list, client);
        assertTrue(screen() instanceof ClientDetailFragment);
        choose(menu(), R.id.action_new_order);
        assertTrue(screen() instanceof OrderCreationFragment);
        // Pedido nuevo, con cliente y sin productos: elegir la lista de precios es lo primero
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pickFromList(0);
        ProductSelectorFragment dialog = openProduct(product);
        picker(dialog).setValue(qty);
        addToOrder(dialog);
        choose(menu(), R.id.action_save);
        StandIn.runStartedServices();
        return received().getJSONObject(received().length() - 1).getLong("id");
    }

    @Test
    public void anOpenOrderIsEditedAndClosedAndAnotherDeletedOnTheBackEnd() throws Exception {
        root = StartTest.startApp().get();
        long first = orderFromClientDetail("Almacén Don José", 1, 3);
        long second = orderFromClientDetail("Despensa María", 0, 1);
        // The catalogue now has 11 products, yet the grid below shows 10, the products of the
        // order's list.
        DatabaseHandler.getInstance(root).addProducts(Arrays.asList(new Product(200, "Aa fuera de lista", "S1")));

        // Editar la cantidad y cerrar el primero, abierto desde el tablero: la grilla trae solo
        // los productos de su lista
        drawer(0);
        tapRow(R.id.order_list, "Almacén Don José");
        assertEquals("Editar pedido de Almacén Don José", text(R.id.header_title));
        assertEquals(10, ((AbsListView) view(R.id.grid_view)).getAdapter().getCount());
        cart().performItemClick(cart().getChildAt(0), 0, 0);
        idle();
        // The row's price comes from the list, 950.
        assertEquals("$950.00", dialogText(productDialog(), R.id.price));
        picker(productDialog()).setValue(5);
        addToOrder(productDialog());
        choose(menu(), R.id.action_close_order);
        answer("¿Cerrar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedido cerrado", ShadowToast.getTextOfLatestToast());
        StandIn.runStartedServices();
        // Both created orders were received; the first is now closed with quantity 5 of product 3.
        assertEquals(2, received().length());
        JSONObject closed = received().getJSONObject(0);
        assertEquals(first, closed.getLong("id"));
        assertTrue(closed.getBoolean("cld"));
        assertEquals("3x5@950.0", items(closed));

        // Eliminar el segundo
        drawer(0);
        tapRow(R.id.order_list, "Despensa María");
        choose(menu(), R.id.action_delete_order);
        answer("¿Eliminar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedido eliminado", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof DashboardFragment);
        StandIn.runStartedServices();
        assertEquals(1, received().length());
        assertEquals(first, received().getJSONObject(0).getLong("id"));
        // The 6 seeded local orders plus 2 created minus 1 deleted leave 7.
        assertEquals(7, DatabaseHandler.getInstance(root).getOrders().size());
    }

    @Test
    public void saveIsRefusedWithoutProductsOrClientAndARefusedCloseLeavesTheOrderOpen() throws Exception {
        root = StartTest.startApp().get();
        drawer(2);
        // An empty cart is refused and the screen stays put.
        choose(menu(), R.id.action_save);
        assertEquals("Agregue al menos un producto", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof OrderCreationFragment);

        addToOrder(openProduct(0));
        choose(menu(), R.id.action_close_order);
        answer("¿Cerrar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Seleccione el cliente del pedido", ShadowToast.getTextOfLatestToast());
        // Volver atrás desde la ruta muestra el pedido con su grilla
        root.onBackPressed();
        idle();
        assertEquals(10, ((AbsListView) view(R.id.grid_view)).getAdapter().getCount());
        choose(menu(), R.id.action_select_client);
        tapRow(R.id.client_list, "Kiosco La Esquina");
        // Choosing the client afterwards does not finish the earlier close.
        assertFalse(ShoppingList.getInstance(root).getOrder().isClosed());
        // Still 6 local orders, since nothing has been saved yet.
        assertEquals(6, DatabaseHandler.getInstance(root).getOrders().size());
        choose(menu(), R.id.action_close_order);
        answer("¿Cerrar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedido nuevo cerrado", ShadowToast.getTextOfLatestToast());
        // Closing now saves the order, making 7.
        assertEquals(7, DatabaseHandler.getInstance(root).getOrders().size());
    }

    @Test
    public void quantityIsLimitedByStock() throws Exception {
        root = StartTest.startApp().get();
        // The name puts it at grid position 0, ahead of the seeded "Aceite".
        Product counted = new Product(200, "Aa con existencia", "S1");
        counted.setStock(5);
        DatabaseHandler.getInstance(root).addProducts(Arrays.asList(counted));
        drawer(2);
        AbsListView grid = view(R.id.grid_view);
        assertTrue(StartTest.texts(grid.getChildAt(0)).contains("5 unidades"));
        ProductSelectorFragment dialog = openProduct(0);
        assertEquals("5 en existencia", dialogText(dialog, R.id.stock));
        assertEquals(5, picker(dialog).getMaxValue());
        // 9 exceeds the maximum of 5, and the stored quantity is 5.
        picker(dialog).setValue(9);
        addToOrder(dialog);
        assertEquals(5, ShoppingList.getInstance(root).getOrder().getItem(0).getQuantity());
        // Sin existencia conocida el tope es 65535
        dialog = openProduct(1);
        assertEquals(65535, picker(dialog).getMaxValue());
        addToOrder(dialog);
        // La fila reciclada de un producto con imagen pierde esa imagen al mostrar uno sin ella
        DispatchTest.recycledRowShowsTheBasket(cart(), 1, 0);

        // Con la cantidad escrita, un campo vacío se rechaza y el diálogo sigue abierto
        PreferenceManager.getDefaultSharedPreferences(root).edit()
                .putBoolean("SIMPLE_PRODUCT_QTY_SELECT", true).commit();
        dialog = openProduct(2);
        ((EditText) dialog.getView().findViewById(R.id.input_qty_simple)).setText("");
        addToOrder(dialog);
        // The dialog is still added and the order still has 2 items.
        assertTrue(dialog.isAdded());
        assertEquals(2, ShoppingList.getInstance(root).getOrder().getItemsCount());
    }

    @Test
    public void closedOrdersAreReadOnlyAndCopyIntoANewOrder() throws Exception {
        root = StartTest.startApp().get();
        ShoppingList sl = ShoppingList.getInstance(root);
        drawer(1);
        tapRow(R.id.client_list, "Almacén Don José");
        // A closed order of that client, matched by its item count and total.
        tapRow(R.id.order_list, "3 productos;$42,800.00");
        assertTrue(screen() instanceof ShoppingListFragment);
        Order closed = sl.getOrder();
        assertTrue(closed.isClosed());
        assertTrue(text(R.id.header_title).startsWith("Pedido de Almacén Don José del "));
        assertEquals(View.GONE, root.findViewById(R.id.save_order).getVisibility());
        assertFalse(menu().findItem(R.id.action_discard_all).isVisible());
        // Ni deslizar ni el diálogo cambian el pedido
        int qty = closed.getItem(0).getQuantity();
        // Swiping a closed order's row removes nothing.
        swipeRow(cart(), 0);
        cart().performItemClick(cart().getChildAt(0), 0, 0);
        idle();
        // The picker is hidden and the quantity is shown as text instead.
        assertEquals(View.GONE, picker(productDialog()).getVisibility());
        assertEquals(qty + " producto(s)", dialogText(productDialog(), R.id.quantity));
        addToOrder(productDialog());
        assertEquals(qty, closed.getItem(0).getQuantity());
        assertEquals(closed.getItems().size(), cart().getAdapter().getCount());

        // En la toma de pedidos, un pedido cerrado no ofrece guardarlo ni editarlo
        drawer(2);
        Menu menu = menu();
        for (int id : new int[]{R.id.action_save, R.id.action_close_order, R.id.action_add_note,
                R.id.action_delete_order, R.id.action_discard_all}) {
            assertFalse(menu.findItem(id).isVisible());
        }

        // Copiarlo da un pedido nuevo y abierto con los mismos productos
        choose(menu, R.id.action_copy);
        assertEquals("Copiando el pedido", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof OrderCreationFragment);
        // Id 0 marks a new order not yet saved.
        assertEquals(0, sl.getOrder().getId());
        assertFalse(sl.getOrder().isClosed());
        assertEquals("Nuevo pedido para Almacén Don José", text(R.id.header_title));
        choose(menu(), R.id.action_save);
        StandIn.runStartedServices();
        JSONObject copy = received().getJSONObject(0);
        // The copy keeps the closed order's client, id 1, and its items in the same order.
        assertEquals(1, copy.getLong("c"));
        assertEquals(closed.getItems().size(), copy.getJSONArray("i").length());
        assertEquals(closed.getItem(0).getProductId(), copy.getJSONArray("i").getJSONObject(0).getLong("id"));
    }
}
