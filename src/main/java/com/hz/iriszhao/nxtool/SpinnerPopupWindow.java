/*
 * Popup showing a list of strings in a ListView taken from the spinner_drop_down layout, with each
 * row inflated from window_drop_down and coloured from two colour resource ids. Item clicks go
 * straight to the listener passed in. The list reference is kept rather than copied, and
 * notifyDataSetChanged swaps it and refreshes the rows. getFinishedHeight estimates the popup
 * height at 50 dp per row for callers that size or place the window.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class SpinnerPopupWindow extends PopupWindow {
    Context context;
    private ListView listView;
    private List<String> list;
    private MyAdapter myAdapter;
    private LayoutInflater inflater;
    /**
     * These hold colour resource ids, not colour values; getView resolves them with getColor, so
     * the setter must also receive ids.
     */
    private int backGroundColor;
    private int textColor;

    public SpinnerPopupWindow(Context context, List<String> list, AdapterView.OnItemClickListener onItemClickListener) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        init(onItemClickListener);

    }

    private void init(AdapterView.OnItemClickListener onItemClickListener) {
        View view = inflater.inflate(R.layout.spinner_drop_down, null);
        setContentView(view);
        backGroundColor = R.color.deep_blue_gray;
        textColor = R.color.white;
        // Makes the popup focusable, and gives it a non-null transparent background in place of
        // none.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView = view.findViewById(R.id.list_view);
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    public int getFinishedHeight() {
        // Assumes every row is 50 dp: 4 items at density 2.0 give 4 × 100 = 400 px.
        return list.size() * dp2px(context, 50);
    }

    public static int dp2px(Context context, float dpVal) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 50 dp at
        // density 2.625 is 131.25, which gives 131.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }


    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and does not reuse the recycled view.
            View v = inflater.inflate(R.layout.window_drop_down, null);
            TextView textView = v.findViewById(R.id.text_view);
            textView.setText(list.get(i));
            // Colours are resolved each time a row is bound, so setTextColorAndBackgroundColor
            // affects only rows drawn after it.
            textView.setTextColor(context.getResources().getColor(textColor));
            textView.setBackgroundColor(context.getResources().getColor(backGroundColor));
            return v;
        }
    }

    /**
     * The adapter reads the list field on each call, so replacing the reference and notifying
     * shows the new contents.
     */
    public void notifyDataSetChanged(List<String> list) {
        this.list = list;
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Does not refresh rows that are already shown.
     */
    public void setTextColorAndBackgroundColor(int textColor, int backgroundColor){
        this.textColor = textColor;
        this.backGroundColor = backgroundColor;
    }

}
