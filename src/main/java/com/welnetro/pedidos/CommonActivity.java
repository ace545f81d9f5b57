package com.welnetro.pedidos;

import android.support.v7.app.ActionBarActivity;

/**
 * Base de las actividades con action bar de soporte (RootActivity), que solo usa la action bar y
 * el manejador de fragments que ActionBarActivity ya da.
 */
public class CommonActivity extends ActionBarActivity {
}
