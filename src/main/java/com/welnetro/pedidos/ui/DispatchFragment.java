/*
 * Hosts the dispatch workflow as a pager of tabs. UtilFunctions.getSolapasControlEntregas supplies
 * the tab keys, and the adapter maps each key to a page fragment. onActivityCreated loads the
 * keys, sets up the pager and indicator, and titles the activity with the client name when a
 * clientId is given. It reuses Dispatch.getInstance or creates a Dispatch for the visit point. It
 * then refills the dispatch items from that visit point's orders. The tab list is static and
 * shared with the static adapter, so it is loaded before the adapter is set on the pager.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.util.UtilFunctions;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class DispatchFragment extends Fragment {

    Context context;
    FragmentActivity mActivity;
    Dispatch mDispatch;
    ViewPager mPager;
    FragmentPagerAdapter mPagerAdapter;
    PageIndicator mPagerIndicator;
    /**
     * Static so the static nested adapter can read it; each load replaces the list for all
     * instances.
     */
    static List<String> mSolapas;

    View mView;

    public DispatchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dispatch, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mView = getView();
        mActivity = getActivity();

        mSolapas = UtilFunctions.getSolapasControlEntregas(context);

        // get the view pager and indicator objects
        mPager = (CustomViewPager) mView.findViewById(R.id.dispatchStagesPager);
        mPagerIndicator = (PageIndicator) mView.findViewById(R.id.pager_indicator);
        // Uses the child fragment manager so the page fragments belong to this fragment.
        mPagerAdapter = new DispatchFragment.MyPagerAdapter(context, getChildFragmentManager(), mPagerIndicator);
        mPager.setAdapter(mPagerAdapter);
        mPagerIndicator.setViewPager(mPager, 0); // set initial position to 0
        // With a single tab the indicator is hidden, since there is nothing to switch to.
        if (mSolapas.size()==1) ((View)mPagerIndicator).setVisibility(View.GONE); // hide indicator if only one tab is present

        // get bundle arguments
        Bundle args = getArguments();
        // -1 is kept only when there are no arguments; if arguments exist but lack a key, getLong
        // returns 0.
        long visitPointId = -1;
        long clientId = -1;
        if (args != null) {
            visitPointId = args.getLong("visitPointId");
            clientId = args.getLong("clientId");
        }

        DatabaseHandler db = DatabaseHandler.getInstance(context);

        // set current visitPoint name
        if (clientId > 0) {
            Client client = db.getClient(clientId);
            if (client != null) {
                String clientName = client.getName();
                mActivity.setTitle(getString(R.string.dispatch_for_client, clientName));
            }
        } else {
            mActivity.setTitle(getString(R.string.title_fragment_dispatch));
        }

        // create dispatch if none present
        mDispatch = Dispatch.getInstance();
        // An existing shared dispatch is reused as is; visitPointId only matters when a new one is
        // created.
        if (mDispatch == null) mDispatch = new Dispatch(context, visitPointId);

        // gets orders for this visit and its products in order to fill dispatch
        List<Long> orderIds = db.getVisitPointOrders(visitPointId);
        List<Dispatch.Item> dispatchItems = db.getDispatchItems(orderIds);

        // Clearing first keeps items from being added twice when the fragment is created again.
        mDispatch.cleanItems();     // remove all previous items
        mDispatch.addItems(dispatchItems);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles whether the user can swipe between dispatch tabs.
     */
    public void setSwipeEnabled(Boolean enabled) {
        ((CustomViewPager) mPager).setSwipeEnabled(enabled);
    }

    // pager adapter for the configured dispatch tabs
    public static class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final Context context;

        public MyPagerAdapter(Context context, FragmentManager fragmentManager, PageIndicator pageIndicator) {
            super(fragmentManager);
            pageIndicator.setOnPageChangeListener(this);
            this.context = context;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return mSolapas.size();
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            String solapa = mSolapas.get(position);
            // Both "estado_despacho" and any unknown key produce a DispatchSignatureFragment, so a
            // tab list with one unrecognised key still shows a signature page.
            switch (solapa) {
                case "despacho_productos":
                    fragment = new DispatchProductsFragment();
                    break;
                case "pick_up":
                    fragment = new DispatchPickUp();
                    break;
                case "estado_despacho":
                    fragment = new DispatchSignatureFragment();
                    break;
                default:
                    fragment = new DispatchSignatureFragment();
            }
            return fragment;
        }

        // returns page title
        @Override
        public CharSequence getPageTitle (int position) {
            // The title is built from the position, not the tab key, e.g. "Page 0" for the first
            // tab.
            return "Page " + position;
        }

        // PagerIndicator Page change listener methods
        @Override
        public void onPageScrolled(int position, float positionOffset, int pixelOffset) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
