/*
 * Shows a sales dashboard with a pie chart of the user's share of today's sales, their sales
 * position and the elapsed route time. The values come from database stats for the current date
 * and from UtilData for today's own sales. onActivityCreated looks up the views, seeds the chart
 * with two slices and calls updateCharts. While the fragment is resumed, a local broadcast
 * receiver listens for the update service's intent and reruns updateCharts; it is unregistered on
 * pause. updateCharts needs the views and both slices to exist, so it can only run after
 * onActivityCreated has bound them.
 */
package com.welnetro.pedidos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilDate;

import java.util.Date;
import java.util.List;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

public class DashboardLadderFragment extends Fragment {
    /**
     * Captured in onCreate and used for both the LocalBroadcastManager and the database handler.
     */
    private Context context;
    private FragmentActivity mActivity;
    /**
     * Created lazily on the first resume and then reused, so the instance registered in onResume
     * is the same one unregistered in onPause.
     */
    private DataUpdateReceiver dataUpdateReceiver;

    private View mView;
    private PieChart mPieChart;
    private LadderStatView mMyPosition;
    private LadderStatView mMyTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dash_ladder, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        mView = getView();
        // getView is null when no view was created; then nothing is bound and the chart is not
        // filled here.
        if (mView != null) {
            mPieChart = (PieChart) mView.findViewById(R.id.sales_percent);
            mMyPosition = (LadderStatView) mView.findViewById(R.id.my_position);
            mMyTime = (LadderStatView) mView.findViewById(R.id.my_time);

            mPieChart.setInnerPaddingColor(Color.WHITE);
            mPieChart.setInnerPaddingOutline(-5);
            // Slice 0 is the user's share and slice 1 the rest; updateCharts addresses them by
            // index, so this order must be kept. Starting them at 0 and 100 lets the chart animate
            // towards the real values.
            mPieChart.addPieSlice(new PieModel("", 0, Color.parseColor("#A059A140")));
            mPieChart.addPieSlice(new PieModel("", 100, Color.parseColor("#80D2D2D2")));
            mPieChart.startAnimation();

            updateCharts();
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT);
        // Registered on every resume and paired with the unregister in onPause, so broadcasts only
        // refresh the charts while the fragment is in the foreground.
        lbm.registerReceiver(dataUpdateReceiver,intentFilter);
    }

    @Override
    public void onPause () {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if (dataUpdateReceiver != null) lbm.unregisterReceiver(dataUpdateReceiver);
        super.onPause();
    }

    /**
     * Recomputes all three widgets from stats stored for the current date, falling back to a
     * default when a stat is absent.
     */
    private void updateCharts () {
        // update sales percent
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        Date now = new Date();
        double othersSales = db.getStatDouble("extern_sales_money", now, 0);
        double mySales = UtilData.getTodaySales(context);
        float salesPercent = 0;
        // When the user has no sales the share stays 0, which also avoids dividing 0 by 0 when
        // others have none either. Example: mySales 300 and othersSales 700 give 100*300/1000 =
        // 30, so the slices become 30 and 70.
        if (mySales > 0) {
            salesPercent = (float) (100 * mySales / (mySales + othersSales));
        }

        // To animate the pie chart values use the following
        List<PieModel> pieData = mPieChart.getData();
        pieData.get(0).setValue(salesPercent);
        pieData.get(1).setValue(100 - salesPercent);
        // The label is rounded to the nearest whole number, so 33.6 shows as "34%".
        mPieChart.setInnerValueString(Math.round(salesPercent) + "%");
        mPieChart.update();

        // update my position
        int salesPosition = db.getStatInt("extern_sales_pos", now, 1);
        mMyPosition.setValue(Integer.toString(salesPosition)+"º");

        // update time
        String routeTime = "00:00";
        long routeStart = db.getStatLong("route_start_time", now, 0);
        // A start time of 0 means no route has started, so the default "00:00" is kept.
        if (routeStart > 0) {
            routeTime = UtilDate.formatTimespan(routeStart);
        }
        mMyTime.setValue(routeTime);
    }

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the views can be updated
            // directly here.
            updateCharts();
        }
    }

}
