/*
 * Shows a horizontal strip of dates, from a start bound to one week after today, with year and
 * month pickers above it and the selected day's power readings below it as text and as a line
 * chart. onCreate must set the two bounds before building the year and month lists, and must set
 * the adapter before marking today's position. Picking a year or month stores a target in
 * desirePosition, and the scroll-state listener keeps scrolling toward it through reScroll. A
 * click on a date stops that steering, highlights the date and loads its readings from DAOHelper.
 * While the strip scrolls, the year and month titles follow its middle item.
 */
package com.hz.iriszhao.nxtool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class RecycleActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "RecycleActivity";
    private Button back;
    private RecyclerView recyclerView;
    private TextView dataView;
    private DateEntity startDate, currentDateEntity;
    private DateEntity endDate;
    private TextView monthTextView, yearTextView;
    private List<String> yearList, monthList;
    private SpinnerPopupWindow spinnerPopupWindow_year, spinnerPopupWindow_month;

    private TextView currenttv;
    CenterLayoutManager centerLayoutManager;
    private DAOHelper daoHelper;
    /**
     * startMonth and endMonth are filled by initMonthList for the first and last year; commonMonth
     * is used for every year in between.
     */
    private String[] startMonth, endMonth, commonMonth = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    private RecycleViewAdapter recycleViewAdapter;
    private static int RESCROLL_COUNT = 0;
    private static final int RESCROLL_LIMIT = 5;
    /**
     * Set by the pickers and cleared by an item click or by reScroll once the middle item reaches
     * desirePosition.
     */
    private boolean needToReScroll = true;
    private int desirePosition;

    private FlexibleBrokenLine brokenLine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle);


        daoHelper = new DAOHelper(this);

        brokenLine = (FlexibleBrokenLine) findViewById(R.id.broken_line_view);
        brokenLine.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        dataView = (TextView) findViewById(R.id.date_text_view);
        yearTextView = (TextView) findViewById(R.id.year_text_view);
        monthTextView = (TextView) findViewById(R.id.month_text_view);
        back = (Button) findViewById(R.id.back_button);

        back.setOnClickListener(this);
        yearTextView.setOnClickListener(this);
        monthTextView.setOnClickListener(this);
        // The adapter gives each weekday label a seventh of the parent width, so the strip is at
        // least two such widths tall.
        recyclerView.setMinimumHeight(2 * getWindowManager().getDefaultDisplay().getWidth() / 7);
        // Shows today's date only until showDataOfDate replaces it a few lines below.
        dataView.setText(getCurrentDateEntity().toString());

        //set start and end date
        setBothEndsDate();

        //init the year list and the month lists of the popups
        initYearList();
        // initMonthList reads startDate and endDate, so it has to run after setBothEndsDate; it
        // also gives monthList its first value.
        initMonthList();

        setTitleTextView();

        spinnerPopupWindow_year = new SpinnerPopupWindow(this, yearList, yearItemClickListener);
        spinnerPopupWindow_month = new SpinnerPopupWindow(this, monthList, monthItemClickListener);
        spinnerPopupWindow_year.setTextColorAndBackgroundColor(R.color.milkwhite, R.color.babyBlue);
        spinnerPopupWindow_month.setTextColorAndBackgroundColor(R.color.milkwhite, R.color.babyBlue);


        final List<DateEntity> dates = DateEntity.getDates(startDate, endDate);
        centerLayoutManager = new CenterLayoutManager(this);
        centerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The same setter gets 0.005f again whenever a picker sets a new target, and 0.3f on an
        // item click.
        centerLayoutManager.setMILLSECONDS_PER_INCH(0.005f);

        recyclerView.setLayoutManager(centerLayoutManager);
        recycleViewAdapter = new RecycleViewAdapter(this, dates);
        recyclerView.setAdapter(recycleViewAdapter);
        // Must follow setAdapter, because it marks the position on the adapter as checked and also
        // makes it the scroll target.
        setOriginalPosition(startDate, getCurrentDateEntity());

        showDataOfDate(DateEntity.getTodayDateEntity().toString());
        recycleViewAdapter.setOnItemClickListener(new RecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Stops reScroll so that a pending picker target does not pull the strip away from
                // the clicked day.
                needToReScroll = false;
                centerLayoutManager.setMILLSECONDS_PER_INCH(0.3f);
                TextView currentTextView = (TextView) view;
                // On the first click no day has been clicked yet, so the view that the adapter
                // remembered for today's position is the one whose highlight is cleared.
                if (currenttv == null) {
                    currenttv = recycleViewAdapter.getOriginalTextView();
                }

                currenttv.setBackgroundColor(getResources().getColor(R.color.babyBlue));
                currentTextView.setBackground(getResources().getDrawable(R.drawable.shape_round));
                currenttv = currentTextView;
                recycleViewAdapter.setCheckedPosition(position);
                // The remembered views may have been recycled for other days, so every shown day
                // is bound again with its own highlight.
                recycleViewAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(position);
                Log.d(TAG, "clicked:" + recycleViewAdapter.getDataAt(position).toString());

                showDataOfDate(recycleViewAdapter.getDataAt(position).toString());

            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs on every scroll state change, so each stop of a smooth scroll can trigger
                // another scroll toward desirePosition.
                reScroll(recyclerView);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisible, lastVisible;
                firstVisible = layoutManager.findFirstVisibleItemPosition();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // The middle visible item decides the titles, e.g. first 10 and last 16 give 13.
                int currentMid = firstVisible + (lastVisible - firstVisible) / 2;
                String year = recycleViewAdapter.getDataAt(currentMid).toYearString();
                String month = recycleViewAdapter.getDataAt(currentMid).toMonthString();

                // The month list changes only when the year changes; if start and end fall in the
                // same year, the startMonth branch is taken, and the two arrays hold the same
                // months.
                if (!yearTextView.getText().equals(year)) {
                    yearTextView.setText(year);
                    if (year.equals(startDate.toYearString())) {
                        monthList = Arrays.asList(startMonth);

                    } else if (year.equals(endDate.toYearString())) {
                        monthList = Arrays.asList(endMonth);

                    } else {
                        monthList = Arrays.asList(commonMonth);
                    }
                    spinnerPopupWindow_month.notifyDataSetChanged(monthList);
                }
                if (!monthTextView.getText().equals(month)) {
                    monthTextView.setText(month);
                }
            }
        });
        // These starting titles are overwritten by onScrolled as soon as the strip moves.
        yearTextView.setText(startDate.toYearString());
        monthTextView.setText(startDate.toMonthString());
        findViewById(R.id.shadow).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void setTitleTextView() {
        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.history);
    }

    private void setBothEndsDate() {
        // A fixed start date is used unless the date one week before today is earlier; compareTo
        // greater than zero means the fixed date is the later of the two.
        startDate = new DateEntity(2015, 11, 8);
        DateEntity lastWeekEntity = getPreviousWeekDateEntity();
        if (startDate.compareTo(lastWeekEntity) > 0) {
            startDate = lastWeekEntity;
        }
        endDate = getNextWeekDateEntity();
        Log.d(TAG, "start date:" + startDate.toString());
    }

    private void showDataOfDate(String date) {
        List<Integer> data = getPowerData(date);
        List<Float> ydatas = new ArrayList<>();
        for (int i : data) {
            ydatas.add((float) i);
        }
        // Readings are joined with a trailing space each, so the string is empty only when the
        // list is empty.
        String dataString = "";
        for (int i : data) {
            dataString += i + " ";
        }
        if (dataString.equals("")) {
            dataView.setText("NO DATA");
        } else {
            dataView.setText(dataString);
        }



        List<Float> xdatas = new ArrayList<>();
        // The x axis always has 289 points, 0 to 288, whatever the number of readings.
        for (float i = 0; i <= 288; i++) {
            xdatas.add(i);
        }
        brokenLine.setxAxisTime(true);
        // With no readings the chart is hidden and keeps its old data.
        if(data.size()<=0){
            brokenLine.setVisibility(View.GONE);
        }else {
            brokenLine.setVisibility(View.VISIBLE);

            brokenLine.setIvScanTop(xdatas,ydatas);
            brokenLine.setXDataYData(xdatas, ydatas);
            brokenLine.invalidate();
        }
    }

    /*
    *
    * return a object of current date
    * */
    private DateEntity getCurrentDateEntity() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added to get 1 to 12.
        DateEntity dateEntity = new DateEntity(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        Log.d(TAG, "currentEntity:" + dateEntity.toString());
        return dateEntity;
    }

    private DateEntity getNextWeekDateEntity() {
        return getCurrentDateEntity().increaseAWeek();
    }

    private DateEntity getPreviousWeekDateEntity() {
        return getCurrentDateEntity().decreaseAWeek();
    }

    /*
    * set the original position according to param
    * */
    private void setOriginalPosition(DateEntity startDate, DateEntity object) {

        int originalPosition = DateEntity.calculatePosition(startDate, object);
        Log.d(TAG, "currentPosition:" + originalPosition);
        desirePosition = originalPosition;
        recycleViewAdapter.setOriginalPosition(originalPosition);
        recyclerView.smoothScrollToPosition(originalPosition);
    }

    /*
    * init yearList
    * */
    private void initYearList() {
        yearList = new ArrayList<>();
        // One entry per year, both ends included, e.g. bounds in two adjacent years give two
        // entries.
        for (int i = startDate.getYear(); i <= endDate.getYear(); i++) {
            yearList.add(String.valueOf(i));
        }
    }

    /*
    * init monthList
    * */
    private void initMonthList() {
        int sYear, eYear;

        sYear = startDate.getYear();
        eYear = endDate.getYear();
        if (sYear == eYear) {
            // In the same year both arrays hold the months from start to end, e.g. months 3 to 5
            // give "3", "4" and "5".
            int suffixLength = endDate.getMonth() - startDate.getMonth() + 1;
            startMonth = new String[suffixLength];
            endMonth = new String[suffixLength];
            for (int i = startDate.getMonth(); i <= endDate.getMonth(); i++) {
                startMonth[i - startDate.getMonth()] = String.valueOf(i);
                endMonth[i - startDate.getMonth()] = String.valueOf(i);
            }
        } else {
            if (startDate.getYear() < endDate.getYear()) {
                // E.g. a start in month 11 gives 12 - 11 + 1 = 2 entries, "11" and "12"; an end in
                // month 2 gives "1" and "2".
                int startSuffix = 12 - startDate.getMonth() + 1;
                int endSuffix = endDate.getMonth();
                startMonth = new String[startSuffix];
                for (int i = startDate.getMonth(); i <= 12; i++) {
                    startMonth[i - startDate.getMonth()] = String.valueOf(i);
                }
                endMonth = new String[endSuffix];
                for (int i = 1; i <= endDate.getMonth(); i++) {
                    endMonth[i - 1] = String.valueOf(i);
                }
            } else {
                // A start year after the end year leaves both month arrays empty.
                startMonth = new String[0];
                endMonth = new String[0];
            }
        }
        // monthList starts as the end year's months, although the titles first show the start
        // year.
        monthList = Arrays.asList(endMonth);
    }

    /*
    * year spinner item clicked listener
    * can begin scroll from the specific position to a specific position
    * */
    private AdapterView.OnItemClickListener yearItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            needToReScroll = true;
            RESCROLL_COUNT = 0;
            centerLayoutManager.setMILLSECONDS_PER_INCH(0.005f);
            spinnerPopupWindow_year.dismiss();
            String result_year = yearList.get(i);
            String result_month = monthTextView.getText().toString();
            // The target is day 1 of the chosen year in the month currently shown; it is then
            // clamped to the start date, or to day 1 of the end date's month.
            DateEntity desiredEntity = new DateEntity(Integer.parseInt(result_year), Integer.parseInt(result_month), 1);
            if (desiredEntity.compareTo(startDate) < 0) {
                desiredEntity = startDate;
            } else if (desiredEntity.compareTo(endDate) > 0) {
                desiredEntity = new DateEntity(endDate.getYear(), endDate.getMonth(), 1);
            }
            int position = DateEntity.calculatePosition(startDate, desiredEntity);
            recyclerView.smoothScrollToPosition(position);
            desirePosition = position;
        }
    };

    /*
    * month spinner item clicked listener
    * can begin scroll from the specific position to a specific position
    * */
    private AdapterView.OnItemClickListener monthItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            needToReScroll = true;
            RESCROLL_COUNT = 0;
            centerLayoutManager.setMILLSECONDS_PER_INCH(0.005f);
            spinnerPopupWindow_month.dismiss();
            String result_year = yearTextView.getText().toString();
            String result_month = monthList.get(i);
            DateEntity desiredEntity = new DateEntity(Integer.parseInt(result_year), Integer.parseInt(result_month), 1);
            // Only the lower bound is checked here; for the end year, monthList offers months up
            // to endDate's month only.
            if (startDate.compareTo(desiredEntity) > 0) {
                desiredEntity = startDate;
            }
            int position = DateEntity.calculatePosition(startDate, desiredEntity);
            recyclerView.smoothScrollToPosition(position);
            desirePosition = position;
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.year_text_view:
                // Each popup is given the width of the title it drops down from.
                spinnerPopupWindow_year.setWidth(yearTextView.getWidth());
                spinnerPopupWindow_year.showAsDropDown(yearTextView);
                break;
            case R.id.month_text_view:
                spinnerPopupWindow_month.setWidth(monthTextView.getWidth());
                spinnerPopupWindow_month.showAsDropDown(monthTextView);
                break;
        }
    }

    /*
    * check if the system need to reScroll
    * it's used when smoothScroll can't reach the desire position
    * */
    private void reScroll(RecyclerView recyclerView) {
        // The counter is static, so it is shared by every instance of this activity. Once five
        // follow-up scrolls have been issued, further corrections stop; a new target from the
        // pickers starts the count again.
        if (RESCROLL_COUNT >=RESCROLL_LIMIT) {
            RESCROLL_COUNT = 0;
            needToReScroll = false;
        }

        if (needToReScroll) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            int currentMid = firstVisible + (lastVisible - firstVisible) / 2;
            Log.d(TAG, "first:" + firstVisible + " last:" + lastVisible + " mid:" + currentMid + " desire:" + desirePosition);
            // The strip counts as arrived when its middle visible item equals the target;
            // otherwise another smooth scroll is started and counted.
            if (currentMid != desirePosition) {
                recyclerView.smoothScrollToPosition(desirePosition);
                RESCROLL_COUNT ++;
            } else {
                needToReScroll = false;
            }
        }
    }

    /*
    * read the power data of a date, padded with 48 zeros in front
    * and, for full-length data, 48 zeros behind
    * */
    private List<Integer> getPowerData(String date){
        // With no stored readings the list stays empty, and showDataOfDate then shows "NO DATA"
        // and hides the chart.
        JSONArray data = daoHelper.readPowerData(date);
        List<Integer> dataList = new ArrayList<>();
        if(data.length()<=0)
            return dataList;
        // Every non-empty list starts with 48 zeros in front of the readings.
        for(int i=0;i<48;i++){
            dataList.add(0);
        }
        for(int i=0;i<data.length();i++){
            // optInt gives 0 for an entry that is not a number.
            dataList.add(data.optInt(i));
        }
        // Only lists of 192 or more readings get 48 zeros behind, e.g. 192 readings give 48 + 192
        // + 48 = 288 values; 100 readings give 148.
        if(data.length()>=192)
            for(int i=0;i<48;i++){
                dataList.add(0);
            }
        return dataList;
    }
}
