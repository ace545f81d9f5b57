package com.welnetro.pedidos;

/**
 * Perimites al menejador de backs avisar a los fragments cargados que
 * debe de ejecutarse un onBackPressed, para que puedan reaccionar y
 * detener la execucion
 *
 */
public interface OnBackPressedListener {
    /**
     * Llamado por el handler de back cuando el usuario intenta
     * salir del RootActivity
     *
     * @return True si el evento fue manejador
     */
    public boolean onBackPressed();
}
