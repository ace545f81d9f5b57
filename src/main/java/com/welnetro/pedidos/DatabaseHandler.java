/*
 * Keeps the app's local SQLite store of products, product families, price lists, clients, orders,
 * visits and their points, daily stats, stages, dispatch statuses, payment methods and photos, and
 * converts between table rows and the data objects. One shared SQLiteOpenHelper builds the schema
 * in onCreate, which onUpgrade and clearDB also call, and the data methods reach the connection
 * through getDatabase with the stored application context. Parent rows (orders, price lists,
 * visits) are written first, and their child rows are then written under the id that write
 * returned, after the old children are deleted when an existing row was overwritten. Reads query
 * the parent table and then load each parent's children with a separate query. Batch sync methods
 * wrap their inserts in one transaction, and several of them delete rows missing from the batch
 * before that transaction ends. Paged reads share one pattern: a limit above 0 becomes an
 * "offset,limit" clause, and 0 means no paging.
 */
package com.welnetro.pedidos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Photo;
import com.welnetro.pedidos.data.PriceList;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.ProductFamily;
import com.welnetro.pedidos.data.Stage;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.util.UtilDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used as one instance per process through getInstance, so all callers share the helper and its
 * single cached connection.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Schema version given to SQLiteOpenHelper. Opening a file stored with a lower version calls
	 * onUpgrade with that old number, so raising this needs a matching case there for the version
	 * being left; otherwise the default branch drops the tables.
	 */
	private static final int DATABASE_VERSION = 42;

	/**
	 * Name of the database file. clearDB deletes the file by this name, and getDatabase logs its
	 * path when opening fails.
	 */
	private static final String dbName = "pedidos";

	/**
	 * Application context captured at construction and passed to getDatabase by the data methods.
	 */
	private Context context;

	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static DatabaseHandler mInstance = null;

	/**
	 * Builds the helper on the first call only; later calls return the same object whatever
	 * context they pass. Storing the application context rather than ctx keeps the helper from
	 * holding on to an Activity.
	 */
	public static DatabaseHandler getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DatabaseHandler(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The null cursor factory selects the default cursors. Nothing is opened here: the file is
	 * created or upgraded on the first getWritableDatabase call.
	 */
	private DatabaseHandler(Context context) {
		super(context, dbName, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Called by SQLiteOpenHelper for a new file, and called directly by onUpgrade and clearDB.
	 * Every CREATE uses IF NOT EXISTS, so on an existing database it only adds the tables and
	 * indexes that are missing. A failing statement skips all the ones after it, and the exception
	 * is logged, not rethrown.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		QLog.d("DB onCreate");
		try {
			// Product ids are supplied by the caller, not generated. addProduct and addProducts
			// always bind id, so a write with a known id replaces that product.
			db.execSQL("CREATE TABLE IF NOT EXISTS `product` (id INTEGER PRIMARY KEY," +
					"name STRING NOT NULL," +
					"code TEXT NOT NULL," +
					"img STRING," +
					"stock INTEGER," +
					"grouping STRING DEFAULT NULL," +
					"id_family INTEGER NOT NULL DEFAULT 0," +
					"flags INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS `price_list` (" +
					"id INTEGER PRIMARY KEY," +
					"code STRING NOT NULL," +
					"description STRING NOT NULL)");

			// One row per product in a list. price is declared STRING; addPriceListItems binds it
			// as a double and cursorRowToPriceListItem reads it with getDouble.
			db.execSQL("CREATE TABLE IF NOT EXISTS `price_list_item` (" +
					"id INTEGER PRIMARY KEY," +
					"id_list INTEGER NOT NULL," +
					"id_product INTEGER NOT NULL," +
					"price STRING NOT NULL)");
			// Serves getPriceListItems and deletePriceListItems, which both select by id_list.
			db.execSQL("CREATE INDEX IF NOT EXISTS listId ON `price_list_item` (id_list);");

			// id is the local row id. id_server is UNIQUE, so a REPLACE that carries an existing
			// server id deletes the old row first; addClients relies on this to update clients.
			db.execSQL("CREATE TABLE IF NOT EXISTS `client` (id INTEGER PRIMARY KEY," +
					"id_server INTEGER UNIQUE DEFAULT 0," +
					"code TEXT NOT NULL," +
					"name STRING NOT NULL," +
					"type STRING DEFAULT NULL," +
					"logo STRING," +
					"address STRING," +
					"latitude TEXT NOT NULL," +
					"longitude TEXT NOT NULL," +
					"censed TEXT DEFAULT NULL," +
					"note STRING DEFAULT NULL," +
					"deleted INTEGER NOT NULL DEFAULT 0)");

			// Links a client to its price lists. id_client holds the client's server id, because
			// addClients writes the links with serverId and getClients reads them back through
			// column id_server. The unique index rejects the same pair twice.
			db.execSQL("CREATE TABLE IF NOT EXISTS `client_price_list` (" +
					"id INTEGER PRIMARY KEY," +
					"id_client INTEGER NOT NULL," +
					"id_list INTEGER NOT NULL)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS clientList ON `client_price_list` (id_client,id_list);");

			// order is an SQL keyword, so every statement quotes this table name in backquotes.
			// timestamp is text in yyyy-MM-dd HH:mm:ss form, which sorts in time order, so BETWEEN
			// ranges and ORDER BY timestamp work directly on the text. deleted marks a soft
			// delete: the row stays until removeOrders or removeOrder runs.
			db.execSQL("CREATE TABLE IF NOT EXISTS `order` (id INTEGER PRIMARY KEY," +
					"id_server INTEGER UNIQUE DEFAULT NULL," +
					"id_client INTEGER NOT NULL," +
					"timestamp TEXT NOT NULL," +
					"closed INTEGER NOT NULL," +
					"sent INTEGER NOT NULL," +
					"latitude TEXT DEFAULT NULL," +
					"longitude TEXT DEFAULT NULL," +
					"reason_for_not_buying TEXT DEFAULT NULL," +
                    "note TEXT DEFAULT NULL," +
                    "price_list INTEGER NOT NULL DEFAULT 0," +
					"id_visit_point INTEGER NOT NULL DEFAULT 0," +
					"stageId INTEGER NOT NULL DEFAULT 1," +
					"deleted INTEGER NOT NULL DEFAULT 0)");
			// Serves the timestamp ranges of getOrdersInPeriod and the newest-first ordering in
			// getOrders.
			db.execSQL("CREATE INDEX IF NOT EXISTS timestamp ON `order` (timestamp);");

			// parcial_quantity is written only by updateOrderItems; the item writers leave it at
			// its default 0. price is declared INTEGER but receives Double.toString text, which
			// SQLite's integer affinity may store as a number; cursorRowToOrderItem reads it back
			// with getString and Double.parseDouble either way.
			db.execSQL("CREATE TABLE IF NOT EXISTS `order_item` (" +
					"id INTEGER PRIMARY KEY," +
					"id_order INTEGER NOT NULL," +
					"id_product INTEGER NOT NULL," +
					"quantity INTEGER NOT NULL," +
					"parcial_quantity INTEGER NOT NULL DEFAULT 0," +
					"price INTEGER)");
			// Serves getOrderItems, getDispatchItems and deleteOrderItems, which all select by
			// id_order.
			db.execSQL("CREATE INDEX IF NOT EXISTS orderId ON `order_item` (id_order);");

			// start and end are optional text timestamps in the same format as orders; optimized
			// holds 1 or 0.
			db.execSQL("CREATE TABLE IF NOT EXISTS `visit` (" +
                    "id INTEGER PRIMARY KEY," +
                    "start TEXT," +
                    "end TEXT," +
                    "optimized INTEGER NOT NULL DEFAULT 0)");

            // One stop of a visit. `order` is the stop's position in the route and needs
            // backquotes because it is a keyword. done_timestamp stays NULL until the point is
            // marked visited. sent becomes 1 once markVisitPointSent has run for its visit. Rows
            // with id_visit 0 come from updateVisitPointDispatch when there is no server point.
            db.execSQL("CREATE TABLE IF NOT EXISTS `visit_point` (id INTEGER PRIMARY KEY," +
                    "id_server INTEGER UNIQUE DEFAULT NULL," +
                    "id_visit INTEGER NOT NULL," +
                    "id_client INTEGER NOT NULL," +
                    "`order` INTEGER," +
                    "done_timestamp TEXT DEFAULT NULL," +
					"sent INTEGER NOT NULL," +
					"id_dispatch_status INTEGER," +
					"id_payment_method INTEGER," +
					"signature TEXT," +
					"signature_name TEXT," +
					"comment TEXT," +
					"barcode TEXT," +
					"campo1 INTEGER," +
					"campo2 INTEGER," +
					"campo3 INTEGER," +
                    "latitude TEXT DEFAULT NULL," +
					"longitude TEXT DEFAULT NULL)");
			// Serves the per-visit reads, deletes and updates on visit_point.
			db.execSQL("CREATE INDEX IF NOT EXISTS visitId ON `visit_point` (id_visit);");

			// Daily statistics: one text value per code and day.
			db.execSQL("CREATE TABLE IF NOT EXISTS `stat` (id INTEGER PRIMARY KEY," +
					"code TEXT NOT NULL," +
					"date TEXT NOT NULL," +
					"value TEXT NOT NULL)");

			// With this unique index, addStat's REPLACE keeps one value per code per day, so a
			// second write for the same code and day overwrites the first.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS code_date ON `stat` (code,date);");

			// Stage names by id; addStages fills this table and getStage reads it.
			db.execSQL("CREATE TABLE IF NOT EXISTS `stages` (id INTEGER PRIMARY KEY, name STRING NOT NULL)");

			// product_dispatched holds 1 or 0, as written by addDispatchStatuses.
			db.execSQL("CREATE TABLE IF NOT EXISTS `dispatch_status` (id INTEGER PRIMARY KEY," +
					"description STRING NOT NULL," +
					"description2 STRING," +
					"product_dispatched INTEGER NOT NULL DEFAULT 0)");

			db.execSQL("CREATE TABLE IF NOT EXISTS `payment_methods` (id INTEGER PRIMARY KEY, description STRING NOT NULL)");

			// id_visit holds a visit point id. 0 means the photo is not attached yet, and
			// getPhotos skips such rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS `photos` (id INTEGER PRIMARY KEY, " +
					"path STRING NOT NULL, " +
					"type STRING NOT NULL," +
					"id_visit INTEGER NOT NULL DEFAULT 0)");

			// last_sync holds the timestamp text of the addProductsFamilies run that last wrote
			// the row. Rows from earlier runs are deleted at the end of each run.
			db.execSQL("CREATE TABLE IF NOT EXISTS `product_family` (id INTEGER PRIMARY KEY," +
					"grouping STRING NOT NULL," +
					"name STRING NOT NULL," +
					"last_sync STRING NOT NULL)");
        } catch (SQLiteException e) {
			// Because every statement uses IF NOT EXISTS, a later onCreate call, such as the one
			// in onUpgrade or clearDB, resumes where a failed run stopped.
			QLog.d("Database create exception: " + e.getMessage());
		}
	}

	/**
	 * SQLiteOpenHelper runs this inside its own transaction when the file's stored version is
	 * lower than DATABASE_VERSION, and it stores the new version only if this returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		QLog.d("Database upgrade");

		// The steps run from the one matching oldVersion through the last (36 and 37 share one,
		// 39 has none of its own, 41 is already current). Any other old version drops the listed
		// tables. onCreate then recreates whatever is missing, since all its tables and indexes
		// use IF NOT EXISTS.
		switch(oldVersion) {
			// Version 35 stored an older client layout. The table is dropped and rebuilt, so every
			// stored client is lost, and control then falls into the steps from 36 on.
			case 35:
				db.execSQL("DROP TABLE IF EXISTS `client`");
				db.execSQL("CREATE TABLE IF NOT EXISTS `client` (id INTEGER PRIMARY KEY," +
						"id_server INTEGER UNIQUE DEFAULT 0," +
						"code TEXT NOT NULL," +
						"name STRING NOT NULL," +
						"type STRING DEFAULT NULL," +
						"logo STRING," +
						"address STRING," +
						"latitude TEXT NOT NULL," +
						"longitude TEXT NOT NULL," +
						"censed TEXT DEFAULT NULL," +
						"note STRING DEFAULT NULL," +
						"deleted INTEGER NOT NULL DEFAULT 0)");
			case 36:
			case 37:
				// SQLite accepts ADD COLUMN with NOT NULL only when a default is given; that
				// default also fills the existing rows with 0.
				db.execSQL("ALTER TABLE `order` ADD COLUMN `id_visit_point` INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `order_item` ADD COLUMN `parcial_quantity` INTEGER NOT NULL DEFAULT 0");
			case 38:
				// Adds the comment column that the visit point mappers read.
				db.execSQL("ALTER TABLE `visit_point` ADD COLUMN `comment` TEXT");
			case 39:
			case 40:
				// Existing products get family 0 through the column default of the ALTER below.
				db.execSQL("ALTER TABLE `visit_point` ADD COLUMN `barcode` TEXT");
				db.execSQL("CREATE TABLE IF NOT EXISTS `product_family` (id INTEGER PRIMARY KEY," +
						"grouping STRING NOT NULL," +
						"name STRING NOT NULL," +
						"last_sync STRING NOT NULL)");
				db.execSQL("ALTER TABLE `product` ADD COLUMN `id_family` INTEGER NOT NULL DEFAULT 0");
			// A stored version of 41 needs no step; the break keeps it out of the default branch.
			case 41:
				break;
			// Any version without a case, whether older than 35 or unknown, loses the data of
			// these tables, and onCreate below rebuilds them empty.
			default:
				db.execSQL("DROP TABLE IF EXISTS `product`");
				db.execSQL("DROP TABLE IF EXISTS `price_list`");
				db.execSQL("DROP TABLE IF EXISTS `price_list_item`");
				db.execSQL("DROP TABLE IF EXISTS `client`");
                db.execSQL("DROP TABLE IF EXISTS `client_price_list`");
				db.execSQL("DROP TABLE IF EXISTS `order`");
				db.execSQL("DROP TABLE IF EXISTS `order_item`");
                db.execSQL("DROP TABLE IF EXISTS `visit`");
				db.execSQL("DROP TABLE IF EXISTS `visit_point`");
				db.execSQL("DROP TABLE IF EXISTS `stat`");
				db.execSQL("DROP TABLE IF EXISTS `stages`");
				db.execSQL("DROP TABLE IF EXISTS `dispatch_status`");
				db.execSQL("DROP TABLE IF EXISTS `photos`");
		}

		onCreate(db);
	}

	/**
	 * Empties all local data. The database file is deleted by name, then the listed tables are
	 * dropped through the helper's writable connection and onCreate rebuilds the schema. Only
	 * SQLiteExceptions are caught, and they are only logged. The context argument is used here
	 * instead of the stored one.
	 */
	public  void clearDB(Context context) {
		QLog.d("Clearing DB");
		context.deleteDatabase(dbName);
		try {
			SQLiteDatabase db = getDatabase(context);
			db.execSQL("DROP TABLE IF EXISTS `product`");
			db.execSQL("DROP TABLE IF EXISTS `price_list`");
			db.execSQL("DROP TABLE IF EXISTS `price_list_item`");
			db.execSQL("DROP TABLE IF EXISTS `client`");
            db.execSQL("DROP TABLE IF EXISTS `client_price_list`");
			db.execSQL("DROP TABLE IF EXISTS `order`");
			db.execSQL("DROP TABLE IF EXISTS `order_item`");
            db.execSQL("DROP TABLE IF EXISTS `visit`");
			db.execSQL("DROP TABLE IF EXISTS `visit_point`");
			db.execSQL("DROP TABLE IF EXISTS `stat`");
			db.execSQL("DROP TABLE IF EXISTS `stages`");
			db.execSQL("DROP TABLE IF EXISTS `dispatch_status`");
			db.execSQL("DROP TABLE IF EXISTS `photos`");
			onCreate(db);
		} catch (SQLiteException e) {
			QLog.d("Exception Clearing DB: " + e.getMessage());
		}
	}

	/**
	 * SQLiteOpenHelper keeps the writable connection open once created, so the many calls to this
	 * method reuse one connection instead of opening new ones. If opening throws SQLiteException,
	 * the message and the file path are logged and null is returned.
	 */
	private SQLiteDatabase getDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException e) {
            String path = context.getDatabasePath(dbName).getPath();
            QLog.d("SQLite Exception " + e.getMessage() + ", delete " + path);
            QLog.d(e.getMessage());
        }
        return db;
	}

	/**
	 * Returns the number of rows deleted.
	 */
	private int deleteFromTable(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getDatabase(context);
		return db.delete(table, whereClause, whereArgs);
	}

	/* Product related methods */

	public void addProduct(Product product) {
		// Writes one product with REPLACE. Because id is the primary key and is always given, an
		// existing row with that id is deleted and the new one inserted. id_family is not among
		// the values, so a replaced row takes the column default 0. On success the returned row
		// id, which equals the given id, is stored back on the product.
		SQLiteDatabase db = getDatabase(context);

		ContentValues values = new ContentValues();
		values.put("id", product.getId());
		values.put("name", product.getName());
		values.put("code", product.getCode());
		values.put("img", product.getImg());
		values.put("stock", product.getStock());
		values.put("grouping", product.getGrouping());
		values.put("flags", product.getFlags());

		long productId = db.replace("product", null, values);
		if (productId > -1) {
			product.setId(productId);
		}
	}

	/**
	 * Bulk form of addProduct, used for a full catalogue. All rows go in one transaction, so the
	 * batch commits all or nothing, and one compiled statement is reused for every row.
	 */
	public void addProducts(Collection<Product> products) {
		SQLiteDatabase db = getDatabase(context);
		// InsertHelper compiles one statement for the table and reuses it; column indexes are
		// looked up once, before the loop.
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "product");

		// The transaction starts before any row is written. setTransactionSuccessful is reached
		// only if the loop finishes, and endTransaction in finally then commits; otherwise it
		// rolls back.
		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int nameColumn = ih.getColumnIndex("name");
        final int codeColumn = ih.getColumnIndex("code");
        final int imgColumn = ih.getColumnIndex("img");
        final int stockColumn = ih.getColumnIndex("stock");
        final int groupingColumn = ih.getColumnIndex("grouping");
		final int flagsColumn = ih.getColumnIndex("flags");
		final int idFamilyColumn = ih.getColumnIndex("id_family");

		try {
            for (Product product : products) {
                // prepareForReplace clears the previous row's bindings and makes execute run
                // INSERT OR REPLACE, so an existing product with the same id is overwritten.
                ih.prepareForReplace();

                final long id = product.getId();
                final String name = product.getName();
                final String code = product.getCode();
                final String img = product.getImg();
                final int stock = product.getStock();
                final String grouping = product.getGrouping();
				final int flags = product.getFlags();
				final long id_family = product.getIdFamily();

				ih.bind(idColumn, id);
                // name and code are NOT NULL, so a null becomes an empty string instead of failing
                // the row.
                ih.bind(nameColumn, name == null ? "" : name);
                ih.bind(codeColumn, code == null ? "" : code);
                // img and grouping are left unbound when null, which stores NULL because
                // prepareForReplace cleared the bindings.
                if (img != null) {
                    ih.bind(imgColumn, img);
                }
                ih.bind(stockColumn, stock);
                if (grouping != null) {
                    ih.bind(groupingColumn, grouping);
                }
				ih.bind(flagsColumn, flags);
				ih.bind(idFamilyColumn, id_family);

				// execute returns the new row id, or -1 when the row failed; a failed row does not
				// stop the loop.
				final long productId = ih.execute();
				if (productId > -1) {
					product.setId(productId);
				}
            }
            db.setTransactionSuccessful();
        } finally {
			ih.close();
            db.endTransaction();
        }
	}

	/**
	 * An id of 0 returns null without querying. Otherwise the shared query runs with a bound id
	 * argument and limit 1.
	 */
	public Product getProduct(long id) {
		Product product = null;
		if (id != 0) {
			String selection = "id=?";
			String[] selectionArgs = {Long.toString(id)};
			List<Product> products = getProducts(selection, selectionArgs, 1, 0);
			if (products.size() > 0) {
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Selects the given product ids with a literal IN list; ids 4 and 9 give id IN (4,9). The
	 * result is sorted by name, not by the order of ids, and ids with no row are simply absent. An
	 * empty collection returns an empty list without a query.
	 */
	public List<Product> getProducts(Collection<Long> ids) {
		List<Product> products;
		if (ids.size() == 0) {
			products = new ArrayList<>();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("id IN (");
			boolean first = true;
			for (Long id : ids) {
				if (!first) {
					builder.append(",");
				}
				builder.append(id.toString());
				first = false;
			}
			builder.append(")");
			products = getProducts(builder.toString(), null, 0, 0);
		}

		return products;
	}

	/**
	 * Unpaged form of the three-argument overload.
	 */
	public List<Product> getPriceListProducts(PriceList list) {
		return getPriceListProducts(list, 0, 0);
	}

	/**
	 * Collects the product ids of the list's items into an IN clause and pages over the matching
	 * products sorted by name, so limit and offset count products found, not items. Products
	 * missing from the product table are skipped without notice. A list without items gives an
	 * empty result without a query.
	 */
	public List<Product> getPriceListProducts(PriceList list, int limit, int offset) {
		Map<Long, PriceList.Item> items = list.getItems();

		List<Product> products;
		if (items.size() == 0) {
			products = new ArrayList<>();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("id IN (");
			boolean first = true;
			for (PriceList.Item item : items.values()) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(item.getProductId()));
				first = false;
			}
			builder.append(")");
			products = getProducts(builder.toString(), null, limit, offset);
		}

		return products;
	}

	/**
	 * Works like getPriceListProducts, narrowed by name words and product families. For filter
	 * "red wine" and families 3 and 5 the selection becomes id IN (...) AND name LIKE '%red%' AND
	 * name LIKE '%wine%' AND id_family IN (3,5), so every word must occur somewhere in the name.
	 * SQLite's LIKE ignores ASCII case by default. A null filter or a null family list drops that
	 * part of the condition.
	 */
	public List<Product> getFilteredPriceListProducts(String filter, PriceList list, int limit, int offset, ArrayList<Long> familyIDs) {
		Map<Long, PriceList.Item> items = list.getItems();

		List<Product> products;
		if (items.size() == 0) {
			products = new ArrayList<>();
		} else {
			StringBuilder builder = new StringBuilder();
			String filterQuery = "";
			builder.append("id IN (");
			boolean first = true;
			for (PriceList.Item item : items.values()) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(item.getProductId()));
				first = false;
			}
			builder.append(")");
			if(filter != null){
				// Each word separated by spaces is its own LIKE term, so the words match in any
				// order. Single quotes are doubled so each term stays inside its SQL string literal.
				String[] filterArray = filter.split("\\s+");
				for (String it: filterArray) {
					filterQuery += " AND name LIKE '%"+it.replace("'", "''")+"%' ";
				}
			}
			if(familyIDs != null){
			    String familyIdsString = implodeWithParenthesis(familyIDs);
				filterQuery += " AND id_family IN "+ familyIdsString;
			}

			// filterQuery is either empty or begins with AND, so it can follow the IN clause
			// directly.
			String selection = builder.toString() + " " + filterQuery;

			products = getProducts(selection, null, limit, offset);
		}

		return products;
	}

	/**
	 * All products sorted by name and paged; a limit of 0 returns all of them.
	 */
	public List<Product> getProducts(int limit, int offset) {
		return getProducts(null, null, limit, offset);
	}

	/**
	 * Unpaged, and without a family filter.
	 */
	public List<Product> getFilteredProducts(String filter) {
		return getFilteredProducts(filter, 0, 0, null);
	}

	/**
	 * Builds the same word and family conditions as getFilteredPriceListProducts, over the whole
	 * catalogue. The seed "1" is an always-true term, so each condition can be appended with AND;
	 * for filter "oil" and family list [2] the selection is 1 AND name LIKE '%oil%' AND id_family
	 * IN (2). With both arguments null the selection stays null and every product is returned.
	 */
	public List<Product> getFilteredProducts(String filter, int limit, int offset, ArrayList<Long> familyIDs) {
		String filterQuery = null;
		if(filter != null){
			filterQuery = "1";
			String[] filterArray = filter.split("\\s+");
			for (String it: filterArray) {
				filterQuery += " AND name LIKE '%"+it.replace("'", "''")+"%' ";
			}
		}
		if(familyIDs != null){
			String familyIdsString = implodeWithParenthesis(familyIDs);
			if (filterQuery == null) {
				filterQuery = "1";
			}
			filterQuery += " AND id_family IN "+ familyIdsString;
		}

		return getProducts(filterQuery, null, limit, offset);
	}

	/**
	 * Shared product query. The limit clause uses SQLite's "offset,count" form: limit 20 with
	 * offset 40 gives "40,20", which skips 40 rows and returns the next 20. A limit of 0 leaves
	 * the clause out, and the offset is then ignored. Rows are ordered by name, and the column
	 * order here is the order in which cursorRowToProduct reads by index.
	 */
	private List<Product> getProducts(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<Product> products = new ArrayList<>();

		String[] columns = {"id", "name", "code", "img", "stock", "grouping", "flags", "id_family"};

		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("product", columns, selection,
				selectionArgs, null, null, "name", limitStr);
		if (cursor.moveToFirst()) {
			do {
                products.add(cursorRowToProduct(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return products;
	}

	/**
	 * Reads by position, matching the columns array of getProducts. The values passed to the
	 * constructor are all overwritten.
	 */
	private Product cursorRowToProduct(Cursor cursor) {
		Product product = new Product(0, "");
		product.setId(cursor.getLong(0));
		product.setName(cursor.getString(1));
		product.setCode(cursor.getString(2));
		product.setImg(cursor.getString(3));
		product.setStock(cursor.getInt(4));
		product.setGrouping(cursor.getString(5));
		product.setFlags(cursor.getInt(6));
		product.setIdFamily(cursor.getLong(7));
		return product;
	}

	/* Product families related methods */

	public void addProductsFamilies(List<ProductFamily> productsFamilies) {
		// Replaces the family table with the given list. Every row written in this run gets the
		// same last_sync stamp, and afterwards every row with a different stamp is deleted.
		QLog.d("Adding products families to db");

		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "product_family");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int groupingColumn = ih.getColumnIndex("grouping");
		final int nameColumn = ih.getColumnIndex("name");
		final int lastSyncColumn = ih.getColumnIndex("last_sync");

		// One stamp for the whole run, taken before the loop, so all rows of this run compare
		// equal in deleteUnsyncedProductFamilies.
		String syncDate = UtilDate.timestampToString(new Date());

		try {
			for (ProductFamily productFamily : productsFamilies) {
				ih.prepareForReplace();

				final long id = productFamily.getId();
				final String grouping = productFamily.getGrouping();
				final String name = productFamily.getName();

				ih.bind(idColumn, id);
				ih.bind(groupingColumn, grouping);
				ih.bind(nameColumn, name);
				ih.bind(lastSyncColumn, syncDate);
				ih.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			// The cleanup runs in finally but before endTransaction, so it is part of the same
			// transaction. It commits with the inserts after a complete loop, and it is rolled
			// back with them if the loop threw.
			deleteUnsyncedProductFamilies(syncDate);
			ih.close();
			db.endTransaction();
		}
	}

	/**
	 * Deletes every family whose last_sync is not exactly syncDate, that is, every row not written
	 * by the current run.
	 */
	private void deleteUnsyncedProductFamilies(String syncDate) {
		String whereClause = "last_sync !=?";
		String[] whereArgs = {syncDate};
		deleteFromTable("product_family", whereClause, whereArgs);
	}

	/**
	 * All families sorted by grouping; last_sync is not read.
	 */
	public List<ProductFamily> getProductFamilies() {
		SQLiteDatabase db = getDatabase(context);
		List<ProductFamily> productFamilies = new ArrayList<>();

		String[] columns = {"id", "grouping", "name"};

		Cursor cursor = db.query("product_family", columns, null,
				null, null, null, "grouping", null);
		if (cursor.moveToFirst()) {
			do {
				productFamilies.add(cursorRowToProductFamily(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return productFamilies;
	}

	private ProductFamily cursorRowToProductFamily(Cursor cursor) {
		Long id = cursor.getLong(0);
		String grouping = cursor.getString(1);
		String name = cursor.getString(2);

		return new ProductFamily(id, grouping, name);
	}

	/* Order related methods */

	public void addOrder(Order order) {
		// Saves one order and rewrites its items. A missing date is set to now, both in the row
		// and on the object. A positive id keeps the row id, so REPLACE overwrites that order,
		// while id 0 lets SQLite assign a new one. deleted is always written as 0, so saving a
		// soft-deleted order brings it back into the default reads.
		SQLiteDatabase db = getDatabase(context);

		ContentValues values = new ContentValues();
		// Timestamp text format shared by all order, visit and point readers and writers in this
		// class.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = order.getDate();
        long oldId = order.getId();
		long serverId = order.getServerId();
		LatLng latLng = order.getLatLng();
		String reasonForNotBuying = order.getReasonForNotBuying();
		String orderNote = order.getNote();
		long priceList = order.getPriceList();
		long stageId = order.getStageId();
		long visitPointId = order.getVisitPointId();

		if (date == null) {
			date = new Date(System.currentTimeMillis());
			order.setDate(date);
		}

		if (oldId > 0) {
			values.put("id", oldId);
		}
		// A server id of 0 means not yet known. Leaving it out stores the column default NULL,
		// which the unique index allows on many rows.
		if (serverId > 0) {
			values.put("id_server", serverId);
		}
		values.put("id_client", order.getClientId());
		values.put("timestamp", sdf.format(date));
		// ContentValues stores Booleans as 1 or 0.
		values.put("closed", order.isClosed());
		values.put("sent", order.isSent());
        values.put("deleted", 0);
		if (latLng != null) {
			values.put("latitude", latLng.latitude);
		}
		if (latLng != null) {
			values.put("longitude", latLng.longitude);
		}
		if (reasonForNotBuying != null) {
			values.put("reason_for_not_buying", reasonForNotBuying);
		}
		if (orderNote != null) {
			values.put("note", orderNote);
		}
		// A stage of 0 is left out, so the column default 1 applies.
		if (stageId != 0) {
			values.put("stageId", stageId);
		}
		if (visitPointId != 0) {
			values.put("id_visit_point", visitPointId);
		}
		values.put("price_list", priceList);
		QLog.d("Values: " + values.toString());

		try {
			// replaceOrThrow raises SQLiteException on a constraint failure instead of returning
			// -1. The catch below only logs it, so the caller is not told.
			long orderId = db.replaceOrThrow("`order`", null, values);
			if (orderId > -1) {
				// The returned id equals the old one only when an existing order was overwritten;
				// its old items are deleted first so that addOrderItems does not add them a second
				// time. Items are written after the order because they need its final id.
				if (orderId == oldId) {
					deleteOrderItems(oldId);
				}
				order.setId(orderId);
				addOrderItems(orderId, order.getItems());
			} else {
				QLog.d("Error while inserting order");
			}
		} catch (SQLiteException e) {
			QLog.d(e.getMessage());
		}
	}

	/**
	 * Batch form of addOrder. All orders and their items share one transaction, because
	 * addOrderItems runs its inserts on the same connection inside it. Columns that are not bound
	 * for an order, such as id, stageId or id_visit_point, receive NULL or their column default,
	 * as in addOrder.
	 */
	public void addOrders(Collection<Order> orders) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "`order`");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int serverIdColumn = ih.getColumnIndex("id_server");
		final int clientColumn = ih.getColumnIndex("id_client");
		final int timestampColumn = ih.getColumnIndex("timestamp");
		final int closedColumn = ih.getColumnIndex("closed");
		final int sentColumn = ih.getColumnIndex("sent");
		final int latitudeColumn = ih.getColumnIndex("latitude");
		final int longitudeColumn = ih.getColumnIndex("longitude");
		final int reasonForNotBuyingColumn = ih.getColumnIndex("reason_for_not_buying");
		final int orderNoteColumn = ih.getColumnIndex("note");
		final int priceListColumn = ih.getColumnIndex("price_list");
		final int stageIdColumn = ih.getColumnIndex("stageId");
		final int visitPointIdColumn = ih.getColumnIndex("id_visit_point");

		try {
			for (Order order : orders) {
				ih.prepareForReplace();

                long oldId = order.getId();
				long serverId = order.getServerId();
				long clientId = order.getClientId();
				Date date = order.getDate();
				boolean closed = order.isClosed();
				boolean sent = order.isSent();
				LatLng latLng = order.getLatLng();
				String reasonForNotBuying = order.getReasonForNotBuying();
				String orderNote = order.getNote();
				long priceList = order.getPriceList();
				long stageId = order.getStageId();
				long visitPointId = order.getVisitPointId();

				if (date == null) {
					date = new Date(System.currentTimeMillis());
					order.setDate(date);
				}

                if (oldId > 0) {
                    ih.bind(idColumn, oldId);
                }
				if (serverId > 0) {
					ih.bind(serverIdColumn, serverId);
				}
				ih.bind(clientColumn, clientId);
				ih.bind(timestampColumn, sdf.format(date));
                // bind with a boolean stores 1 or 0.
                ih.bind(closedColumn, closed);
				ih.bind(sentColumn, sent);
				if (latLng != null) {
					ih.bind(latitudeColumn, latLng.latitude);
				}
				if (latLng != null) {
					ih.bind(longitudeColumn, latLng.longitude);
				}
				if (reasonForNotBuying != null) {
					ih.bind(reasonForNotBuyingColumn, reasonForNotBuying);
				}
				if (orderNote != null) {
					ih.bind(orderNoteColumn, orderNote);
				}
				if (stageId != 0) {
					ih.bind(stageIdColumn, stageId);
				}
				if (visitPointId != 0) {
					ih.bind(visitPointIdColumn, visitPointId);
				}
				ih.bind(priceListColumn, priceList);

				long orderId = ih.execute();
				if (orderId > -1) {
                    // Same rule as addOrder: only an overwritten order has stale items to delete
                    // before the new ones are written.
                    if (orderId == oldId) {
                        deleteOrderItems(oldId);
                    }
					order.setId(orderId);
					addOrderItems(orderId, order.getItems());
				}
            }
			db.setTransactionSuccessful();
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

	/**
	 * Single-row insert of one item through ContentValues; parcial_quantity takes its default 0.
	 */
	private void addOrderItem(long orderID, Order.Item item) {
		SQLiteDatabase db = getDatabase(context);

		ContentValues values = new ContentValues();
		values.put("id_order", orderID);
		values.put("id_product", item.getProductId());
		values.put("quantity", item.getQuantity());
		values.put("price", item.getPrice());

		db.insert("order_item", null, values);
	}

	/**
	 * Inserts one order_item row per item under orderId. It opens no transaction of its own:
	 * called from addOrders it joins that transaction, and called from addOrder each insert
	 * commits by itself. The price goes in as Double.toString text, so 12.5 becomes "12.5".
	 */
	private void addOrderItems(long orderId, Collection<Order.Item> items) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "order_item");

		final int orderIdColumn = ih.getColumnIndex("id_order");
		final int productIdColumn = ih.getColumnIndex("id_product");
		final int quantityColumn = ih.getColumnIndex("quantity");
		final int priceColumn = ih.getColumnIndex("price");

		try {
			for (Order.Item item : items) {
				// prepareForInsert makes execute run a plain INSERT, since item rows have no id of
				// their own to match; each row gets a fresh id.
				ih.prepareForInsert();

				final long productId = item.getProductId();
				final int quantity = item.getQuantity();
				final String price = Double.toString(item.getPrice());

				ih.bind(orderIdColumn, orderId);
				ih.bind(productIdColumn, productId);
				ih.bind(quantityColumn, quantity);
				ih.bind(priceColumn, price);
				ih.execute();
			}
		} finally {
			ih.close();
		}
	}

	/**
	 * Removes every item of one order; used before its items are rewritten.
	 */
	private void deleteOrderItems(long orderId)	{
		SQLiteDatabase db = getDatabase(context);
		String[] args = {Long.toString(orderId)};
		db.delete("order_item", "id_order=?", args);
	}

	/**
	 * Changes only the note and resets sent to 0, so the order is picked up again by
	 * getUnsentOrders and sent anew.
	 */
	public void updateOrderNote(long orderId, String note) {
		SQLiteDatabase db = getDatabase(context);
		String orderID = Long.toString(orderId);

		ContentValues values = new ContentValues();
		values.put("note",note);
		values.put("sent", 0);

		db.update("`order`", values, "id="+orderID, null);
	}

	/**
	 * Returns null for id 0 or when no row matches. The lookup runs with the default filters, so a
	 * soft-deleted order, or one with a reason for not buying, also yields null.
	 */
	@Nullable
	public Order getOrder(long id) {
		Order order = null;
		if (id != 0) {
			String selection = "id=?";
			String[] selectionArgs = {Long.toString(id)};
			List<Order> orders = getOrders(selection, selectionArgs, 1, 0);
			if (orders.size() > 0) {
				order = orders.get(0);
			}
		}

		return order;
	}

	/**
	 * All orders, newest first, with the default filters.
	 */
	public List<Order> getOrders() {
		return getOrders(0, 0);
	}

	public List<Order> getOrders(int limit, int offset)  {
		return getOrders(null, null, limit, offset);
	}

	/**
	 * Orders whose id_client equals clientId, unpaged, with the default filters.
	 */
	public List<Order> getClientOrders(long clientId) {
		return getClientOrders(clientId, 0, 0);
	}

	public List<Order> getClientOrders(long clientId, int limit, int offset) {
		String[] selectionArgs = {Long.toString(clientId)};
		return getOrders("id_client=?", selectionArgs, limit, offset);
	}

	/**
	 * Orders still to send: sent and deleted are both 0. The default filters are turned off so
	 * that orders with a reason for not buying are included, and deleted=0 is given here
	 * explicitly instead.
	 */
	public List<Order> getUnsentOrders()  {
		String[] selectionArgs = {"0", "0"};
		return getOrders("sent=? AND deleted=?", selectionArgs, 0, 0, false);
	}

	/**
	 * Clients never linked to the server: id_server is NULL for rows from addClient and 0 for rows
	 * written with the column default. Soft-deleted clients are included, since getClients applies
	 * no deleted filter.
	 */
	public List<Client> getLocalClients() {
		String[] selectionArgs = {"0"};
		return getClients("id_server IS NULL OR id_server=?", selectionArgs, 0, 0);
	}

	/**
	 * Soft-deleted orders, sent or not. The default filters must stay off here, because they would
	 * add deleted=0 and then nothing would match.
	 */
	public List<Order> getDeletedOrders()  {
		String[] selectionArgs = {"1"};
		return getOrders("deleted=?", selectionArgs, 0, 0, false);
	}

	/**
	 * All orders whose timestamp falls on the calendar day of date in the device time zone, from
	 * 00:00:00 to 23:59:59 inclusive. The bounds are compared as text, which matches time order
	 * because the format has a fixed width. The default filters apply.
	 */
	public List<Order> getOrdersInPeriod(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = sdf.format(date);
		String[] selectionArgs = {formattedDate + " 00:00:00", formattedDate + " 23:59:59"};
		return getOrders("timestamp BETWEEN ? AND ?", selectionArgs, 0, 0);
	}

	/**
	 * BETWEEN includes both ends, so an order stamped exactly at to is included. Both dates are
	 * formatted to the second, and the default filters apply.
	 */
	public List<Order> getOrdersInPeriod(Date from, Date to) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedFrom = sdf.format(from);
		String formattedTo = sdf.format(to);
		String[] selectionArgs = {formattedFrom, formattedTo};
		return getOrders("timestamp BETWEEN ? AND ?", selectionArgs, 0, 0);
	}

    /**
     * Default form used by the public readers: soft-deleted orders and orders with a reason for
     * not buying are hidden.
     */
    private List<Order> getOrders(String selection, String[] selectionArgs, int limit, int offset) {
        return getOrders(selection, selectionArgs, limit, offset, true);
    }

	/**
	 * Shared order query. With useDefaultFilters, the condition deleted=0 AND
	 * reason_for_not_buying IS NULL is joined to the selection with a bare AND, so a selection
	 * with a top-level OR must bring its own parentheses. Rows come newest first, and each order's
	 * items are loaded with one extra query per order.
	 */
	private List<Order> getOrders(String selection, String[] selectionArgs, int limit, int offset, boolean useDefaultFilters) {
		SQLiteDatabase db = getDatabase(context);
		List<Order> orders = new ArrayList<>();

		String[] columns = {"id", "id_server", "id_client", "timestamp",
                            "closed", "sent", "latitude", "longitude", "reason_for_not_buying", "note", "price_list", "stageId", "id_visit_point"};
		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}
        if (useDefaultFilters){
            String filters = "deleted=0 AND reason_for_not_buying IS NULL";
            // An empty selection string is treated like null.
            if (selection != null &&  !selection.isEmpty()){
                selection = selection + " AND " + filters;
            } else {
                selection = filters;
            }
        }

		Cursor cursor = db.query("`order`", columns, selection,
				selectionArgs, null, null, "timestamp DESC", limitStr);
		if (cursor.moveToFirst()) {
			do {
				Order order = cursorRowToOrder(cursor);
				// Column 0 is the order id; the items are fetched while the cursor is still open,
				// on the same connection.
				List<Order.Item> items = getOrderItems(cursor.getLong(0));
				order.addItems(items);
				orders.add(order);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return orders;
	}

	/**
	 * Items of one order in insertion order, since item ids increase with each insert.
	 */
	private List<Order.Item> getOrderItems(long orderId) {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id", "id_order", "id_product", "quantity", "price"};
		String[] selectionArgs = {Long.toString(orderId)};
		Cursor cursor = db.query("`order_item`", columns, "id_order=?",
				selectionArgs, null, null, "id");
		List<Order.Item> items = new ArrayList<>();

		if (cursor.moveToFirst()) {
			do {
				items.add(cursorRowToOrderItem(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return (items);
	}

    /**
     * Retrieves the orders ids assigned to a given visit point
     * @param visitPointId visit point identifier
     * @return the list of orders Ids
     */
    public List<Long> getVisitPointOrders(long visitPointId) {
        // No filters apply here, so soft-deleted orders and orders with a reason for not buying
        // are included.
        List<Long> orderIds = new ArrayList<>();
        SQLiteDatabase db = getDatabase(context);
        String[] columns = {"id"};
        String[] selectionArgs = {Long.toString(visitPointId)};
        Cursor cursor = db.query("`order`", columns, "id_visit_point=?",
                selectionArgs, null, null, "id");

        if (cursor.moveToFirst()) {
            do {
                Long orderId = cursor.getLong(0);
                orderIds.add(orderId);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return (orderIds);
    }
	/**
	 * Loads the items of several orders at once, ordered by item id; orders 3 and 8 give id_order
	 * IN (3,8). Each resulting item holds its own row id, product, quantity and price, but not the
	 * order it belongs to.
	 */
	public List<Dispatch.Item> getDispatchItems(Collection<Long> orderIds) {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id", "id_order", "id_product", "quantity", "price"};

		StringBuilder builder = new StringBuilder();
		builder.append("id_order IN (");
		boolean first = true;
		for (long id : orderIds) {
			if (!first) {
				builder.append(",");
			}
			builder.append(Long.toString(id));
			first = false;
		}
		builder.append(")");

		Cursor cursor = db.query("`order_item`", columns, builder.toString(),
				null, null, null, "id");
		List<Dispatch.Item> items = new ArrayList<>();


		if (cursor.moveToFirst()) {
			do {
				items.add(cursorRowToDispatchItem(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return (items);
	}

	/**
	 * Builds an Order from a row read by getOrders. An unparsable timestamp falls back to the
	 * current time. A NULL id_server reads as 0 through getLong, and addOrder then leaves that 0
	 * out when the order is saved again.
	 */
	private Order cursorRowToOrder(Cursor cursor) {
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = sdf.parse(cursor.getString(3));
		} catch (ParseException e) {
			date = new Date();
		}

		long serverId = 0;
		try {
			serverId = cursor.getLong(1);
		} catch (Exception e) {}
		LatLng latLng = null;
		try {
			double latitude = cursor.getDouble(6);
			double longitude = cursor.getDouble(7);
			latLng = new LatLng(latitude, longitude);
		} catch (Exception e) {}

		Order order = new Order();
		order.setId(cursor.getLong(0));
		order.setServerId(serverId);
		order.setClientId(cursor.getLong(2));
		order.setDate(date);
		// Any non-zero value counts as true.
		order.setClosed(cursor.getInt(4) != 0);
		order.setSent(cursor.getInt(5) != 0);
		if (latLng != null) {
			order.setLatLng(latLng);
		}
		order.setReasonForNotBuying(cursor.getString(8));
		order.setNote(cursor.getString(9));
		order.setPriceList(cursor.getLong(10));
		order.setStageId(cursor.getLong(11));
		order.setVisitPointId(cursor.getLong(12));

		return order;
	}

	/**
	 * The item price is read as text and parsed, matching how addOrderItems writes it: "12.5"
	 * becomes 12.5.
	 */
	private Order.Item cursorRowToOrderItem(Cursor cursor) {

		long productId = cursor.getLong(2);
		int quantity = cursor.getInt(3);
		Double price = Double.parseDouble(cursor.getString(4));

		return (new Order.Item(productId, quantity, price));
	}

	private Dispatch.Item cursorRowToDispatchItem(Cursor cursor) {
		long id = cursor.getLong(0);
		long productId = cursor.getLong(2);
		int quantity = cursor.getInt(3);
		// Column 0 is the item's own id, so updateOrderItems writes back to this very row.
		Double price = Double.parseDouble(cursor.getString(4));

		return (new Dispatch.Item(id, productId, quantity, price));
	}

	/**
	 * Marks each order closed and resets sent to 0, so the closing is sent on the next sync. One
	 * UPDATE runs per id, each committed by itself since no transaction is opened.
	 */
	public void closeOrders(Collection<Long> orderIDs) {
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Closing orders");

		ContentValues values = new ContentValues();
		values.put("closed", 1);
		values.put("sent", 0);

		for (long orderID : orderIDs) {
			db.update("`order`", values, "id="+orderID, null);
		}
	}

	/**
	 * Single-order form of closeOrders.
	 */
	public void closeOrder(long orderID) {
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Closing order " + Long.toString(orderID));

		ContentValues values = new ContentValues();
		values.put("closed", 1);
		values.put("sent", 0);

		db.update("`order`", values, "id="+orderID, null);
	}

	/**
	 * Sets sent to 1 for each id, which takes those orders out of getUnsentOrders.
	 */
	public void markOrdersSent(Collection<Long> orderIDs) {
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Marking orders as sent");

		ContentValues values = new ContentValues();
		values.put("sent", 1);

		for (long orderID : orderIDs) {
			db.update("`order`", values, "id="+orderID, null);
		}
	}

    /**
     * Soft delete: rows get deleted=1 and disappear from the default reads but stay in the table,
     * where getDeletedOrders finds them; removeOrders deletes them for good. An empty collection
     * returns before the database is opened.
     */
    public void markOrdersDeleted(Collection<Long> orderIDs) {
		if (!orderIDs.isEmpty()) {
			SQLiteDatabase db = getDatabase(context);

			QLog.d("Marking orders as deleted");

			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("sent", 0);

			for (long orderID : orderIDs) {
				db.update("`order`", values, "id=" + orderID, null);
			}
		}
	}

	/**
	 * Single-order form of markOrdersDeleted.
	 */
	public void markOrderDeleted(long orderID) {
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Marking order " + Long.toString(orderID)  + " as deleted");

		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("sent", 0);

		db.update("`order`", values, "id="+orderID, null);
	}

	/**
	 * Removes order rows for good by local id; ids 5 and 6 give id IN (5,6). Nothing happens for
	 * an empty collection.
	 */
	public void removeOrders(Collection<Long> orderIds) {
		SQLiteDatabase db = getDatabase(context);
		if (!orderIds.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("id IN (");
			boolean first = true;
			for (long id : orderIds) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(id));
				first = false;
			}
			builder.append(")");
			db.delete("`order`", builder.toString(), null);
		}
	}

	public void removeOrder(long orderId) {
		SQLiteDatabase db = getDatabase(context);
		String[] args = new String[1];
		args[0] = Long.toString(orderId);
		db.delete("`order`", "id=?", args);
	}

	/* Client related methods */

	public void addClient(Client client) {
		// Saves a client created on the device. id is not given, so each call inserts a new row
		// with a new local id, which is then stored back on the client.
		SQLiteDatabase db = getDatabase(context);

		ContentValues values = new ContentValues();
		values.put("code", client.getCode());
		values.put("name", client.getName());
		values.put("type", client.getType());
		values.put("logo", client.getLogo());
		values.put("address", client.getFormattedAddress());
		values.put("note", client.getNote());
		// A local client has no server id yet. NULL, unlike the column default 0, does not clash
		// on the unique index, so REPLACE keeps the earlier local clients.
		values.putNull("id_server");

		// Coordinates are written only when the client has an address object.
		Address addr = client.getAddress();
		if (addr != null) {
			values.put("latitude", addr.getLatitude());
			values.put("longitude", addr.getLongitude());
		}

		try {
			long clientId = db.replaceOrThrow("client", null, values);
			if (clientId > -1) {
				client.setId(clientId);
			}
		} catch (SQLiteException e) {
			QLog.d(e.getMessage());
		}
	}

	/**
	 * Full client sync from the server. Each client is written with REPLACE keyed on the unique
	 * id_server, its price-list links are rewritten under that server id, and its server id is
	 * recorded for the leftover cleanup. id is not bound, so when a server id already exists the
	 * old row is deleted and the new one gets a fresh local id; local ids of server clients
	 * therefore change on every sync, and deleted goes back to its default 0.
	 */
	public void addClients(Collection<Client> clients) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "client");

		db.beginTransaction();

        final int serverIdColumn = ih.getColumnIndex("id_server");
		final int codeColumn = ih.getColumnIndex("code");
		final int nameColumn = ih.getColumnIndex("name");
        final int typeColumn = ih.getColumnIndex("type");
        final int logoColumn = ih.getColumnIndex("logo");
        final int addressColumn = ih.getColumnIndex("address");
		final int latColumn = ih.getColumnIndex("latitude");
		final int lonColumn = ih.getColumnIndex("longitude");
		final int censedColumm = ih.getColumnIndex("censed");
		final int noteColumm = ih.getColumnIndex("note");

		ArrayList<String> insertedClients = new ArrayList<>();

		try {
            for (Client client : clients) {
                // prepareForReplace makes each execute an INSERT OR REPLACE, which resolves an
                // id_server conflict by removing the old row.
                ih.prepareForReplace();

                final long serverId = client.getServerId();
                final String code = client.getCode();
                final String name = client.getName();
                final String type = client.getType();
                final String logo = client.getLogo();
                final String address = client.getFormattedAddress();
				final String censed_timestamp = client.getCensedTimestamp();
				final String note = client.getNote();

				double lat = 0, lon = 0;
				Address addr = client.getAddress();
				if (addr != null) {
					lat = addr.getLatitude();
					lon = addr.getLongitude();
				}

                // The server id is always bound, so every row written here is a server client.
                ih.bind(serverIdColumn, serverId);
                ih.bind(codeColumn, code);
                ih.bind(nameColumn, name);
                if (type != null) {
                    ih.bind(typeColumn, type);
                }
                if (logo != null) {
                    ih.bind(logoColumn, logo);
                }
                if (address != null) {
                    ih.bind(addressColumn, address);
                }
                if (addr != null) {
					ih.bind(latColumn, lat);
					ih.bind(lonColumn, lon);
                }
				// censed and note are bound even when null, which stores NULL.
				ih.bind(censedColumm, censed_timestamp);
				ih.bind(noteColumm, note);

				final long clientId = ih.execute();
				if (clientId > -1) {
					// Only clients that were written are recorded, and only recorded clients are
					// spared by the leftover cleanup.
					insertedClients.add(Long.toString(serverId));
					client.setId(clientId);
					// Links are keyed by server id, matching getClients, which reads them through
					// column id_server.
					deleteClientPriceLists(serverId);
					addClientPriceLists(serverId, client.getPriceLists());
				}
            }
            db.setTransactionSuccessful();
			// This is called after setTransactionSuccessful but before endTransaction, so the
			// deletes commit with the inserts. Only server clients (id_server != 0) missing from
			// this batch are removed. Locally created clients (id_server NULL or 0) are kept.
			removeLeftoverClients(insertedClients);
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

    /**
     * Links a client created on the device to the id the server gave it. Afterwards getClient and
     * getClientLocalId find it by that id, and a later addClients replaces it instead of adding a
     * copy.
     */
    public void updateClientServerId(long localId, long serverId) {
        SQLiteDatabase db = getDatabase(context);

        ContentValues values = new ContentValues();
        values.put("id_server", serverId);

        db.update("client", values, "id="+localId, null);
    }

	/**
	 * Deletes every client and every price-list link, local ones included, in two separate
	 * statements.
	 */
	public void removeAllClients() {
		SQLiteDatabase db = getDatabase(context);
		db.delete("client", null, null);
		db.delete("client_price_list", null, null);
	}

	/**
	 * Deletes clients by server id; 12 and 40 give id_server IN (12,40). Local-only clients never
	 * match.
	 */
	public void removeClients(Collection<Long> clientsIds) {
		SQLiteDatabase db = getDatabase(context);
		if (!clientsIds.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("id_server IN (");
			boolean first = true;
			for (long id : clientsIds) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(id));
				first = false;
			}
			builder.append(")");
			db.delete("`client`", builder.toString(), null);
		}
	}

	/**
	 * Builds the NOT IN list from the server ids collected by addClients. For ids "12" and "40"
	 * the client condition is id_server NOT IN (12,40) AND id_server != 0, and the link condition
	 * is id_client NOT IN (12,40), which removes the links of clients absent from the batch.
	 */
	private void removeLeftoverClients(ArrayList<String> insertedClients) {
		StringBuilder insertedClientsBuilder = new StringBuilder();
		insertedClientsBuilder.append("(");
		boolean first = true;
		for (String item : insertedClients) {
            if (!first) {
                insertedClientsBuilder.append(",");
            } else {
				first = false;
			}
            insertedClientsBuilder.append(item);
        }
		insertedClientsBuilder.append(")");
		String whereClauseClient = "id_server NOT IN " + insertedClientsBuilder.toString() + " AND id_server != 0";
		String whereClausePriceList = "id_client NOT IN " + insertedClientsBuilder.toString();

		SQLiteDatabase db = getDatabase(context);
		db.delete("client", whereClauseClient, null);
		db.delete("client_price_list", whereClausePriceList, null);
	}

	/**
	 * Sets the soft-delete flag on the client with this server id. getClients does not filter on
	 * the flag; getDeletedClients returns the flagged rows.
	 */
	public void markClientDeleted(long clientId){
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Marking client " + Long.toString(clientId) + " as deleted");

		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		db.update("`client`", values, "id_server="+clientId, null);
	}

	/**
	 * Flags every client, local ones included. Rows rewritten by a later addClients start at
	 * deleted 0 again, because that column is not bound there.
	 */
	public void markAllClientsDeleted(){
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Marking all clients deleted");

		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		db.update("`client`", values, null, null);
	}

	/**
	 * Inserts one link per list id under the client's server id. It opens no transaction of its
	 * own; from addClients it runs inside that method's transaction.
	 */
	private void addClientPriceLists(long clientId, Collection<Long> listIds) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "client_price_list");

		final int clientIdColumn = ih.getColumnIndex("id_client");
		final int listIdColumn = ih.getColumnIndex("id_list");

		try {
            for (long listId : listIds) {
                ih.prepareForInsert();

                ih.bind(clientIdColumn, clientId);
                ih.bind(listIdColumn, listId);
                ih.execute();
            }
		} finally {
			ih.close();
		}

	}

	/**
	 * Removes all links of one client, by server id, before addClients writes the new ones.
	 */
	private void deleteClientPriceLists(long clientId) {
		SQLiteDatabase db = getDatabase(context);
		String[] args = new String[1];
		args[0] = Long.toString(clientId);
		db.delete("client_price_list", "id_client=?", args);
	}

	/**
	 * Returns null for 0 or when nothing matches. Soft-deleted clients are returned as well.
	 */
	@Nullable
	public Client getClient(long id) {
		Client client = null;
		if (id != 0) {
			// Clients are looked up by server id. A local-only client has no server id, and 0 is
			// rejected above.
			String selection = "id_server=?";
			String[] selectionArgs = {Long.toString(id)};
			List<Client> clients = getClients(selection, selectionArgs, 1, 0);
			if (clients.size() > 0) {
				client = clients.get(0);
			}
		}

		return client;
	}

	/**
	 * Returns the first client with this code in name order, or null. An empty code returns null
	 * without querying; the code must not be null.
	 */
	@Nullable
	public Client getClientByCode(String code) {
		Client client = null;
		if (!code.equals("")) {
			String selection = "code=?";
			String[] selectionArgs = {code};
			List<Client> clients = getClients(selection, selectionArgs, 1, 0);
			if (clients.size() > 0) {
				client = clients.get(0);
			}
		}

		return client;
	}

	/**
	 * Clients with deleted=1, each with its price-list ids.
	 */
	public List<Client> getDeletedClients(){
		String[] selectionArgs = {"1"};
		return getClients("deleted=?", selectionArgs, 0, 0);
	}

	/**
	 * Translates a server id to the current local row id, or 0 when no client has it. Since
	 * addClients gives server clients fresh local ids on each sync, a stored local id can go
	 * stale, and this lookup gives the current one.
	 */
	public long getClientLocalId(long serverId) {
		long clientId = 0;
		String selection = "id_server="+serverId;
		List<Client> clients = getClients(selection, null, 1, 0);

		if (clients.size() > 0) {
            Client client = clients.get(0);
            clientId = client.getId();
        }

		return clientId;
	}

	/**
	 * Every client, local and soft-deleted ones included, sorted by name.
	 */
	public List<Client> getClients() {
		return getClients(null, null, 0, 0);
	}

	/**
	 * Clients by local row id; ids 1 and 7 give id IN (1,7). An empty collection returns an empty
	 * list without a query.
	 */
	public List<Client> getClients(Collection<Long> ids) {
		List<Client> clients;
		if (ids.size() == 0) {
			clients = new ArrayList<>();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("id IN (");
			boolean first = true;
			for (long id : ids) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(id));
				first = false;
			}
			builder.append(")");
			clients = getClients(builder.toString(), null, 0, 0);
		}

		return clients;
	}

	/**
	 * Shared client query, public so callers can pass their own conditions. For each row the
	 * price-list ids are loaded with the value of id_server, since links are stored under server
	 * ids; a NULL server id reads as 0.
	 */
	public List<Client> getClients(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<Client> clients = new ArrayList<>();

        String[] columns = {"id", "id_server", "code", "name", "type", "logo", "address",
                            "latitude", "longitude", "censed", "note"};
		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

        Cursor cursor = db.query("client", columns, selection,
                selectionArgs, null, null, "name", limitStr);
		if (cursor.moveToFirst()) {
			do {
                Client client = cursorRowToClient(cursor);
                client.setPriceLists(getClientPriceListsIds(cursor.getLong(1)));
				clients.add(client);
			} while (cursor.moveToNext());
		}
        cursor.close();

		return clients;
	}

    /**
     * List ids linked to a client, keyed by the client's server id, in the order the links were
     * inserted.
     */
    private List<Long> getClientPriceListsIds(long clientId) {
        SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id_list"};
		String[] selectionArgs = {Long.toString(clientId)};
		Cursor cursor = db.query("`client_price_list`", columns, "id_client=?",
				selectionArgs, null, null, "id");
		List<Long> items = new ArrayList<>();

		if (cursor.moveToFirst()) {
			do {
				items.add(cursorRowToClientPriceListId(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return (items);
    }

	private Client cursorRowToClient(Cursor cursor) {
		long id = cursor.getLong(0);
        long serverId = cursor.getLong(1);
		String code = cursor.getString(2);
		String name = cursor.getString(3);

		Client client = new Client(id, code, name);
        client.setServerId(serverId);
		client.setType(cursor.getString(4));
        client.setLogo(cursor.getString(5));

		Address addr = client.getAddress();
        String address = cursor.getString(6);
        if (address != null) {
            addr.setAddressLine(0, address);
        }

        addr.setLatitude(cursor.getDouble(7));
		addr.setLongitude(cursor.getDouble(8));
		String censed_timestamp = cursor.getString(9);
		client.setCensedTimestamp(censed_timestamp);

		if (cursor.getString(10) != null) {
			client.setNote(cursor.getString(10));
		}
        return client;
	}

    private long cursorRowToClientPriceListId(Cursor cursor) {
        return cursor.getLong(0);
    }

    /* Client pricelist related methods */

	public void addPriceList(PriceList priceList) {
		// Saves one list with REPLACE on its id, which is always written. When the returned id
		// equals the given one, the old items are deleted first; then the list's items are written
		// under the returned id. A constraint failure is only logged, and the items are then left
		// untouched.
		SQLiteDatabase db = getDatabase(context);

		ContentValues values = new ContentValues();
        long oldId = priceList.getId();
		values.put("id", oldId);
		values.put("code", priceList.getCode());
		values.put("description", priceList.getDescription());

		try {
			long listId = db.replaceOrThrow("price_list", null, values);
			if (listId > -1) {
                if (listId == oldId) {
                    deletePriceListItems(oldId);
                }
				priceList.setId(listId);
				addPriceListItems(listId, priceList.getItems());
			}
		}catch (SQLiteException e) {
			QLog.d(e.getMessage());
		}
	}

	/**
	 * Batch form of addPriceList in one transaction. Lists missing from the batch are kept;
	 * nothing is removed here.
	 */
	public void addPriceLists(Collection<PriceList> priceLists) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "price_list");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int codeColumn = ih.getColumnIndex("code");
		final int descriptionColumn = ih.getColumnIndex("description");

		try {
            for (PriceList priceList : priceLists) {
                ih.prepareForReplace();

				long oldId = priceList.getId();
                final String code = priceList.getCode();
                final String description = priceList.getDescription();

                ih.bind(idColumn, oldId);
                ih.bind(codeColumn, code);
                ih.bind(descriptionColumn, description);

				long listId = ih.execute();
				if (listId > -1) {
                    if (listId == oldId) {
                        deletePriceListItems(oldId);
                    }
					priceList.setId(listId);
					addPriceListItems(listId, priceList.getItems());
				}
            }
            db.setTransactionSuccessful();
        } finally {
			ih.close();
            db.endTransaction();
        }
	}

	/**
	 * Inserts one row per value of the item map under listId, with no transaction of its own. The
	 * price is bound as a double.
	 */
	private void addPriceListItems(long listId, Map<Long, PriceList.Item> items) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "price_list_item");

		final int listIdColumn = ih.getColumnIndex("id_list");
		final int productIdColumn = ih.getColumnIndex("id_product");
		final int priceColumn = ih.getColumnIndex("price");

		try {
            for (PriceList.Item item : items.values()) {
                ih.prepareForInsert();

                final long productId = item.getProductId();
                final double price = item.getPrice();

                ih.bind(listIdColumn, listId);
                ih.bind(productIdColumn, productId);
                ih.bind(priceColumn, price);
                ih.execute();
            }
		} finally {
			ih.close();
		}
	}

	/**
	 * Removes every item of one list before addPriceList or addPriceLists rewrites them.
	 */
	private void deletePriceListItems(long listId) {
		SQLiteDatabase db = getDatabase(context);
		String[] args = new String[1];
		args[0] = Long.toString(listId);
		db.delete("price_list_item", "id_list=?", args);
	}

	/**
	 * Null for id 0 or when nothing matches; the list comes with its items.
	 */
	@Nullable
	public PriceList getPriceList(long id) {
		PriceList list = null;
		if (id != 0) {
			String selection = "id=?";
			String[] selectionArgs = {Long.toString(id)};
			List<PriceList> lists = getPriceLists(selection, selectionArgs, 1, 0);
			if (lists.size() > 0) {
				list = lists.get(0);
			}
		}

		return list;
	}

	public List<PriceList> getPriceLists() {
		return getPriceLists(null, null, 0, 0);
	}

	/**
	 * Lists by id, sorted by code. An empty collection returns an empty list without a query.
	 */
	public List<PriceList> getPriceLists(Collection<Long> ids) {
		List<PriceList> lists;
		if (ids.size() == 0) {
			lists = new ArrayList<>();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("id IN (");
			boolean first = true;
			for (long id : ids) {
				if (!first) {
					builder.append(",");
				}
				builder.append(Long.toString(id));
				first = false;
			}
			builder.append(")");
			lists = getPriceLists(builder.toString(), null, 0, 0);
		}

		return lists;
	}

	/**
	 * Uses the list ids already held on the client object, without reading the link table.
	 */
	public List<PriceList> getClientPriceLists(Client client) {
		return getPriceLists(client.getPriceLists());
	}

	/**
	 * clientId must be the client's server id, since links are stored under it.
	 */
	public List<PriceList> getClientPriceLists(long clientId) {
		List<Long> ids = getClientPriceListsIds(clientId);
		return getPriceLists(ids);
	}

	/**
	 * Shared price-list query, sorted by code; each list's items are loaded with one extra query.
	 */
	public List<PriceList> getPriceLists(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<PriceList> lists = new ArrayList<>();

		String[] columns = {"id", "code", "description"};

		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("price_list", columns, selection,
				selectionArgs, null, null, "code", limitStr);
		if (cursor.moveToFirst()) {
			do {
                PriceList list = cursorRowToPriceList(cursor);
                list.addItems(getPriceListItems(cursor.getLong(0)));
				lists.add(list);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return lists;
	}

	/**
	 * Returns the status with this id, or null. No limit is set, but id is the primary key, so at
	 * most one row matches.
	 */
	public Dispatch.Status getDispatchStatus(long id) {
		String selection = "id=?";
		String[] selectionArgs = {Long.toString(id)};
		List<Dispatch.Status> statusList = getDispatchStatusList(selection, selectionArgs, 0, 0);
		return statusList.size() > 0 ? statusList.get(0) : null;
	}

	public List<Dispatch.Status> getDispatchStatusList() {
		return getDispatchStatusList(null, null, 0, 0);
	}

	/**
	 * Shared status query, sorted by id.
	 */
	public List<Dispatch.Status> getDispatchStatusList(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<Dispatch.Status> lists = new ArrayList<>();

		String[] columns = {"id", "description", "description2", "product_dispatched"};

		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("dispatch_status", columns, selection,
				selectionArgs, null, null, "id", limitStr);
		if (cursor.moveToFirst()) {
			do {
				Dispatch.Status dispatchStatus = cursorRowToDispatchStatus(cursor);
				lists.add(dispatchStatus);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return lists;
	}
	/**
	 * Returns the payment method with this id, or null; id is the primary key, so at most one row
	 * matches.
	 */
	public Dispatch.PaymentMethod getDispatchPaymentMethod(long id) {
		String selection = "id=?";
		String[] selectionArgs = {Long.toString(id)};
		List<Dispatch.PaymentMethod> paymentMethodList = getDispatchPaymentMethodList(selection, selectionArgs, 0, 0);
		return paymentMethodList.size() > 0 ? paymentMethodList.get(0) : null;
	}
	public List<Dispatch.PaymentMethod> getDispatchPaymentMethodList() {
		return getDispatchPaymentMethodList(null, null, 0, 0);
	}
	/**
	 * Shared payment-method query, sorted by description.
	 */
	public List<Dispatch.PaymentMethod> getDispatchPaymentMethodList(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<Dispatch.PaymentMethod> lists = new ArrayList<>();

		String[] columns = {"id", "description"};

		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("payment_methods", columns, selection,
				selectionArgs, null, null, "description", limitStr);
		if (cursor.moveToFirst()) {
			do {
				Dispatch.PaymentMethod dispatchPaymentMethod = cursorRowToDispatchPaymentMethod(cursor);
				lists.add(dispatchPaymentMethod);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return lists;
	}

    /**
     * Items of one list in insertion order; price is read as a double.
     */
    private List<PriceList.Item> getPriceListItems(long listId) {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id_product", "price"};
		String[] selectionArgs = {Long.toString(listId)};
		Cursor cursor = db.query("`price_list_item`", columns, "id_list=?",
				selectionArgs, null, null, "id");
		List<PriceList.Item> items = new ArrayList<>();

		if (cursor.moveToFirst()) {
			do {
				items.add(cursorRowToPriceListItem(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
    }

    private PriceList cursorRowToPriceList(Cursor cursor) {
        long id = cursor.getLong(0);
		String code = cursor.getString(1);
		String description = cursor.getString(2);

		return new PriceList(id, code, description);
    }

	private Dispatch.Status cursorRowToDispatchStatus(Cursor cursor) {
		long id = cursor.getLong(0);
		String description = cursor.getString(1);
		String description2 = cursor.getString(2);
		Boolean product_dispatched = cursor.getInt(3) == 1;

		return new Dispatch.Status(id, description, description2, product_dispatched);
	}

	private Dispatch.PaymentMethod cursorRowToDispatchPaymentMethod(Cursor cursor) {
		long id = cursor.getLong(0);
		String description = cursor.getString(1);

		return new Dispatch.PaymentMethod(id, description);
	}

    private PriceList.Item cursorRowToPriceListItem(Cursor cursor) {
		long productId = cursor.getLong(0);
        double price = cursor.getDouble(1);

        return new PriceList.Item(productId, price);
    }

	/**
	 * Saves one visit and rewrites its points. Null start or end dates are stored as NULL. A
	 * positive id keeps that row, and when the returned id matches it, the visit's old points are
	 * deleted before the new ones go in, so points do not double up.
	 */
	public void addVisit(Visit visit) {
		SQLiteDatabase db = getDatabase(context);
		ContentValues values = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startDate = visit.getStartDate();
        Date endDate = visit.getEndDate();
        Integer optimized = visit.isOptimized() ? 1 : 0;

        String startDateStr = null;
        String endDateStr = null;
        long oldId = visit.getId();

		if (startDate != null) {
			startDateStr = sdf.format(startDate);
		}
		if (endDate != null) {
			endDateStr = sdf.format(endDate);
		}

		if (oldId > 0) {
			values.put("id", oldId);
		}
		values.put("start", startDateStr);
		values.put("end", endDateStr);
		values.put("optimized", optimized);

		try {
			long visitId = db.replaceOrThrow("`visit`", null, values);
			if (visitId > -1) {
                if (visitId == oldId) {
                    deleteVisitPoints(oldId);
                }
				visit.setId(visitId);
				addVisitPoints(visitId, visit.getPoints());
			} else {
				QLog.d("Error while inserting visit");
			}
		} catch (SQLiteException e) {
			QLog.d(e.getMessage());
		}
	}

	/**
	 * Full visit sync in one transaction. Each visit is written as in addVisit and its resulting
	 * id is collected. After the loop, visits not in the batch, and all points whose id_visit is
	 * not among those ids, are deleted; that includes standalone points with id_visit 0 written by
	 * updateVisitPointDispatch.
	 */
	public void addVisits(Collection<Visit> visits) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "`visit`");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		db.beginTransaction();

        final int idColumn = ih.getColumnIndex("id");
		final int startColumn = ih.getColumnIndex("start");
        final int endColumn = ih.getColumnIndex("end");
        final int optimizedColumn = ih.getColumnIndex("optimized");

		ArrayList<String> insertedVisits = new ArrayList<>();

		try {
            for (Visit visit : visits) {
                ih.prepareForReplace();

                long oldId = visit.getId();
                Date startDate = visit.getStartDate();
                Date endDate = visit.getEndDate();
                Integer optimized = visit.isOptimized() ? 1 : 0;

                String startDateStr = null;
                String endDateStr = null;

                if (startDate != null) {
                    startDateStr = sdf.format(startDate);
                }
                if (endDate != null) {
                    endDateStr = sdf.format(endDate);
                }

                if (oldId > 0) {
                    ih.bind(idColumn, oldId);
                }
                ih.bind(startColumn, startDateStr);
                ih.bind(endColumn, endDateStr);
                ih.bind(optimizedColumn, optimized);

				long visitId = ih.execute();
				if (visitId > -1) {
					insertedVisits.add(Long.toString(visitId));
                    if (visitId == oldId) {
                        deleteVisitPoints(oldId);
                    }
					visit.setId(visitId);
					addVisitPoints(visitId, visit.getPoints());
				}
            }
            db.setTransactionSuccessful();
			// Runs after setTransactionSuccessful but before endTransaction, so the deletes commit
			// together with the inserts.
			removeLeftoverVisits(insertedVisits);
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

	/**
	 * Deletes every visit and every point, standalone points included.
	 */
	public void removeAllVisits() {
		SQLiteDatabase db = getDatabase(context);
		db.delete("visit", null, null);
		db.delete("visit_point", null, null);
	}

	/**
	 * For collected ids "7" and "9" the conditions are id NOT IN (7,9) on visit and id_visit NOT
	 * IN (7,9) on visit_point.
	 */
	private void removeLeftoverVisits(ArrayList<String> insertedVisits) {
		StringBuilder insertedVisitsBuilder = new StringBuilder();
		insertedVisitsBuilder.append("(");
		boolean first = true;
		for (String item : insertedVisits) {
			if (!first) {
				insertedVisitsBuilder.append(",");
			} else {
				first = false;
			}
			insertedVisitsBuilder.append(item);
		}
		insertedVisitsBuilder.append(")");
		String whereClauseVisit = "id NOT IN " + insertedVisitsBuilder.toString();
		String whereClauseVisitPoint = "id_visit NOT IN " + insertedVisitsBuilder.toString();

		SQLiteDatabase db = getDatabase(context);
		db.delete("visit", whereClauseVisit, null);
		db.delete("visit_point", whereClauseVisitPoint, null);
	}

	private void addVisitPoint(long visitId, Visit.Point point) {
		SQLiteDatabase db = getDatabase(context);
		ContentValues values = new ContentValues();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date doneDate = point.getDoneDate();

		String doneTimestamp = null;
		if (doneDate != null) {
			doneTimestamp = sdf.format(doneDate);
		}
		values.put("id_visit", visitId);
		values.put("id_client", point.getClientId());
		values.put("order", point.getOrder());
		values.put("done_timestamp", doneTimestamp);
		db.insert("visit_point", null, values);
	}

	/**
	 * Inserts each point of a visit with its route position, done time, sent flag, server id and
	 * dispatch data. Each point must carry a Dispatch, and a missing status or payment method is
	 * stored as 0. The signature and location columns are not written here. It opens no
	 * transaction of its own.
	 */
	private void addVisitPoints(long visitId, Collection<Visit.Point> points) {
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "visit_point");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final int visitIdColumn = ih.getColumnIndex("id_visit");
		final int clientIdColumn = ih.getColumnIndex("id_client");
		// InsertHelper looks columns up by their plain name, so order is given here without
		// backquotes.
		final int orderColumn = ih.getColumnIndex("order");
		final int doneTimestampColumn = ih.getColumnIndex("done_timestamp");
		final int serverIdColumn = ih.getColumnIndex("id_server");
		final int dispatchStatusColumn = ih.getColumnIndex("id_dispatch_status");
		final int paymentMethodColumn = ih.getColumnIndex("id_payment_method");
		final int signatureNameColumn = ih.getColumnIndex("signature_name");
		final int commentColumn = ih.getColumnIndex("comment");
		final int barcodeColumn = ih.getColumnIndex("barcode");
		final int campo1Column = ih.getColumnIndex("campo1");
		final int campo2Column = ih.getColumnIndex("campo2");
		final int campo3Column = ih.getColumnIndex("campo3");
		final int sentColumn = ih.getColumnIndex("sent");

		try {
            for (Visit.Point point : points) {
                ih.prepareForInsert();

                final long clientId = point.getClientId();
                final int order = point.getOrder();
                final Date doneDate = point.getDoneDate();
				final Dispatch dispatch = point.getDispatch();
				final long serverId = point.getServerId();
				long dispatchStatusId = 0;
				if (dispatch.getStatus() != null) {
					dispatchStatusId = dispatch.getStatus().getId();
				}
				long paymentMethodId = 0;
				if (dispatch.getPaymentMethod() != null) {
					paymentMethodId = dispatch.getPaymentMethod().getId();
				}
				int sent = 0;
				if (point.isSent()) {
					sent = 1;
				}
				String signatureName = dispatch.getSignatureName();
				String comment = dispatch.getComment();
				String barcode = dispatch.getBarcode();
				int campo1 = dispatch.getCampo1();
				int campo2 = dispatch.getCampo2();
				int campo3 = dispatch.getCampo3();

				String doneTimestamp = null;
                if (doneDate != null) {
                    doneTimestamp = sdf.format(doneDate);
                }

                ih.bind(visitIdColumn, visitId);
                ih.bind(clientIdColumn, clientId);
                ih.bind(orderColumn, order);
                ih.bind(doneTimestampColumn, doneTimestamp);
				ih.bind(sentColumn, sent);
				ih.bind(serverIdColumn, serverId);
				ih.bind(dispatchStatusColumn, dispatchStatusId);
				ih.bind(paymentMethodColumn, paymentMethodId);
				ih.bind(signatureNameColumn, signatureName);
				ih.bind(commentColumn, comment);
				ih.bind(barcodeColumn, barcode);
				ih.bind(campo1Column, campo1);
				ih.bind(campo2Column, campo2);
				ih.bind(campo3Column, campo3);
				ih.execute();
            }
		} finally {
			ih.close();
		}
	}

    private void deleteVisitPoints(long visitId) {
		SQLiteDatabase db = getDatabase(context);
		String[] args = new String[1];
		args[0] = Long.toString(visitId);
		db.delete("visit_point", "id_visit=?", args);
    }

	/**
	 * Null for id 0 or when nothing matches; the visit comes with its points.
	 */
	@Nullable
	public Visit getVisit(long id) {
		Visit visit = null;
		if (id != 0) {
			String selection = "id=?";
			String[] selectionArgs = {Long.toString(id)};
			List<Visit> visits = getVisits(selection, selectionArgs, 1, 0);
			if (visits.size() > 0) {
				visit = visits.get(0);
			}
		}

		return visit;
	}

	/**
	 * Returns the visit with the latest start that is not after now, found by start<=now, start
	 * DESC and limit 1. The end time is not checked, and visits without a start never match
	 * because comparing NULL gives unknown.
	 */
	@Nullable
	public Visit getCurrentVisit() {
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String selection = "start<=?";
		String[] selectionArgs = {timestampFormat.format(new Date())};
		List<Visit> visits = getVisits(selection, selectionArgs, 1, 0);
		return visits.size() > 0 ? visits.get(0) : null;
	}

	public List<Visit> getVisits() {
		return getVisits(0, 0);
	}

	public List<Visit> getVisits(int limit, int offset) {
		return getVisits(null, null, limit, offset);
	}

	/**
	 * Shared visit query, latest start first; each visit's points are loaded with one extra query,
	 * in route order.
	 */
	private List<Visit> getVisits(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		List<Visit> visits = new ArrayList<>();

		String[] columns = {"id", "start", "end", "optimized"};
		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("`visit`", columns, selection,
				selectionArgs, null, null, "start DESC", limitStr);
		if (cursor.moveToFirst()) {
			do {
                Visit visit = cursorRowToVisit(cursor);
				List<Visit.Point> points = getVisitPoints(cursor.getLong(0));
				visit.addPoints(points);
				visits.add(visit);
			} while (cursor.moveToNext());
		}
        cursor.close();

		return visits;
	}

	/**
	 * Points of one visit in route order.
	 */
	private List<Visit.Point> getVisitPoints(long visitId) {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id", "id_visit", "id_client", "`order`", "done_timestamp",
                                "id_server", "id_dispatch_status", "id_payment_method",
                                "signature_name", "comment", "barcode", "campo1", "campo2", "campo3", "latitude", "longitude"};
		String[] selectionArgs = {Long.toString(visitId)};
		Cursor cursor = db.query("`visit_point`", columns, "id_visit=?",
				selectionArgs, null, null, "`order`");
		List<Visit.Point> points = new ArrayList<>();

		if (cursor.moveToFirst()) {
			do {
				points.add(cursorRowToVisitPoint(cursor));
			} while (cursor.moveToNext());
		}
        cursor.close();

        return points;
	}

	/**
	 * Points that have a done time but are not yet sent. done_timestamp != '' is unknown for NULL,
	 * so points never visited are left out. Points of every visit qualify, including standalone
	 * ones with id_visit 0, and the rows go through the mapper that also reads the location.
	 */
	public List<Visit.Point> getUnsentVisitPoints() {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id", "id_visit", "id_client", "`order`", "done_timestamp",
				"id_server", "id_dispatch_status", "id_payment_method", "signature_name",
				"comment", "barcode", "campo1", "campo2", "campo3", "latitude", "longitude"};
		String[] selectionArgs = {"0", ""};
		Cursor cursor = db.query("`visit_point`", columns, "sent=? AND done_timestamp!=?",
				selectionArgs, null, null, "`order`");
		List<Visit.Point> points = new ArrayList<>();

		if (cursor.moveToFirst()) {
			do {
				points.add(cursorRowToUnsentVisitPoint(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return points;
	}

    /**
     * An unparsable start or end stays null; optimized is true only for the value 1.
     */
    private Visit cursorRowToVisit(Cursor cursor) {
        Date startDate = null, endDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Boolean optimized = cursor.getLong(3) == 1;

        try {
            startDate = sdf.parse(cursor.getString(1));
        } catch (ParseException ignored) {}
        try {
            endDate = sdf.parse(cursor.getString(2));
        } catch (ParseException ignored) {}

        Visit visit = new Visit();
        visit.setId(cursor.getLong(0));
        visit.setStartDate(startDate);
        visit.setEndDate(endDate);
        visit.setOptimized(optimized);
        return visit;
    }

    /**
     * Builds a point from a visit_point row read with the column list of getVisitPoints. Status
     * and payment method carry only their ids, with empty descriptions; getDispatchStatus and
     * getDispatchPaymentMethod give the full entries. A done time that fails to parse is logged
     * and left null.
     */
    private Visit.Point cursorRowToVisitPoint(Cursor cursor) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long clientId = cursor.getLong(2);
        Visit.Point point = new Visit.Point(clientId);
        point.setOrder(cursor.getInt(3));
		point.setServerId(cursor.getInt(5));

		Dispatch dispatch = new Dispatch();
		dispatch.setStatus(new Dispatch.Status(cursor.getInt(6),"",""));
        dispatch.setPaymentMethod(new Dispatch.PaymentMethod(cursor.getInt(7),""));
		dispatch.setSignatureName(cursor.getString(8));
		dispatch.setComment(cursor.getString(9));
		dispatch.setBarcode(cursor.getString(10));
		dispatch.setCampo1(cursor.getInt(11));
		dispatch.setCampo2(cursor.getInt(12));
		dispatch.setCampo3(cursor.getInt(13));
		point.setDispatch(dispatch);

		Date doneDate = null;
		String doneStr = cursor.getString(4);
		if (doneStr != null) {
			try {
				doneDate = sdf.parse(cursor.getString(4));
			} catch (ParseException ignored) {
				QLog.w("Invalid visit point date: " + doneStr);
			}
		}
		point.setDoneDate(doneDate);

        return point;
    }

	/**
	 * Same mapping as cursorRowToVisitPoint, plus the location, which is set on the dispatch only
	 * when both latitude and longitude are stored.
	 */
	private Visit.Point cursorRowToUnsentVisitPoint(Cursor cursor) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long clientId = cursor.getLong(2);
		Visit.Point point = new Visit.Point(clientId);
		point.setOrder(cursor.getInt(3));
		point.setServerId(cursor.getInt(5));

		Dispatch dispatch = new Dispatch();
		dispatch.setStatus(new Dispatch.Status(cursor.getInt(6),"",""));
		dispatch.setPaymentMethod(new Dispatch.PaymentMethod(cursor.getInt(7),""));
		dispatch.setSignatureName(cursor.getString(8));
		dispatch.setComment(cursor.getString(9));
		dispatch.setBarcode(cursor.getString(10));
		dispatch.setCampo1(cursor.getInt(11));
		dispatch.setCampo2(cursor.getInt(12));
		dispatch.setCampo3(cursor.getInt(13));
		if (!cursor.isNull(14) && !cursor.isNull(15)) {
			dispatch.setLatLng(new LatLng(cursor.getDouble(14), cursor.getDouble(15)));
		}
		point.setDispatch(dispatch);

		Date doneDate = null;
		String doneStr = cursor.getString(4);
		if (doneStr != null) {
			try {
				doneDate = sdf.parse(cursor.getString(4));
			} catch (ParseException ignored) {
				QLog.w("Invalid visit point date: " + doneStr);
			}
		}
		point.setDoneDate(doneDate);

		return point;
	}

	/**
	 * Marks the client's point in the current visit as done now; nothing happens when there is no
	 * current visit.
	 */
	public void markVisitPointVisited(long clientId) {
		Visit visit = this.getCurrentVisit();
		if (visit != null) {
			long visitId = visit.getId();
			markVisitPointVisited(clientId, visitId);
		}
	}

	/**
	 * The argument is a visit id: every point of that visit is marked sent at once.
	 */
	public void markVisitPointSent(long visitId) {
		SQLiteDatabase db = getDatabase(context);

		QLog.d("Marking point sent");

		ContentValues values = new ContentValues();
		values.put("sent", 1);

		String[] args = new String[1];
		args[0] = Long.toString(visitId);
		db.update("`visit_point`", values, "id_visit=?", args);
	}

	public void markVisitPointVisited(long clientId, long visitId) {
		markVisitPointVisited(clientId, visitId, new Date());
	}

	/**
	 * Stamps the done time on every point of the visit that belongs to the client, so a client
	 * listed twice in one visit gets both rows stamped.
	 */
	public void markVisitPointVisited(long clientId, long visitId, Date date) {
		SQLiteDatabase db = getDatabase(context);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		QLog.d("Marking point as done");

		ContentValues values = new ContentValues();
		values.put("done_timestamp", sdf.format(date));

		String[] args = new String[2];
		args[0] = Long.toString(visitId);
		args[1] = Long.toString(clientId);
		db.update("`visit_point`", values, "id_visit=? AND id_client=?", args);
	}

	/**
	 * Here the single id is the point's server id, not a client id.
	 */
	public void markServerVisitPointVisited(long visitPointId) {
		markVisitPointVisited(visitPointId, new Date());
	}

	/**
	 * Unlike the overloads that take a client and a visit, this one matches the point by
	 * id_server.
	 */
	public void markVisitPointVisited(long visitPointId, Date date) {
		SQLiteDatabase db = getDatabase(context);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		QLog.d("Marking point as done");

		ContentValues values = new ContentValues();
		values.put("done_timestamp", sdf.format(date));

		String[] args = new String[1];
		args[0] = Long.toString(visitPointId);
		db.update("`visit_point`", values, "id_server=?", args);
	}

	/**
	 * Stores the dispatch result of a point. For a known point, the row with this server id is
	 * updated with every given field; the location is written only when latLng is not null, and
	 * the signature column is left unchanged.
	 */
	public void updateVisitPointDispatch(long visitPointId,
										 long dispatchStatus,
										 long paymentMethod,
										 String signatureName,
										 String comment,
										 String barcode,
										 int campo1,
										 int campo2,
										 int campo3,
										 LatLng latLng) {
		SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
		// A visit point id of 0 means there is no server point. A standalone row is inserted with
		// zero links, no server id (NULL, so such rows do not clash on the unique index) and a
		// done time of now. Of the arguments, only the status, barcode and location are kept; the
		// others are replaced by 0 or "".
		if (visitPointId == 0 ){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String doneTimestamp = sdf.format(new Date(System.currentTimeMillis()));
			values.putNull("id_server");
			values.put("id_visit", 0);
			values.put("id_client", 0);
			values.put("`order`", 0);
			values.put("done_timestamp", doneTimestamp);
			values.put("sent", 0);
			values.put("id_dispatch_status", dispatchStatus);
			values.put("id_payment_method", 0);
			values.put("signature", "");
			values.put("signature_name", "");
			values.put("comment", "");
			values.put("barcode", barcode);
			values.put("campo1", 0);
			values.put("campo2", 0);
			values.put("campo3", 0);
			if (latLng!=null){
				values.put("latitude", latLng.latitude);
			}
			if (latLng!=null){
				values.put("longitude", latLng.longitude);
			}
			db.insert("`visit_point`", null, values);
			// After the insert, the table contents are written to the log.
			String selectQuery = "SELECT * FROM visit_point";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String result = DatabaseUtils.dumpCursorToString(cursor);
					QLog.d("Visit_point: " + result);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		else{
			values.put("id_dispatch_status", dispatchStatus);
			values.put("id_payment_method", paymentMethod);
			values.put("signature_name", signatureName);
			values.put("comment", comment);
			values.put("barcode", barcode);
			values.put("campo1", campo1);
			values.put("campo2", campo2);
			values.put("campo3", campo3);
			if (latLng != null) {
				values.put("latitude", latLng.latitude);
				values.put("longitude", latLng.longitude);
			}

			String[] args = new String[1];
			args[0] = Long.toString(visitPointId);
			db.update("`visit_point`", values, "id_server=?", args);
		}

    }
	/**
	 * Writes each item's parcial_quantity to the order_item row with the item's own id, one UPDATE
	 * per item with no transaction.
	 */
	public void updateOrderItems(List<Dispatch.Item> orderItems) {
		SQLiteDatabase db = getDatabase(context);
		for (Dispatch.Item item :
				orderItems) {
			String table = "order_item";
			ContentValues values = new ContentValues();
			String whereClause = "id=?";
			String[] whereArgs = {String.valueOf(item.getId())}; //Id on which you are operating

			values.put("parcial_quantity", item.getParcialQuantity());
			db.update(table, values, whereClause, whereArgs);
		}
	}

	/* Stats related methods */

	public List<Map.Entry<Long, Visit.Point>> getCompletedVisitPoints(Collection<Long> visitIds) {
		// Returns every point of the given visits, done or not, each paired with its visit id and
		// sorted by route position across all visits; a point's done date shows whether it was
		// completed. An empty collection returns an empty list without a query.
		List<Map.Entry<Long, Visit.Point>> points;
		SQLiteDatabase db = getDatabase(context);

        if (visitIds.size() == 0) {
            points = new ArrayList<>();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("id_visit IN (");
            boolean first = true;
            for (long id : visitIds) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(Long.toString(id));
                first = false;
            }
            builder.append(")");
            String selection = builder.toString();

            // The column order matches getVisitPoints up to campo3, which is all that
            // cursorRowToVisitPoint reads.
            String[] columns = {"id", "id_visit", "id_client", "`order`", "done_timestamp",
					"id_server", "id_dispatch_status", "id_payment_method", "signature_name",
					"comment", "barcode", "campo1", "campo2", "campo3"};
			Cursor cursor = db.query("`visit_point`", columns, selection,
					null, null, null, "`order`");
			points = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					long visitId = cursor.getLong(1);
					Visit.Point point = cursorRowToVisitPoint(cursor);
					points.add(new AbstractMap.SimpleEntry<>(visitId, point));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

        return points;
    }

	/**
	 * Stores a value for a code and a day; nothing happens if any argument is null. The value is
	 * kept as its toString text and the date is cut to the day, so a later write for the same code
	 * on the same day overwrites the earlier one.
	 */
	public void addStat(String code, Object value, Date date) {
		if (code != null && value != null && date != null) {
			SQLiteDatabase db = getDatabase(context);
			ContentValues values = new ContentValues();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			values.put("code", code);
			values.put("value", value.toString());
			values.put("date", dateFormat.format(date));

			try {
				db.replaceOrThrow("`stat`", null, values);
			} catch (SQLiteException e) {
				QLog.d(e.getMessage());
			}
		}
	}

	/**
	 * Returns defValue when no value is stored. The stored text must parse as an int, so a value
	 * saved from a Double, such as "3.0", throws NumberFormatException here.
	 */
	public int getStatInt(String code, Date date, int defValue) {
		String stat = getStat(code, date);
		return stat != null ? Integer.parseInt(stat) : defValue;
	}

	/**
	 * Same as getStatInt, with the int defValue widened to long.
	 */
	public long getStatLong(String code, Date date, int defValue) {
		String stat = getStat(code, date);
		return stat == null ? defValue : Long.parseLong(stat);
	}

	/**
	 * Same lookup, parsed as a float.
	 */
	public float getStatFloat(String code, Date date, int defValue) {
		String stat = getStat(code, date);
		return stat == null ? defValue : Float.parseFloat(stat);
	}

	/**
	 * Same lookup, parsed as a double.
	 */
	public double getStatDouble(String code, Date date, int defValue) {
		String stat = getStat(code, date);
		return stat == null ? defValue : Double.parseDouble(stat);
	}

	/**
	 * Value for one code on the day of date, or null. getStats returns a map keyed by day, which
	 * is then looked up with the same formatted day.
	 */
	@Nullable
	public String getStat(String code, Date date) {
		String s = null;
		if (code != null && date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = dateFormat.format(date);
			String selection = "code=? AND date=?";
			String[] selectionArgs = {code, formattedDate};
			Map<String, String> stats = getStats(selection, selectionArgs, 1, 0);
			if (stats.containsKey(formattedDate)) {
				s = stats.get(formattedDate);
			}
		}
		return s;
	}

	/**
	 * All stored days of one code, as a map from day text to value text; a null code gives an
	 * empty map. The map is a HashMap, so the date order of the query is lost.
	 */
	public Map<String, String> getStats(String code) {
		Map<String, String> map;
		if (code == null) {
			map =  new HashMap<>();
		} else {
			String selection = "code=?";
			String[] selectionArgs = {code};
			map = getStats(selection, selectionArgs, 0, 0);
		}
		return map;
	}

	/**
	 * Map keys are days only, so when a selection spans several codes, rows with the same day
	 * overwrite each other and the later row in date DESC order wins.
	 */
	private Map<String, String> getStats(String selection, String[] selectionArgs, int limit, int offset) {
		SQLiteDatabase db = getDatabase(context);
		Map<String, String> stats = new HashMap<>();

		String[] columns = {"code", "date", "value"};

		String limitStr = null;
		if (limit > 0) {
			limitStr = Integer.toString(offset) + "," + Integer.toString(limit);
		}

		Cursor cursor = db.query("`stat`", columns, selection,
				selectionArgs, null, null, "date DESC", limitStr);
		if (cursor.moveToFirst()) {
			do {
				Pair<String, String> stat = cursorRowToStat(cursor);
				stats.put(stat.first, stat.second);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return stats;
	}

	/**
	 * The code is dropped; only the day and the value go into the pair.
	 */
	private Pair<String, String> cursorRowToStat(Cursor cursor) {
		String date = cursor.getString(1);
		String value = cursor.getString(2);

		return (new Pair<>(date, value));
	}

	/* Logistic related methods */

	public void addPaymentMethods(Collection<Dispatch.PaymentMethod> paymentMethods) {
		// Replaces all payment methods with the given ones. An empty where clause deletes every
		// row. The delete runs before beginTransaction, so it commits on its own, and the inserts
		// then share one transaction.
		SQLiteDatabase db = getDatabase(context);
		db.delete("payment_methods", "", null);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "payment_methods");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int descriptionColumn = ih.getColumnIndex("description");


		try {
			for (Dispatch.PaymentMethod paymentMethod : paymentMethods) {
				ih.prepareForReplace();

				final long id = paymentMethod.getId();
				final String description = paymentMethod.getName();


				ih.bind(idColumn, id);
				ih.bind(descriptionColumn, description);

				ih.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

	/**
	 * Replaces all dispatch statuses with the given ones, in the same order of steps as
	 * addPaymentMethods: a committed delete of every row, then the inserts in one transaction.
	 */
	public void addDispatchStatuses(Collection<Dispatch.Status> dispatchStatuses) {
		SQLiteDatabase db = getDatabase(context);
		db.delete("dispatch_status", "", null);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "dispatch_status");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int descriptionColumn = ih.getColumnIndex("description");
		final int description2Column = ih.getColumnIndex("description2");
		final int productDispatchedColumn = ih.getColumnIndex("product_dispatched");

		try {
			for (Dispatch.Status dispatch_status : dispatchStatuses) {
				ih.prepareForReplace();

				final long id = dispatch_status.getId();
				final String description = dispatch_status.getName();
				final String description2 = dispatch_status.getName2();
				// The flag is stored as 1 or 0. cursorRowToDispatchStatus treats only 1 as
				// dispatched.
				final Integer productDispatched = dispatch_status.isDispatched() ? 1 : 0;

				ih.bind(idColumn, id);
				ih.bind(descriptionColumn, description);
				ih.bind(description2Column, description2);
				ih.bind(productDispatchedColumn, productDispatched);

				ih.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

	/* Stages related methods */

	public void addStages(Collection<Stage> stages, boolean removeLeftOvers) {
		// Writes stages with REPLACE by id in one transaction. With removeLeftOvers, stages whose
		// ids were not written in this call are deleted before endTransaction, so within that same
		// transaction.
		SQLiteDatabase db = getDatabase(context);
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "stages");

		db.beginTransaction();

		final int idColumn = ih.getColumnIndex("id");
		final int nameColumn = ih.getColumnIndex("name");

		ArrayList<String> insertedStages = new ArrayList<>();

		try {
			for (Stage stage : stages) {
				ih.prepareForReplace();

				final long id = stage.getId();
				final String name = stage.getName();

				ih.bind(idColumn, id);
				ih.bind(nameColumn, name);

				final long stageId = ih.execute();
				if (stageId > -1) {
					insertedStages.add(Long.toString(stageId));
				}
			}
			db.setTransactionSuccessful();
			if (removeLeftOvers) {
				removeLeftOverStages(insertedStages);
			}
		} finally {
			ih.close();
			db.endTransaction();
		}
	}

	/**
	 * For written ids "1" and "3" the condition is id NOT IN (1,3).
	 */
	private void removeLeftOverStages(ArrayList<String> insertedStages) {
		StringBuilder insertedStagesBuilder = new StringBuilder();
		insertedStagesBuilder.append("(");
		boolean first = true;
		for (String item : insertedStages) {
			if (!first) {
				insertedStagesBuilder.append(",");
			} else {
				first = false;
			}
			insertedStagesBuilder.append(item);
		}
		insertedStagesBuilder.append(")");
		String whereClause = "id NOT IN " + insertedStagesBuilder.toString();

		getDatabase(context).delete("stages", whereClause, null);
	}

	/**
	 * Returns the stage with this id, or null.
	 */
	public Stage getStage(long id) {
		SQLiteDatabase db = getDatabase(context);
		String[] columns = {"id", "name"};
		String selection = "id=" + id;
		Cursor cursor = db.query("`stages`", columns, selection,
				null, null, null, null);
		Stage stage = null;
		if (cursor.moveToFirst()) {
			stage = new Stage(cursor.getLong(0),cursor.getString(1));
		}
		cursor.close();

		return stage;
	}

    /**
     * Photos already attached to a visit point (id_visit not 0), oldest first. Empty groupBy and
     * having strings count as none.
     */
    public List<Photo> getPhotos() {
        SQLiteDatabase db = getDatabase(context);
        String table = "photos";
        String[] columns = {"id", "path", "type", "id_visit"};
        String selection = "id_visit!=?";
        String[] selectionArgs = {"0"};
        String groupBy = "";
        String having = "";
        String orderBy = "id";
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

		List<Photo> photosList = new ArrayList<>();
		if (cursor.moveToFirst()) {
			do {
				photosList.add(cursorRowToPhoto(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return photosList;
    }

	/**
	 * Attaches a stored photo to a visit point, after which getPhotos returns it.
	 */
	public void updatePhotoVisitId(long photoId, long visitPointId) {
		SQLiteDatabase db = getDatabase(context);
		String table = "photos";
		ContentValues values = new ContentValues();
		String whereClause = "id=?";
		String[] whereArgs = {String.valueOf(photoId)}; //Id on which you are operating
		values.put("id_visit", visitPointId); //Column name and column value pairs
		db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Stores a photo's path and type. A point id of 0 keeps it out of getPhotos until
	 * updatePhotoVisitId attaches it.
	 */
	public void addPhoto(String path, String type, long id_visit_point) {
		SQLiteDatabase db = getDatabase(context);
		String table = "photos";
		String nullColumnHack = "";
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("type", type);
		values.put("id_visit", id_visit_point);
		db.insert(table, nullColumnHack, values);
	}

	public void deletePhoto(long id) {
		SQLiteDatabase db = getDatabase(context);
		String deleteId = String.valueOf(id);
		String table = "photos";
		String whereClause = "id=?";
		String[] whereArgs = new String[] { deleteId };
		db.delete(table, whereClause, whereArgs);
	}

	private Photo cursorRowToPhoto(Cursor cursor) {
		long id = cursor.getInt(0);
		String path = cursor.getString(1);
		String type = cursor.getString(2);
		Long id_visit = cursor.getLong(3);
		Photo photo = new Photo(id, path, id_visit, type);
		return photo;
	}

	/**
	 * Server id of the client's point in a visit, from the first matching row; 0 when there is
	 * none or its id_server is NULL.
	 */
	public long getVisitPointServerId(long visitId, long clientId) {
		SQLiteDatabase db = getDatabase(context);

		String table = "visit_point";
		String[] columns = { "id_server" };
		String selection = "id_visit=? AND id_client=?";
		String[] selectionArgs = { String.valueOf(visitId), String.valueOf(clientId) };
		String groupBy = "";
		String having = "";
		String orderBy = "";

		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		long visitPointId = 0;
		if (cursor.moveToFirst()) {
			visitPointId = cursor.getLong(0);
		}
		cursor.close();
		return visitPointId;
	}

	public long getVisitPointClientId(long visitPointId) {
		SQLiteDatabase db = getDatabase(context);

		String table = "visit_point";
		String[] columns = { "id_client" };
		String selection = "id_server=?";
		String[] selectionArgs = { String.valueOf(visitPointId) };
		String groupBy = "";
		String having = "";
		String orderBy = "";

		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		// Returns 0 when no point has this server id.
		long clientId = 0;
		if (cursor.moveToFirst()) {
			clientId = cursor.getLong(0);
		}
		cursor.close();
		return clientId;
	}
    
    /**
     * Sums one column over all points of a visit. field goes into the SQL text as given, so it
     * must be a column name of visit_point, such as campo1. SUM always yields one row, so
     * moveToFirst succeeds; with no points the sum is NULL, which getInt reads as 0.
     */
    public int getTotalByVisitField(long visitId, String field) {
        SQLiteDatabase db = getDatabase(context);
        String query = "SELECT SUM("+field+") FROM visit_point WHERE id_visit = "+String.valueOf(visitId);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int total = cursor.getInt(0);
        cursor.close();
        return total;
    }

	/**
	 * Joins ids into a parenthesised list for an IN clause: [3,5] gives (3,5), and an empty
	 * collection gives ().
	 */
	private String implodeWithParenthesis(Collection<Long> familyIDs){
        int i = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for (long familyID : familyIDs) {
			builder.append(Long.toString(familyID));
            i++;
            if (familyIDs.size() != i)
			builder.append(",");
		}
		builder.append(")");
		return builder.toString();
	}
}
