/*
 * Binds each DateEntity to an item showing its weekday and day number, giving the checked position
 * a round shape and every other item a plain color. The activity moves the checked position and
 * calls notifyDataSetChanged to redraw the highlight. The date view first bound at
 * ORIGINAL_POSITION is remembered so the activity can clear its highlight on the first click.
 * Clicks on an item's layout are passed on with its date view and position.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {
    private static final String TAG = "RecycleViewAdapter";
    private List<DateEntity> contents;
    private Context context;
    private LayoutInflater inflater;
    private int checkedPosition = 0;

    private OnItemClickListener onItemClickListener;
    private TextView originalTextView;
    /**
     * This field is static, so every adapter instance shares it; setOriginalPosition overwrites
     * it.
     */
    public static int ORIGINAL_POSITION = 6;

    public RecycleViewAdapter(Context context,List<DateEntity> contents){
        this.contents = contents;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener l){
        onItemClickListener = l;
    }
    public DateEntity getDataAt(int position){
        return contents.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView_weekDay = inflater.inflate(R.layout.item_recycle_view,parent,false);
        ViewHolder viewHolder = new ViewHolder(itemView_weekDay);
        viewHolder.weekDayTextView = (TextView)itemView_weekDay.findViewById(R.id.weekday_text_view);
        viewHolder.dateTextView = (TextView)itemView_weekDay.findViewById(R.id.date_text_view);
        viewHolder.linearLayout = (LinearLayout) itemView_weekDay.findViewById(R.id.linear_layout);
        // Each weekday label is a seventh of the parent width, so seven items fill the strip.
        viewHolder.weekDayTextView.setWidth(parent.getWidth()/7);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.weekDayTextView.setText(DateEntity.calculateWeek(contents.get(position)));
        holder.dateTextView.setText(String.valueOf(contents.get(position).getDate()));

        // Only the first holder bound at this position is kept; if that holder is later reused for
        // another day, the reference is not updated.
        if(RecycleViewAdapter.ORIGINAL_POSITION == position){
            if(originalTextView == null)
                originalTextView = holder.dateTextView;
        }

        // Both branches set the background, so a reused holder never keeps a highlight from its
        // previous day.
        if(checkedPosition == position){
            holder.dateTextView.setBackground(context.getResources().getDrawable(R.drawable.shape_round));
        }else {
            holder.dateTextView.setBackgroundColor(context.getResources().getColor(R.color.babyBlue));
        }

        // The listener is attached only while binding, so one that is set later reaches only items
        // bound after that.
        if(onItemClickListener!=null){
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(holder.dateTextView,position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView weekDayTextView,dateTextView;
        LinearLayout linearLayout;
        public ViewHolder(View itemView){
            super(itemView);
        }
    }
    public void setCheckedPosition(int position){
        checkedPosition = position;
    }
    /**
     * The original position also becomes the checked one, so today is highlighted before any
     * click.
     */
    public void setOriginalPosition(int position){
        ORIGINAL_POSITION = position;
        setCheckedPosition(ORIGINAL_POSITION);

    }
    public TextView getOriginalTextView(){
        return originalTextView;
    }
}
