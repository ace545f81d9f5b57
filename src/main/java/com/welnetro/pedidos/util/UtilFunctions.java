package com.welnetro.pedidos.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Clase para manejar funciones globales que se pueden usar en cualquier Clase.
 */
public class UtilFunctions {

	public final static int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * getDeviceId needs phone-state permission and may return null on devices without telephony.
	 */
	public static String getIMEI( Context ctx ) {
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) ctx.getApplicationContext()
								 .getSystemService(Context.TELEPHONY_SERVICE); 
		String imei = mTelephonyMgr.getDeviceId(); 
		return imei;
	}
	
	public static void hideKeyboard(Activity activity) {
		// Hide the keyboard
		InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // check if no view has focus:
		View v = activity.getCurrentFocus();
		if (v != null) {
			// With no focused view there is no window token to use, so the keyboard is left alone.
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread removability cannot be queried, so storage is assumed to be
		// removable.
		return true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		// Builds by hand the same path layout that getExternalCacheDir uses on newer versions.
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * Check if OS version has built-in external cache dir method.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void putStringArrayPref(Collection<String> values, SharedPreferences prefs, String key) {
		// The values are stored as one JSON string, because SharedPreferences cannot hold an
		// ordered list of strings.
		JSONArray a = new JSONArray(values);
		prefs.edit().putString(key, a.toString()).apply();
	}

	public static List<String> getStringArrayPref(SharedPreferences prefs, String key) {
		List<String> values;
		// A missing key or unparseable JSON yields an empty list rather than null.
		if (!prefs.contains(key)) {
			values = new ArrayList<>();
		} else {
			try {
				JSONArray a = new JSONArray(prefs.getString(key, null));
				values = fromJsonArray(a, String.class);
			} catch (JSONException ex) {
				values = new ArrayList<>();
			}
		}
		return values;
	}

	/**
	 * Elements of another type cause clazz.cast to throw ClassCastException, which the caller
	 * receives; only JSONException is skipped per element.
	 */
	public static <T> List<T> fromJsonArray(JSONArray jArray, Class<T> clazz) throws ClassCastException {
		List<T> list = new ArrayList<>();
		int len = jArray.length();
		for (int i = 0; i < len; i++) {
			try {
				list.add(clazz.cast(jArray.get(i)));
			} catch (JSONException ignore) {
			}
		}
		return list;
	}

	public boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				showErrorDialog(resultCode, activity);
			} else {
				Toast.makeText(activity, activity.getString(R.string.fn_not_supported), Toast.LENGTH_LONG).show();
				activity.finish();
			}
			return false;
		}
		return true;
	}

	// Display an error dialog
	void showErrorDialog(int code, Activity activity) {
		// The request code 1001 comes back in onActivityResult of the activity after the user acts
		// on the dialog.
		GooglePlayServicesUtil.getErrorDialog(code, activity, 1001).show();
	}

	/**
	 * Permite realizar la conversión de un "InputStream" a String.
	 */
	public String convertStreamToString(InputStream is) {

        // The 32-character buffer is very small; each readLine may therefore refill it several
        // times.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 32);
         
        StringBuilder sb = new StringBuilder();
         
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n" whatever line ending the input
                // used.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                // The caller's stream is always closed here, even when reading fails.
                is.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

	public static boolean hasConfigParam(Context context, String param) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty default string makes the JSONObject constructor throw, so missing config
		// returns false.
		String config = prefs.getString("ui_config", "");
		Boolean hasParam_habilitado = false;
		try {
			JSONObject config_json = new JSONObject(config);
			JSONObject param_json = config_json.optJSONObject(param);
			if (param_json != null) {
				// A missing "habilitado" reads as false.
				hasParam_habilitado = param_json.optBoolean("habilitado");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hasParam_habilitado;
	}

	public static List<String> getSolapasControlEntregas(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String config = prefs.getString("ui_config", "");
		List<String> array_solapas = new ArrayList<String>();
		try {
			JSONObject config_json = new JSONObject(config);
			JSONObject param_json = config_json.optJSONObject("control_entregas");
			if (param_json != null && param_json.optBoolean("habilitado")) {
				 // If control entregas is enabled but has no "solapas" array, the exception is
				 // caught and the list stays empty.
				 JSONArray solapas = param_json.getJSONArray("solapas");
				for (int i = 0; i < solapas.length(); i++) {
					String solapa = solapas.getString(i);
					array_solapas.add(solapa);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array_solapas;
	}


	public static boolean hasSolapa(Context context, String solapa) {
		return getSolapasControlEntregas(context).contains(solapa);
	}

	public static List<String> getItemsControlEntregas(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String config = prefs.getString("ui_config", "");
		List<String> array_items = new ArrayList<String>();
		try {
			JSONObject config_json = new JSONObject(config);
			JSONObject param_json = config_json.optJSONObject("control_entregas");
			if (param_json != null && param_json.optBoolean("habilitado")) {
                // Same rule as the tabs: an enabled block with no "items" array yields an empty
                // list.
                JSONArray print_items = param_json.getJSONArray("items");
				for (int i = 0; i < print_items.length(); i++) {
					String item = print_items.getString(i);
					array_items.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array_items;
	}

	public static boolean hasItem(Context context, String item) {
		return getItemsControlEntregas(context).contains(item);
	}

	public static String getCountry(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String country = prefs.getString("country", "Argentina");
		return country;
	}

	/**
	 * Obtiene el código de versión de la aplicación.
	 * @param context Contexto de la aplicación corriente.
	 * @return Código de versión de la app.
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return  versionCode;
	}

	/**
	 * Obtiene el estado de una visita a partir de su ID, null en caso de que no exista.
	 * @param context Contexto de la app.
	 * @param status_id ID del estado
	 * @return una instancia del estado si existe alguno con esa id.
	 */
	public static Dispatch.Status getStatusByID(Context context, long status_id) {
		Dispatch.Status status = null;
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		List<Dispatch.Status> status_list = db.getDispatchStatusList();
		int status_count = status_list.size();
		for (int i = 0; i < status_count; i++) {
			// Linear search over the full status list read from the database; returns null when no
			// status matches.
			if (status_list.get(i).getId() == status_id) {
				status = status_list.get(i);
				break;
			}
		}
		return status;
	}

	public static boolean isNetworkAvailable( Context context ) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
							  activeNetwork.isConnected();
			return isConnected;
	}

	/**
	 * Dirección del back-end: la que da el código, salvo que la propiedad de sistema
	 * "pedidos.server" apunte a otra (por ejemplo http://127.0.0.1:8080/ en pruebas).
	 */
	public static String getServerUrl(String codeUrl) {
		return System.getProperty("pedidos.server", codeUrl);
	}
}
