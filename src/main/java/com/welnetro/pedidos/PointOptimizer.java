package com.welnetro.pedidos;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.network.HttpQueueManager;
import com.welnetro.pedidos.util.UtilFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Clase para optimizacion de puntos.
 *
 * Hace un POST con un json optimize con un objeto p en formato
 * json con los ids de los clientes, y opcionalmente un start con la
 * posicion actual. El server responde con el nuevo orden:
 * {"result":"1","optimized":[0,1,2,3]}
 *
 */
public class PointOptimizer {
    /**
     * Listener para debuelta de datos
     */
    public interface ResponseListener {
        /**
         * Invocado cuando se encuentran los indexes optimizados
         *
         * @param optimizedIndexes Nuevo orden optimizado
         */
        public void onResponse(List<Integer> optimizedIndexes);
    }

    Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public PointOptimizer(Context context) {
        this.context = context;
    }

    /**
     * Overload for a request without a "start" coordinate; the body then carries only the client
     * ids under "p".
     */
    public void optimize(List<Visit.Point> points, ResponseListener listener) {
        optimize(points, null, listener);
    }

    /**
     * Optimiza la lista de puntos
     *
     * @param points    Puntos de la ruta
     * @param listener  Respuesta
     */
    public void optimize(List<Visit.Point> points, LatLng vendorLocation, ResponseListener listener) {
        QLog.d("Getting optimized points");

        // The application context is passed so the shared queue does not hold on to a short-lived
        // Activity context.
        HttpQueueManager http = HttpQueueManager.getInstance(context.getApplicationContext());
        RequestQueue httpQueue = http.getRequestQueue();

        //Construir el json para mandar al servidor
        JSONObject postObject = new JSONObject();
        // An empty list leaves postObject empty, and the length check further down then skips the
        // request entirely, so the listener is never called.
        if (points.size() > 0) {
            JSONObject optimizeObj = new JSONObject();
            // When given, "start" is sent as a two-element array in latitude, longitude order, for
            // example [-34.6, -58.4].
            if (vendorLocation != null) {
                JSONArray firstCoord = new JSONArray();
                try {
                    firstCoord.put(vendorLocation.latitude);
                    firstCoord.put(vendorLocation.longitude);
                    optimizeObj.put("start", firstCoord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only client ids are sent, not coordinates; the returned indexes refer to positions
            // in this list, in the same order as the caller's points.
            List<Long> clientIds = new ArrayList<Long>();
            for (Visit.Point p : points)
                clientIds.add(p.getClientId());

            //Agregar coordenadas al post
            try {
                // If building the body fails here, postObject stays empty and no request is sent.
                optimizeObj.put("p", new JSONArray(clientIds));
                postObject.put("optimize", optimizeObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            QLog.d("No points to optimize");
        }
        // Zero length means there were no points or the JSON could not be built; in both cases
        // nothing is queued.
        if(postObject.length()>0){
            //Crear el request en volley
            String url = new StringBuilder()
                    .append(UtilFunctions.getServerUrl("https://saas.pedidos.example/"))
                    .append("android_pedidos_in?IMEI=")
                    .append(UtilFunctions.getIMEI(context))
                    .toString();

            JsonResponseListener jsonRespListener = new JsonResponseListener(listener);
            ErrorListener errorListener = new ErrorListener();

            // Volley delivers both the response and the error callbacks on the main thread once
            // the request is added to the queue.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, postObject, jsonRespListener, errorListener);
            QLog.d("Adding PointOptimizer request to volley queue");
            QLog.d(postObject.toString());
            httpQueue.add(jsonRequest);
        }
    }

    /**
     * Error listener para peticiones al optimizador
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are only logged, and the caller's listener is not told, so callers cannot
            // tell a failure from a pending request.
            QLog.d("Volley error in PointOptimizer: " + error.getMessage());
        }
    }

    /**
     * JsonObject listener para peticiones al optimizador
     */
    private class JsonResponseListener implements Response.Listener<JSONObject> {
        private ResponseListener mListener;

        private JsonResponseListener(ResponseListener listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            QLog.d("PointOptimizer got response from server: " + response.toString());
            try {
                // A missing "result" throws and is caught at the bottom, so the listener is not
                // called.
                String result = response.getString("result");
                if (result.equals("1")) {
                    // A "1" result without "optimized" is dropped silently and the listener is not
                    // called.
                    if(response.has("optimized")) {
                        JSONArray optimizedArray = response.getJSONArray("optimized");
                        List<Integer> optimizedIndexes = new ArrayList<Integer>();
                        for (int i = 0, il = optimizedArray.length(); i < il; i++) {
                            try {
                                // Entries that are not integers are skipped, so the list can come
                                // out shorter than the request and the indexes may no longer line
                                // up with every point.
                                optimizedIndexes.add(optimizedArray.getInt(i));
                            } catch (JSONException e) {
                            }
                        }
                        // The listener may be null, in which case the parsed order is discarded.
                        if (mListener != null)
                            mListener.onResponse(optimizedIndexes);
                    }
                } else {
                    // This text is only logged; the listener never receives errors.
                    String error = "unknown";
                    if (response.has("error")) {
                        try {
                            error = response.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    QLog.e("PointOptimizer - Server responded with an error: " + error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
