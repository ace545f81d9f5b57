/*
 * Exercises client creation under Robolectric through two entry points, the new-client form inside
 * the route screen and the standalone screen opened from the drawer. TestGeocoder replaces
 * Geocoder, so typed addresses and map taps resolve without a network. setUp serves a JSON with
 * alta_clientes enabled before the app starts. Each test fills the form and saves through the
 * options menu, then calls StandIn.runStartedServices and reads the uploaded client back from the
 * StandIn's data.json. The route tests also check the order in which fields are validated, the
 * toasts and whether the form is shown or hidden.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.StartTest;
import com.welnetro.pedidos.data.Client;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.welnetro.pedidos.ui.RouteTest.data;
import static com.welnetro.pedidos.ui.RouteTest.idle;
import static com.welnetro.pedidos.ui.RouteTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * El alta de clientes: el formulario de la ruta y la pantalla NewClientFragment del menú, con las
 * direcciones de un Geocoder de prueba (Robolectric no tiene getFromLocationName en SDK 35).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewClientTest.TestGeocoder.class)
public class NewClientTest {

    /** Un Geocoder que conoce una calle, y que a cada punto le da una dirección con sus coordenadas */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Fills only the first address line and the coordinates; the locale is just the device
         * default.
         */
        static Address address(String line, double latitude, double longitude) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // Prefix match against the one known street, so "Av. Call" and "Av. Callao" both
            // return it, and text that goes past the full line returns an empty list; max is
            // ignored.
            if ("Av. Callao 100, CABA".startsWith(name)) {
                found.add(address("Av. Callao 100, CABA", -34.6090, -58.3920));
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double south, double west,
                                                    double north, double east) {
            // Ignores the bounding box and delegates, so whichever overload the app calls gives
            // the same suggestions.
            return getFromLocationName(name, max);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> found = new ArrayList<>();
            // Returns one address for any point, printing its coordinates to four decimals with
            // Locale.US; a tap at -34.61583, -58.37312 therefore reads "Punto -34.6158 -58.3731",
            // which the form test expects.
            found.add(address(String.format(Locale.US, "Punto %.4f %.4f", latitude, longitude),
                    latitude, longitude));
            return found;
        }
    }

    /** Un equipo sin Play Services (1 es SERVICE_MISSING) */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 1;
        }
    }

    @Rule
    public StandIn standIn = new StandIn();
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        // Must run before startApp, so the app starts against data with alta_clientes habilitado.
        RouteTest.serve(standIn, "{\"alta_clientes\":{\"habilitado\":true}}", 0);
        root = StartTest.startApp().get();
    }

    /** Escribe parte de una dirección y elige la primera sugerencia */
    static void pickAddress(View form, String typed) throws Exception {
        final AutoCompleteTextView address = (AutoCompleteTextView) form.findViewById(R.id.client_address);
        address.requestFocus();
        address.setText(typed);
        // Suggestions reach the adapter asynchronously, so the drop-down is opened only after
        // waitFor sees at least one entry; opened earlier, its list would be empty.
        waitFor(() -> address.getAdapter().getCount() > 0);
        address.showDropDown();
        idle();
        // AutoCompleteTextView keeps its drop-down in the private mPopup field, read here by
        // reflection; clicking child 0 chooses the first suggestion, and the tests then assert the
        // text and map it set.
        ListPopupWindow popup = ReflectionHelpers.getField(address, "mPopup");
        popup.getListView().performItemClick(popup.getListView().getChildAt(0), 0, 0);
        idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Saves through the options menu item, then idles so the toast and the visibility change have
     * happened before anything is asserted.
     */
    private void save() {
        shadowOf(root).clickMenuItem(R.id.action_save_client);
        idle();
    }

    /**
     * Takes the last element of the clients array in data.json as the newest upload, so it is only
     * meaningful after runStartedServices.
     */
    private JSONObject lastServedClient() throws Exception {
        JSONArray clients = data(standIn, "data.json").getJSONArray("clients");
        return clients.getJSONObject(clients.length() - 1);
    }

    /**
     * The form keeps the visit title while open; after upload, the served record's id must equal
     * the server id of the local client found by the typed name.
     */
    @Test
    public void aVisitFromTheRouteFormGetsItsServerId() throws Exception {
        VisitFragment route = RouteTest.openRoute(root);
        View view = route.getView();
        view.findViewById(R.id.new_client).performClick();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_client_fields).getVisibility());
        assertEquals(root.getString(R.string.desc_new_visit), root.getSupportActionBar().getTitle());

        ((EditText) view.findViewById(R.id.client_name)).setText("Kiosco Callao");
        ((EditText) view.findViewById(R.id.client_note)).setText("Abre a las 9");
        pickAddress(view, "Av. Call");
        assertEquals("Av. Callao 100, CABA", RouteTest.text(view, R.id.client_address));
        // Choosing the suggestion moves the map camera to its latitude, -34.6090 from
        // TestGeocoder.
        assertEquals(-34.6090, RouteTest.map(route).getCameraPosition().target.latitude, 1e-9);
        save();
        assertEquals(root.getString(R.string.new_visit_saved), toast());
        assertEquals(View.GONE, view.findViewById(R.id.new_client_fields).getVisibility());

        // Uploads happen only when the started services are run, so data.json is read after this
        // call.
        StandIn.runStartedServices();
        JSONObject served = lastServedClient();
        assertEquals("Kiosco Callao", served.getString("r"));
        assertEquals("Av. Callao 100, CABA", served.getString("d"));
        assertEquals(-58.3920, served.getDouble("lo"), 1e-9);
        assertEquals("Abre a las 9", served.getString("nt"));
        Client saved = DatabaseHandler.getInstance(root).getClientByCode("Kiosco Callao");
        assertEquals(served.getLong("id"), saved.getServerId());
        // Fuera de la visita de hoy: gris, bajo "otras visitas"
        assertEquals(R.drawable.ic_visita_g, RouteTest.icon(RouteTest.marker(route, saved.getServerId())));
        assertTrue(RouteTest.shows(RouteTest.row(route, 5), root.getString(R.string.other_visits)));
    }

    /**
     * Checks run in the order name, address, uniqueness: the name C002 passes the first check but
     * is refused as an existing client, the form stays open and no local client is stored.
     */
    @Test
    public void theFormAsksForANameAPlaceAndANewCode() throws Exception {
        VisitFragment route = RouteTest.openRoute(root);
        View view = route.getView();
        view.findViewById(R.id.new_client).performClick();
        idle();
        save();
        assertEquals(root.getString(R.string.error_name_mandatory), toast());
        ((EditText) view.findViewById(R.id.client_name)).setText("C002");
        save();
        assertEquals(root.getString(R.string.error_address_mandatory), toast());

        // Un toque en el mapa da la dirección del punto
        route.getChildFragmentManager().findFragmentById(R.id.map_container).getView().performClick();
        idle();
        // The tap's point is reverse-geocoded by TestGeocoder.getFromLocation, and that line fills
        // the address field.
        assertEquals("Punto -34.6158 -58.3731", RouteTest.text(view, R.id.client_address));
        save();
        assertEquals(root.getString(R.string.error_client_exists), toast());
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_client_fields).getVisibility());
        assertTrue(DatabaseHandler.getInstance(root).getLocalClients().isEmpty());

        // Back closes the open form rather than leaving the route screen.
        root.onBackPressed();
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.new_client_fields).getVisibility());
    }

    /**
     * This Config lists TestGeocoder again next to NoPlayServices; instrumentedPackages lets
     * Robolectric apply the NoPlayServices shadow to the Play Services class.
     */
    @Test
    @Config(shadows = {TestGeocoder.class, NoPlayServices.class},
            instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheRouteFormOpensAndCloses() throws Exception {
        View view = RouteTest.openRoute(root).getView();
        // Without Play Services the map container is hidden, yet the form still opens and Back
        // still closes it.
        assertEquals(View.GONE, view.findViewById(R.id.map_container).getVisibility());
        view.findViewById(R.id.new_client).performClick();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_client_fields).getVisibility());
        root.onBackPressed();
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.new_client_fields).getVisibility());
    }

    /**
     * The drawer screen has its own title and toast, and its upload carries the latitude under
     * "la"; cancel returns to the route screen.
     */
    @Test
    public void theNewClientScreenSavesAndUploads() throws Exception {
        // Con alta de clientes, la segunda entrada del menú lateral
        ((ListView) root.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        idle();
        Fragment screen = StartTest.currentScreen(root);
        assertEquals(root.getString(R.string.desc_new_client), root.getSupportActionBar().getTitle());
        ((EditText) screen.getView().findViewById(R.id.client_name)).setText("Kiosco Callao");
        pickAddress(screen.getView(), "Av. Callao");
        save();
        assertEquals(root.getString(R.string.new_client_saved), toast());

        StandIn.runStartedServices();
        assertEquals(-34.6090, lastServedClient().getDouble("la"), 1e-9);
        assertEquals(lastServedClient().getLong("id"),
                DatabaseHandler.getInstance(root).getClientByCode("Kiosco Callao").getServerId());

        shadowOf(root).clickMenuItem(R.id.action_cancel);
        idle();
        assertTrue(StartTest.currentScreen(root) instanceof VisitFragment);
    }
}
