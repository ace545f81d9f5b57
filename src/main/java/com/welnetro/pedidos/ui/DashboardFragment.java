package com.welnetro.pedidos.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetro.pedidos.R;

/**
 * Pantalla inicial: los graficos, los indicadores y los pedidos de hoy (OrderHistoryFragment sin
 * "client_id"), cada uno un fragment hijo en su propio contenedor.
 */
public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.drawer_dashboard));

        // After a recreation the child fragment manager already holds the three fragments.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.dashboard_chart_container) == null) {
            OrderHistoryFragment orders = new OrderHistoryFragment();
            fm.beginTransaction()
                    .replace(R.id.dashboard_chart_container, new DashboardChartFragment())
                    .replace(R.id.dashboard_ladder_container, new DashboardLadderFragment())
                    .replace(R.id.dashboard_orders_container, orders)
                    .commit();
            // The history menu ("close all") joins the activity's menu.
            orders.setHasOptionsMenu(true);
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
