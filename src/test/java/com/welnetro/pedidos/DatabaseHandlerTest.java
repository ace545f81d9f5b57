package com.welnetro.pedidos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.util.UtilDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Exercises DatabaseHandler against Robolectric's SQLite. It covers saving, reading, sending,
 * closing and deleting orders; per-item delivery quantities; visits and their points; product
 * codes; and upgrades from older schema versions. setUp clears the app's singletons first, so
 * getInstance opens a fresh handler on each test's new application. Each test builds its data
 * through the handler and checks it by reading it back, once through a raw query on order_item.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private Context context;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHandler.getInstance(context);
    }

    /**
     * Two items, product 7 three times at 2.5 and product 8 once at 10.0, so the total read back
     * is 3 × 2.5 + 1 × 10.0 = 17.5.
     */
    private Order newOrder(long clientId) {
        Order order = new Order(clientId);
        order.addItem(new Order.Item(7, 3, 2.5));
        order.addItem(new Order.Item(8, 1, 10.0));
        return order;
    }

    @Test
    public void orderIsSavedReadBackClosedAndDeleted() {
        Order order = newOrder(5);
        // addOrder gives the order the id that every later call in the test uses.
        db.addOrder(order);

        Order read = db.getOrder(order.getId());
        assertEquals(5, read.getClientId());
        assertEquals(2, read.getItemsCount());
        assertEquals(17.5, read.getTotalPrice(), 0.001);
        assertFalse(read.isClosed());
        // A newly saved order counts as unsent until markOrdersSent is called for it.
        assertEquals(1, db.getUnsentOrders().size());

        db.markOrdersSent(Collections.singletonList(order.getId()));
        assertTrue(db.getUnsentOrders().isEmpty());
        // The order was marked sent just before, so the count of 1 after this call shows that
        // closeOrders makes it unsent again.
        db.closeOrders(Collections.singletonList(order.getId()));
        read = db.getOrder(order.getId());
        assertTrue(read.isClosed());
        assertEquals("closing sends the order again", 1, db.getUnsentOrders().size());

        // Deletion takes two steps: markOrderDeleted keeps the row listed by getDeletedOrders, and
        // only removeOrder drops it, after which getOrder returns null.
        db.markOrderDeleted(order.getId());
        assertEquals(1, db.getDeletedOrders().size());
        db.removeOrder(order.getId());
        assertNull(db.getOrder(order.getId()));
    }

    @Test
    public void savingAnOrderAgainReplacesItsItems() {
        Order order = newOrder(5);
        db.addOrder(order);
        order.removeItem(1);
        // Saving an order that already has an id rewrites its item rows instead of appending to
        // them, so one removed item leaves a count of 1.
        db.addOrder(order);
        assertEquals(1, db.getOrder(order.getId()).getItemsCount());
    }

    @Test
    public void deliveryPartialQuantitiesLandOnTheirOwnItems() {
        db.addOrder(newOrder(5));
        Order second = newOrder(6);
        db.addOrder(second);

        // Only the second order's items are fetched. The raw query below shows the partial
        // quantities landing on that order's rows, while the first order's rows for the same
        // products 7 and 8 stay at 0.
        List<Dispatch.Item> items = db.getDispatchItems(Collections.singletonList(second.getId()));
        items.get(0).setParcialQuantity(1);
        items.get(1).setParcialQuantity(0);
        db.updateOrderItems(items);

        // Rows are ordered by id, which follows insertion, so the expected string lists the first
        // order's two items before the second's.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT id_order, id_product, parcial_quantity FROM order_item ORDER BY id", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getLong(0) == second.getId() ? "second" : "first").append(':')
                    .append(cursor.getLong(1)).append('=').append(cursor.getInt(2)).append(' ');
        }
        cursor.close();
        assertEquals("first:7=0 first:8=0 second:7=1 second:8=0 ", rows.toString());
    }

    @Test
    public void currentVisitAndMarkingAPointDone() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's visit covers a range that doesn't include now, so getCurrentVisit has to
        // pass it over and return today's.
        Visit old = new Visit(UtilDate.getStartOfDay(yesterday.getTime()),
                UtilDate.getEndOfDay(yesterday.getTime()));
        old.addPoint(new Visit.Point(5, 0));
        db.addVisit(old);

        Date now = new Date();
        Visit today = new Visit(UtilDate.getStartOfDay(now), UtilDate.getEndOfDay(now));
        today.addPoint(new Visit.Point(5, 0, 101, false));
        today.addPoint(new Visit.Point(6, 1, 102, false));
        db.addVisit(today);

        Visit current = db.getCurrentVisit();
        assertNotNull(current);
        assertEquals(today.getId(), current.getId());
        assertEquals(2, current.getPointCount());
        assertFalse(current.getPoint(0).isDone());

        // Marking goes by client id, not by point position: client 6 is the second point.
        db.markVisitPointVisited(6);
        current = db.getCurrentVisit();
        for (Visit.Point point : current.getPoints()) {
            assertEquals(point.getClientId() == 6, point.isDone());
        }
        assertFalse("the old visit's point stays pending",
                db.getVisit(old.getId()).getPoint(0).isDone());
        // Asked for today's visit id, this returns two entries, and the first holds the server id
        // 101 that was given to its Point constructor.
        List<Map.Entry<Long, Visit.Point>> points =
                db.getCompletedVisitPoints(Collections.singletonList(today.getId()));
        assertEquals(2, points.size());
        assertEquals(101, points.get(0).getValue().getServerId());
    }

    @Test
    public void aProductCodeKeepsItsLeadingZeros() {
        // The leading zeros check that the code is stored and read as text; if it were stored as a
        // number, "00123" would come back as "123".
        Product product = new Product(5, "Agua", "00123");
        db.addProduct(product);
        assertEquals("00123", db.getProduct(5).getCode());
    }

    /** Databases of version 38 (without comment, barcode, families, photos) and 41 keep their data. */
    @Test
    public void anOlderDatabaseIsUpgradedWithItsData() {
        // Each pass rebuilds a file of an older version under the name the handler uses. onCreate
        // makes the current schema, the 38 pass drops what that version lacked, one unsent order
        // row is inserted, and setVersion stamps the old number. The handler's next call reopens
        // the file, and SQLiteOpenHelper then upgrades it because the version differs.
        for (int version : new int[]{38, 41}) {
            db.close();
            context.deleteDatabase("pedidos");
            SQLiteDatabase old = context.openOrCreateDatabase("pedidos", 0, null);
            db.onCreate(old);
            if (version == 38) {
                old.execSQL("ALTER TABLE visit_point DROP COLUMN comment");
                old.execSQL("ALTER TABLE visit_point DROP COLUMN barcode");
                old.execSQL("ALTER TABLE product DROP COLUMN id_family");
                old.execSQL("DROP TABLE product_family");
                old.execSQL("DROP TABLE photos");
            }
            old.execSQL("INSERT INTO `order` (id_client, timestamp, closed, sent)"
                    + " VALUES (5, '2026-01-02 10:00:00', 0, 0)");
            old.setVersion(version);
            old.close();

            // The row inserted before the upgrade is still there, and adding a visit point and a
            // photo shows the restored columns and tables exist.
            assertEquals(1, db.getUnsentOrders().size());
            Visit visit = new Visit(new Date(), new Date());
            visit.addPoint(new Visit.Point(5, 0, 101, false));
            db.addVisit(visit);
            assertEquals(1, db.getVisit(visit.getId()).getPointCount());
            db.addPhoto("photo.jpg", "PHOTO", 101);
            assertEquals(1, db.getPhotos().size());
        }
    }
}
