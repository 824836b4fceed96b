/*
 * Shows two non-draggable BrokenLineView charts from the fragment_pvs layout: current against
 * voltage (I-V) and power against voltage (P-V). Both charts take their data from three integer
 * lists in the fragment's arguments Bundle. onResume and refresh both run the same load-and-redraw
 * step, so new arguments appear on the next resume or refresh call. Callers share one static
 * instance through getInstance.
 */
package com.hz.iriszhao.nxtool;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PVsFragment extends Fragment {
    private static final String TAG = PVsFragment.class.getSimpleName();
    BrokenLineView ivBrokenLine,pvBrokenLine;
    static PVsFragment pVsFragment;
    private List<Integer> voltageList, currentList, powerList;

    /**
     * Lazily creates the instance on first call and returns that same object afterwards, so
     * arguments set through it are seen by every caller.
     */
    public static PVsFragment getInstance() {
        if (pVsFragment == null) {
            pVsFragment = new PVsFragment();
        }
        return pVsFragment;
    }

    public PVsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pvs, container, false);
        ivBrokenLine = (BrokenLineView) rootView.findViewById(R.id.iv_broken_line);
        pvBrokenLine = (BrokenLineView) rootView.findViewById(R.id.pv_broken_line);
        ivBrokenLine.setDraggable(false);
        pvBrokenLine.setDraggable(false);
        // The mode fixes which curve style each chart uses. Both charts use V for the voltage
        // list, which is the x data on both. The second unit matches the list plotted against
        // voltage: A for current and W for power.
        ivBrokenLine.setCurveMode(BrokenLineView.IV_MODE);
        pvBrokenLine.setCurveMode(BrokenLineView.PV_MODE);
        ivBrokenLine.setAxisUnit("V","A");
        pvBrokenLine.setAxisUnit("V","W");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBrokenLine();
    }

    /**
     * Lets the host redraw after changing arguments without waiting for onResume.
     */
    public void refresh(){
        showBrokenLine();
    }

    private boolean showBrokenLine() {
        // Nothing is drawn before onCreateView has made the charts or while the fragment is not
        // attached; data is loaded only when arguments exist.
        if (ivBrokenLine == null || !isAdded()) {
            return false;
        }
        if (getArguments()!= null) {
            // Bundle.getIntegerArrayList returns null for a missing key, and that null is passed
            // to the charts unchanged.
            voltageList = getArguments().getIntegerArrayList("voltageList");
            currentList = getArguments().getIntegerArrayList("currentList");
            powerList = getArguments().getIntegerArrayList("powerList");
            Log.d(TAG,"voltageList:"+voltageList);
            Log.d(TAG,"currentList:"+currentList);
            Log.d(TAG,"powerList:"+powerList);

            ivBrokenLine.setIvScanTop(voltageList, currentList);
            ivBrokenLine.setXDataYData(voltageList, currentList);

            pvBrokenLine.setIvScanTop(voltageList, powerList);
            pvBrokenLine.setXDataYData(voltageList, powerList);
        }
        // Titles and invalidate still run when there are no arguments, so each chart redraws with
        // whatever data it already held.
        ivBrokenLine.setTitle(getResources().getString(R.string.iv));
        pvBrokenLine.setTitle(getResources().getString(R.string.pv));
        ivBrokenLine.invalidate();
        pvBrokenLine.invalidate();
        // Both callers in this class ignore the returned flag.
        return true;
    }

}
