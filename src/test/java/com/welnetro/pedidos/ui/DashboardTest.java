/*
 * Drives the dashboard and order-history screens through Robolectric. They use data downloaded
 * from StandIn plus orders saved the way the order screen saves them. Helpers build orders in the
 * ShoppingList singleton and persist them, load the dashboard fragment, and force a layout of the
 * sticky order list so its rows exist. After each UI action the main looper is idled, so posted
 * work and fragment transactions finish before the assertions. Two further tests check, on orders
 * stored straight in the database, the day and week limits behind the sales figures, and the
 * text-size scaling of LadderStatView.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.StartTest;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.BarModel;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tablero e historial de pedidos (trabajos 6 y 12) sobre lo descargado del stand-in del back-end
 * y pedidos tomados en la app.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public StandIn standIn = new StandIn();
    private RootActivity root;
    /**
     * Kept so the activity can be recreated as on a rotation; root must then be reassigned to the
     * new instance.
     */
    private ActivityController<RootActivity> app;

    private void start() throws Exception {
        app = StartTest.startApp();
        root = app.get();
    }

    /** Guarda un pedido como la pantalla de pedidos: lo arma en ShoppingList y lo guarda. */
    private void takeOrder(long clientId, boolean closed, String reason, long... productQtyPrice) {
        DatabaseHandler db = DatabaseHandler.getInstance(root);
        Order order = ShoppingList.getInstance(root).getOrder();
        order.setClientId(clientId);
        order.setClosed(closed);
        order.setReasonForNotBuying(reason);
        // productQtyPrice is read as flat triples of product id, quantity and price. For example,
        // takeOrder(1, false, null, 1, 2, 1850, 8, 10, 4300) adds product 1 twice at 1850 and
        // product 8 ten times at 4300: 3700 + 43000 = 46700. A length not divisible by three
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < productQtyPrice.length; i += 3) {
            ShoppingList.getInstance(root).addItem(new Order.Item(db.getProduct(productQtyPrice[i]),
                    (int) productQtyPrice[i + 1], (double) productQtyPrice[i + 2]), root);
        }
        // Persists the order that was built in the shared ShoppingList.
        UtilData.saveShoppingListOrder(root);
    }

    private void showDashboard() {
        RootActivity.loadContentFragment(root, new DashboardFragment());
        // Lets the fragment transaction commit and the dashboard fill its views before the caller
        // looks them up.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that is due, such as posted callbacks, local broadcasts and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTodaysWorkAndRefreshesWhenDataIsUpdated() throws Exception {
        start();
        PieChart visits = (PieChart) root.findViewById(R.id.visits_chart);
        assertTrue("the pie shows its own label", visits.isUseCustomInnerValue());
        assertEquals("0%", visits.getInnerValueString());
        // Before any order is taken the pie is empty and the ladder shows the downloaded position.
        assertEquals("4º", ((LadderStatView) root.findViewById(R.id.my_position)).getValue());

        // Dos pedidos; al guardar, la toma de pedidos vuelve al tablero. Luego un "no compra", que
        // avisa de datos nuevos con el tablero a la vista
        takeOrder(1, false, null, 1, 2, 1850, 8, 10, 4300);
        takeOrder(2, true, null, 9, 12, 800);
        showDashboard();
        visits = (PieChart) root.findViewById(R.id.visits_chart);
        // Two of the five visit points now have an order: 2 / 5 = 40%.
        assertEquals("40%", visits.getInnerValueString());
        takeOrder(3, true, "Local cerrado");
        // The data-update broadcast, sent while the dashboard is shown, must refresh the same
        // chart instance, which is why visits is not looked up again.
        UpdateDataService.sendUpdateBroadcast(root);
        idle();
        assertEquals("3 de 5 puntos hechos", "60%", visits.getInnerValueString());
        assertEquals(2, visits.getData().size());
        assertEquals(60f, visits.getData().get(0).getValue(), 0.01);
        assertEquals("sin el no compra", "2", text(R.id.visits_text));
        // 46700 from the first order plus 9600 (12 × 800) from the second; the no-buy order adds
        // nothing.
        assertEquals("$56,300.00", text(R.id.money_text));
        // Three distinct products were sold, and the bar chart below counts one of them under each
        // of three labels.
        assertEquals("3 SKU", text(R.id.sku_text));
        List<String> bars = new ArrayList<>();
        for (BarModel bar : ((BarChart) root.findViewById(R.id.sku_chart)).getData()) {
            bars.add(bar.getLegendLabel() + "=" + (int) bar.getValue());
        }
        assertEquals(3, bars.size());
        assertTrue(bars.containsAll(java.util.Arrays.asList("Bebidas=1", "Almacén=1", "Limpieza=1")));
        List<ValueLineSeries> lines = ((ValueLineChart) root.findViewById(R.id.money_chart)).getDataSeries();
        assertEquals(1, lines.size());
        List<ValueLinePoint> days = lines.get(0).getSeries();
        // Seven daily totals, oldest first, with today's 56300 last; the first six do not come
        // from orders taken in this test.
        float[] perDay = {23100, 62400, 22800, 17700, 32400, 42800, 56300};
        for (int i = 0; i < perDay.length; i++) {
            assertEquals(perDay[i], days.get(i).getValue(), 0.01);
        }
        PieChart share = (PieChart) root.findViewById(R.id.sales_percent);
        // 56300 / 379800 ≈ 0.148, which is shown rounded as 15%.
        assertEquals("56300 de 56300 + 323500", "15%", share.getInnerValueString());
        // Only the shape, two-digit hours and minutes, is checked, not a value.
        assertTrue(((LadderStatView) root.findViewById(R.id.my_time)).getValue()
                .matches("\\d\\d:\\d\\d"));

        // Los pedidos suben; la descarga siguiente trae la nueva posición y el tablero se refresca
        StandIn.runStartedServices();
        // The first run sends the new orders. The service started here is run by the second call,
        // so the position it downloads already counts them.
        root.startService(new Intent(root, UpdateDataService.class));
        StandIn.runStartedServices();
        assertEquals("3º", ((LadderStatView) root.findViewById(R.id.my_position)).getValue());
        assertEquals("$56,300.00", text(R.id.money_text));
        ListView list = orderList();
        // Three orders were taken but the list holds two, because the no-buy order is not listed.
        assertEquals(2, list.getAdapter().getCount());
        // Open orders come before closed ones, and each row's texts end with the header of its
        // group.
        assertTrue(StartTest.texts(list.getChildAt(0)), StartTest.texts(list.getChildAt(0))
                .startsWith("Almacén Don José;2 productos, $46,700.00;"));
        assertTrue(StartTest.texts(list.getChildAt(0)).endsWith("Pedidos abiertos;"));
        assertTrue(StartTest.texts(list.getChildAt(1)).startsWith("Kiosco La Esquina;1 producto, $9,600.00;"));
        assertTrue(StartTest.texts(list.getChildAt(1)).endsWith("Pedidos cerrados;"));
    }

    /** El botón de opciones de la fila abre su menú contextual; elige la opción item. */
    private void contextMenu(ListView list, int row, int item, int itemCount) {
        // The row's own options button, not a long press, opens the menu dialog.
        list.getChildAt(row).findViewById(R.id.context_menu_button).performClick();
        idle();
        // The menu is the latest dialog shown. Its item count is checked before clicking, so a
        // wrong menu fails early.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(itemCount, menu.getAdapter().getCount());
        menu.performItemClick(menu.getChildAt(item), item, item);
        idle();
    }

    private void answer(String question, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title tells which confirmation appeared, so an unexpected dialog fails the test
        // instead of being answered.
        assertEquals(question, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private Order row(ListView list, int i) {
        // The adapter's item is the Order itself, so state such as isClosed is read without
        // parsing the row.
        return (Order) list.getAdapter().getItem(i);
    }

    private void back() {
        // Goes back to the previous screen; idling lets the back-stack change finish.
        root.onBackPressed();
        idle();
    }

    @Test
    public void orderHistoryViewsEditsClosesDeletesAndClosesAll() throws Exception {
        start();
        // One closed order and three open ones, all uploaded before the dashboard opens.
        takeOrder(2, true, null, 9, 12, 800);
        takeOrder(1, false, null, 1, 2, 1850);
        takeOrder(3, false, null, 3, 24, 950);
        takeOrder(4, false, null, 10, 6, 1350);
        StandIn.runStartedServices();
        showDashboard();
        ListView list = orderList();
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Expected order: rows 0 to 2 are open and row 3 is the closed one.
            assertEquals("abiertos primero", i == 3, row(list, i).isClosed());
        }

        // Un cerrado se abre para ver, uno abierto para editar
        Order closed = row(list, 3);
        // Tapping the closed order loads that same order into the ShoppingList and shows
        // ShoppingListFragment.
        list.performItemClick(list.getChildAt(3), 3, 3);
        idle();
        assertTrue(StartTest.currentScreen(root) instanceof ShoppingListFragment);
        assertEquals(closed.getId(), ShoppingList.getInstance(root).getOrder().getId());
        back();
        list = orderList();
        Order open = row(list, 0);
        // An open order goes to OrderCreationFragment instead, with the open_panel argument set.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(StartTest.currentScreen(root) instanceof OrderCreationFragment);
        assertTrue(StartTest.currentScreen(root).getArguments().getBoolean("open_panel"));
        assertEquals(open.getId(), ShoppingList.getInstance(root).getOrder().getId());
        // Empties the shared ShoppingList, so the order opened for editing is not left in it after
        // going back.
        ShoppingList.getInstance(root).cleanOrder(root);
        back();

        // Cerrar uno; eliminar otro (cancelar no lo borra)
        list = orderList();
        // On an open row, item 1 of the three-item menu closes the order. After confirming, the
        // list re-sorts and the newly closed order moves down to row 2, behind the two still open.
        contextMenu(list, 0, 1, 3);
        answer("¿Cerrar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(DatabaseHandler.getInstance(root).getOrder(open.getId()).isClosed());
        assertTrue(row(list, 2).isClosed());
        Order deleted = row(list, 0);
        contextMenu(list, 0, 2, 3);
        // Cancelling the delete leaves all four rows; the second attempt confirms and removes one.
        answer("¿Eliminar el pedido?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, list.getAdapter().getCount());
        contextMenu(list, 0, 2, 3);
        answer("¿Eliminar el pedido?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getCount());

        // Cerrar todos, desde el menú de la pantalla, también tras girarla
        root = app.recreate().get();
        idle();
        // The options menu is rebuilt and the looper idled, so the shadow's menu reflects the
        // current screen.
        root.invalidateOptionsMenu();
        idle();
        android.view.MenuItem closeAll = shadowOf(root).getOptionsMenu()
                .findItem(R.id.action_close_all_orders);
        // Visible while open orders exist and hidden once none remain.
        assertTrue(closeAll.isVisible());
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, closeAll);
        answer("¿Cerrar todos los pedidos abiertos?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(closeAll.isVisible());
        list = orderList();
        for (int i = 0; i < 3; i++) {
            assertTrue(row(list, i).isClosed());
        }
        // A closed row's menu has a single item, which opens the order for viewing.
        contextMenu(list, 0, 0, 1);
        assertTrue(StartTest.currentScreen(root) instanceof ShoppingListFragment);

        // Los cambios llegan al back-end
        StandIn.runStartedServices();
        JSONArray orders = new JSONObject(new String(Files.readAllBytes(
                new File(standIn.dir, "data.json").toPath()), "UTF-8")).getJSONArray("orders");
        List<Long> today = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // Only entries without a dd key are collected. Each must have cld set to true, there
            // must be three, and the deleted order's server id must not be among them.
            if (!order.has("dd")) {
                assertTrue(order.getBoolean("cld"));
                today.add(order.getLong("id"));
            }
        }
        assertEquals(3, today.size());
        assertFalse(today.contains(deleted.getServerId()));
    }

    private static java.util.Date day(int days, int h, int m, int sec) {
        // The result keeps the current milliseconds, so day(0, 0, 0, 0) falls in the first second
        // of today and day(-1, 23, 59, 59) in the last second of yesterday.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime();
    }

    private static Order stored(DatabaseHandler db, java.util.Date date, double price, String reason) {
        // Every order is for client 1 with one item at the given price. The order is returned so
        // the caller can use the id it has after being added.
        Order order = new Order(1);
        order.setDate(date);
        order.setReasonForNotBuying(reason);
        order.addItem(new Order.Item(1, 1, price));
        db.addOrder(order);
        return order;
    }

    @Test
    public void todayIsTheCalendarDayAndTheWeekSevenDaysWithoutNoBuyOrDeletedOrders() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DatabaseHandler db = DatabaseHandler.getInstance(activity);
        // Expected: today totals 100 + 200 = 300, without the no-buy 800, the deleted 1600 and the
        // 400 from yesterday's last second. The week's seven points hold 3200 six days ago, 400
        // yesterday and 300 today; the 6400 from seven days ago falls outside.
        stored(db, day(0, 0, 0, 0), 100, null);
        stored(db, new java.util.Date(), 200, null);
        stored(db, day(-1, 23, 59, 59), 400, null);
        stored(db, new java.util.Date(), 800, "Local cerrado");
        db.markOrderDeleted(stored(db, new java.util.Date(), 1600, null).getId());
        stored(db, day(-6, 0, 0, 0), 3200, null);
        stored(db, day(-7, 23, 59, 59), 6400, null);

        assertEquals(300, UtilData.getTodaySales(activity), 0.001);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DashboardChartFragment()).commit();
        idle();
        // Two sales visits today: the no-buy and the deleted orders are not counted.
        assertEquals("2", ((TextView) activity.findViewById(R.id.visits_text)).getText());
        assertEquals("$300.00", ((TextView) activity.findViewById(R.id.money_text)).getText());
        List<ValueLinePoint> days = ((ValueLineChart) activity.findViewById(R.id.money_chart))
                .getDataSeries().get(0).getSeries();
        float[] perDay = {3200, 0, 0, 0, 0, 400, 300};
        for (int i = 0; i < perDay.length; i++) {
            assertEquals(perDay[i], days.get(i).getValue(), 0.01);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void ladderStatSizesFromTheLayoutAreScaledOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LadderStatView stat = new LadderStatView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textSize, "10sp").addAttribute(R.attr.valueSize, "20dp").build());
        // The view is built from an attribute set rather than inflated, so onFinishInflate, which
        // inflation would call, is called here by hand.
        stat.onFinishInflate();
        assertEquals(20f, ((TextView) stat.findViewById(R.id.text)).getTextSize(), 0.01);
        assertEquals(40f, ((TextView) stat.findViewById(R.id.value)).getTextSize(), 0.01);
    }

    private ListView orderList() {
        StickyListHeadersListView sticky = (StickyListHeadersListView) root.findViewById(R.id.order_list);
        // A real measure and layout at 320 × 800 make the wrapped ListView create its row views;
        // without them, getChildAt would find no rows.
        sticky.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sticky.layout(0, 0, 320, 800);
        // The rows and the adapter belong to the wrapped ListView, not to the sticky-header
        // container.
        return sticky.getWrappedList();
    }
}
