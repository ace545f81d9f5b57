/*
 * Shows three dashboard charts built from the local database. They show the share of today's visit
 * points already done, the money ordered on each of the last seven days, and how many distinct
 * products ordered today fall in each product grouping. The charts are filled once the activity is
 * created, and again whenever UpdateDataService broadcasts its updated-data intent, which is
 * received only between onResume and onPause. Each refresh reads the current visit, today's orders
 * and the orders from midnight six days ago until now, then hands them to the three chart methods.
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
import android.widget.TextView;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.network.UpdateDataService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.BarModel;
import org.eazegraph.lib.models.PieModel;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;

public class DashboardChartFragment extends Fragment {
    private Context context;
    private FragmentActivity mActivity;
    private View mView;
    /**
     * Created on the first resume and then kept, so the same receiver is registered and
     * unregistered in each resume/pause cycle.
     */
    private DataUpdateReceiver dataUpdateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dash_charts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mView = getView();
        
        updateChartData();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if(dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT);
        lbm.registerReceiver(dataUpdateReceiver, intentFilter);
    }
    
    @Override
    public void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if(dataUpdateReceiver != null) {
            lbm.unregisterReceiver(dataUpdateReceiver);
        }
        super.onPause();
    }
    
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers this on the main thread, where all three charts are
            // reloaded from the database.
            updateChartData();
        }
    }
    
    private void updateChartData() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // data for charts
        Visit currentVisit = db.getCurrentVisit();
        List<Order> todayOrders = getTodayOrders();
        List<Order> lastWeekOrders = getLastWeekOrders();

        // update charts
        showVisitStatusChart(currentVisit, todayOrders);
        showMoneyChart(lastWeekOrders);
        showSKUChart(todayOrders);
    }

    private void showVisitStatusChart(Visit visit, List<Order> todayOrders) {
        // Stays 0 when there is no current visit or it has no points, which also avoids dividing
        // by zero.
        float visitedPercent = 0;
        if(visit != null) {
            int donePoints = 0;
            int totalPoints = visit.getPointCount();
            if(totalPoints > 0) {
                List<Visit.Point> points = visit.getPoints();
                for(Visit.Point point : points) {
                    if(point.isDone()) {
                        donePoints++;
                    }
                }
                // Example: 3 of 4 points done gives 75, drawn as slices of 75 and 25 with the
                // label 75%.
                visitedPercent = donePoints * 100f / totalPoints;
            }
        }
        PieChart visitsChart = (PieChart) mView.findViewById(R.id.visits_chart);
        visitsChart.clearChart();
        visitsChart.addPieSlice(new PieModel("", visitedPercent,
            Color.parseColor("#2356bc")));
        visitsChart.addPieSlice(new PieModel("", 100 - visitedPercent,
            Color.parseColor("#802356bc")));
        visitsChart.setInnerValueString(Math.round(visitedPercent) + "%");
        visitsChart.startAnimation();
        
        TextView visitsText = (TextView) mView.findViewById(R.id.visits_text);
        // The text beside the pie shows the number of today's orders, not the number of visited
        // points.
        visitsText.setText(Integer.toString(todayOrders.size()));
    }

    private void showMoneyChart(List<Order> orders) {
        final int DAYS = 7;
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dayFormat = new SimpleDateFormat("E");
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        
        // build data for last week grouping money by day
        Map<String, Double> valuePerDay = new TreeMap<>();
        for(Order order : orders) {
            String date = dateFormat.format(order.getDate());
            Double value = valuePerDay.get(date);
            if(value == null) {
                value = 0.0;
            }
            value += order.getTotalPrice();
            valuePerDay.put(date, value);
        }
        ValueLineChart moneyChart = (ValueLineChart) mView.findViewById(R.id.money_chart);
        moneyChart.clearChart();
        ValueLineSeries series = new ValueLineSeries();
        series.setColor(0xFF56B7F1);
        
        Calendar cal = Calendar.getInstance();
        // Starts seven days back and advances one day before each point, so the seven points run
        // from six days ago through today, matching the range of getLastWeekOrders.
        cal.add(Calendar.DATE, -DAYS);
        double lastValue = 0;
        for(int i = DAYS; i > 0; i--) {
            cal.add(Calendar.DATE, 1);
            String dateStr = dateFormat.format(cal.getTime());
            // Takes the first letter of the locale's short weekday name; for example, Mon becomes
            // M, so different days may share a letter.
            String dayOfTheWeek = dayFormat.format(cal.getTime()).substring(0, 1);
            double value = 0;
            if(valuePerDay.containsKey(dateStr)) {
                value = valuePerDay.get(dateStr);
            }
            series.addPoint(new ValueLinePoint(dayOfTheWeek, (float)value));
            // After the loop this holds today's total, which the text shows. Days without orders
            // contribute 0.
            lastValue = value;
        }
        moneyChart.addSeries(series);
        moneyChart.startAnimation();
        
        TextView moneyText = (TextView) mView.findViewById(R.id.money_text);
        moneyText.setText(currencyFormat.format(lastValue));
    }

    private void showSKUChart(List<Order> orders) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        
        int[] colors = {0xFF123456, 0xFF343456, 0xFF563456};
        
        BarChart skuChart = (BarChart) mView.findViewById(R.id.sku_chart);
        skuChart.clearChart();
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        Set<Long> productIds = new HashSet<>();
        // Maps each grouping name to a count of distinct products, not to ordered quantities.
        Map<String, Integer> items = new HashMap<>();
        for(Order order : orders) {
            List<Order.Item> orderItems = order.getItems();
            for(Order.Item item : orderItems) {
                // Collected in a set, so a product ordered several times today is counted only
                // once.
                productIds.add(item.getProductId());
            }
        }
        List<Product> productList = db.getProducts(productIds);
        for(Product product : productList) {
            String grouping = product.getGrouping();
            // Products without a grouping are counted under the localized other label.
            if (grouping == null) {
                grouping = getString(R.string.other);
            }
            int qty = 0;
            if (items.containsKey(grouping)) {
                qty = items.get(grouping);
            }
            qty++;
            items.put(grouping, qty);
        }
        int colorI = 0;
        for(String grouping : items.keySet()) {
            int qty = items.get(grouping);
            // Colors cycle through the three entries, so the fourth grouping reuses the first
            // color. Bar order follows HashMap iteration and is not fixed.
            skuChart.addBar(new BarModel(grouping, qty, colors[colorI++ % colors.length]));
        }
        skuChart.startAnimation();

        TextView skuText = (TextView) mView.findViewById(R.id.sku_text);
        // Shows how many distinct product ids appear in today's orders, formatted for the current
        // locale.
        skuText.setText(getString(R.string.n_sku, numberFormat.format(productIds.size())));
    }

    private List<Order> getTodayOrders() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Uses the single-date query with the current moment to fetch today's orders.
        return db.getOrdersInPeriod(new Date());
    }
    private List<Order> getLastWeekOrders() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);

        // today
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        // 6 days ago
        cal.add(Calendar.DATE, -6);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date from = cal.getTime();
        
        return db.getOrdersInPeriod(from, to);
    }
}
