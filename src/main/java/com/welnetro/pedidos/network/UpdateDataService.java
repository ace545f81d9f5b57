package com.welnetro.pedidos.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilParse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descarga del servidor todas las secciones ({"update":{}}) y las guarda con UtilParse.
 * Avisa por LocalBroadcastManager: UPDATED_DATA_INTENT al terminar, CONFIG_CHANGED_INTENT si
 * cambió la configuración, UPDATED_DATA_SERVER_ERROR si el servidor responde con un error y
 * UPDATED_DATA_ERROR si no se lo puede alcanzar.
 */
public class UpdateDataService extends IntentService {

    public static final String UPDATED_DATA_INTENT = "com.welnetro.pedidos.UPDATED_DATA";
    public static final String CONFIG_CHANGED_INTENT = "com.welnetro.pedidos.CONFIG_CHANGED";
    public static final String UPDATED_DATA_SERVER_ERROR =
            "com.welnetro.pedidos.UPDATED_DATA_SERVER_ERROR";
    public static final String UPDATED_DATA_ERROR = "com.welnetro.pedidos.UPDATED_DATA_ERROR";

    private static final int TIMEOUT = 30000;

    public UpdateDataService() {
        super("UpdateDataService");
    }

    public static void sendUpdateBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(UPDATED_DATA_INTENT));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        try {
            JSONObject response = post(this, new JSONObject().put("update", new JSONObject()));
            if (!"1".equals(response.optString("result"))) {
                QLog.e("Server error: " + response.optString("error"));
                lbm.sendBroadcast(new Intent(UPDATED_DATA_SERVER_ERROR));
                return;
            }
            boolean configChanged = UtilParse.parseConfig(this, response.getJSONObject("config"));
            UtilParse.parseUserLocation(this, response.optJSONObject("user_location"));
            UtilParse.parseClients(this, response.optJSONArray("clients"));
            UtilParse.parseVisits(this, response.optJSONArray("visits"));
            UtilParse.parseClosedOrders(this, response.optJSONArray("closed_orders"));
            UtilParse.parseProducts(this, response.optJSONArray("products"));
            UtilParse.parseProductsFamilies(this, response.optJSONArray("products_families"));
            UtilParse.parsePriceLists(this, response.optJSONArray("price_lists"));
            UtilParse.parseStats(this, response.optJSONObject("stats"));
            UtilParse.parseStages(this, response.optJSONArray("stages"));
            UtilParse.parseDispatchStatuses(this, response.optJSONArray("dispatch_statuses"));
            UtilParse.parsePaymentMethods(this, response.optJSONArray("payment_methods"));
            JSONArray reasons = response.optJSONArray("reasons_for_not_buying");
            if (reasons != null) {
                UtilFunctions.putStringArrayPref(UtilFunctions.fromJsonArray(reasons, String.class),
                        PreferenceManager.getDefaultSharedPreferences(this),
                        "reasons_for_not_buying");
            }
            if (configChanged) {
                lbm.sendBroadcast(new Intent(CONFIG_CHANGED_INTENT));
            }
            lbm.sendBroadcast(new Intent(UPDATED_DATA_INTENT));
        } catch (IOException e) {
            QLog.e("Could not reach the server: " + e);
            lbm.sendBroadcast(new Intent(UPDATED_DATA_ERROR));
        } catch (JSONException | ParseException e) {
            QLog.e("Invalid server response: " + e.getMessage());
            lbm.sendBroadcast(new Intent(UPDATED_DATA_SERVER_ERROR));
        }
    }

    /**
     * POST síncrono del cuerpo JSON a android_pedidos_in; los servicios lo llaman desde su hilo
     * de trabajo.
     */
    static JSONObject post(Context context, JSONObject body) throws IOException, JSONException {
        URL url = new URL(UtilFunctions.getServerUrl("https://saas.pedidos.example/")
                + "android_pedidos_in?IMEI=" + UtilFunctions.getIMEI(context));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(in.hasNext() ? in.next() : "");
        } finally {
            connection.disconnect();
        }
    }
}
