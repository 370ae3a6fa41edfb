/*
 * Runs a started, unbound service that draws the current trip offers as a system overlay above
 * other apps. A "refreshFloatingService" broadcast rebuilds the overlay from
 * StaticDeclarations.tripOfferArrayList: the old view is removed, and a new list view is inflated
 * only when offers exist. The receiver is registered in onCreate and unregistered in onDestroy.
 * The overlay view is removed again on shutdown.
 */
package ralleren.driver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ralleren.driver.R;
import ralleren.driver.adapters.OfferAdapter;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;

public class ServiceFloating extends Service {

    private WindowManager windowManager;
    /**
     * This is non-null only while an overlay is attached to windowManager. destroy and onDestroy
     * use it as the test for whether removal is needed.
     */
    private View mainLayout;


    private RelativeLayout offerLayout;

    private RecyclerView mRecyclerView;
    private OfferAdapter mAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is meant to be started and driven by broadcasts
        // only.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerReceiver(receiver, new IntentFilter("refreshFloatingService"));
    }


    /**
     * mainLayout is set back to null after removal, so repeated calls, or a later onDestroy, do
     * not try to remove the same view twice.
     */
    public void destroy()
    {
        try
        {
            if (mainLayout != null)
            {
                windowManager.removeView(mainLayout);
                mainLayout = null;
            }

        } catch (Exception e) {

            String exception = "[Exception in ServiceFloating:destroy] \n["+e.getLocalizedMessage()+"]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(getApplicationContext(), exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system recreates the service if it is killed. onCreate then
        // registers the receiver again, but no overlay appears until the next broadcast.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            unregisterReceiver(receiver);

            if (mainLayout != null)
                windowManager.removeView(mainLayout);

        } catch (Exception e) {

            String exception = "[Exception in ServiceFloating:onDestroy] \n["+e.getLocalizedMessage()+"]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(getApplicationContext(), exception, false);
            e.printStackTrace();
        }
    }

    public void refreshOverlayWindow(){

        if (mainLayout != null)
            destroy();

        // An empty offer list leaves no overlay at all; this is how the overlay is hidden once the
        // last offer is gone.
        if(!StaticDeclarations.tripOfferArrayList.isEmpty()) {

            // windowManager is assigned only here. destroy relies on a non-null mainLayout meaning
            // this has already run.
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            mainLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.trip_offers_list, null, true);

            offerLayout = (RelativeLayout) mainLayout.findViewById(R.id.offer_layout);
            mRecyclerView = (RecyclerView) mainLayout.findViewById(R.id.list);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setHasFixedSize(true);

            mAdapter = new OfferAdapter(StaticDeclarations.tripOfferArrayList, R.layout.trip_offer_row, getApplicationContext());
            mRecyclerView.setAdapter(mAdapter);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.START | Gravity.TOP;
            params.x = 0;
            // Placed at the top-left with a 100-pixel downward offset, spanning the full screen
            // width.
            params.y = 100;

            windowManager.addView(mainLayout, params);
        }
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            refreshOverlayWindow();
        }
    };
}
