package com.welnetro.pedidos;

import android.support.v7.app.ActionBarActivity;

/**
 * Base de las actividades con action bar de soporte (RootActivity). RootActivity only uses the
 * support action bar and fragment manager that ActionBarActivity already gives.
 */
public class CommonActivity extends ActionBarActivity {
}
