/*
 * Lists brand activities in a RecyclerView, one row per BrandItem showing an image, a name, a date
 * range and a status label. The list is held by reference from the caller, and taps are reported
 * back by adapter position through a listener that must be set before rows are bound.
 */
package com.app.gounanzhen.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.BrandItem;

import java.util.List;

/**
 * Adapter for the brand activity list; one layout, view type always 0.
 */
public class BrandActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<BrandItem> items;
    private OnItemClickListener listener;
    public BrandActivityAdapter(Context context, List<BrandItem> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }
    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int type){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_brand_activity,viewGroup,false);

        return new BrandActivityViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only rows bound after setOnItemClickListener get the click handler; the position is
        // fixed at bind time.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        // The date range below is shown only when both the create and invalid dates are present.
        // The status label maps 1 and 2 to their own texts and any other value, 0 included, to the
        // running label.
        final BrandItem item = items.get(position);

        // A null or empty image URL leaves the image view untouched on this bind.
        if(item.activityImage!=null&&!item.activityImage.isEmpty()){
            Uri uri = Uri.parse(item.activityImage);
            ((BrandActivityViewHolder) holder).image.setImageURI(uri);
        }
        if(item.activityName!=null){
            ((BrandActivityViewHolder) holder).name.setText(item.activityName);
        }
        // e.g. "2019-01-01 至 2019-01-31"
        if(item.createDate!=null&&item.invalidDate!=null){
            ((BrandActivityViewHolder) holder).date.setText(item.createDate+" 至 "+item.invalidDate);
        }
        // 1 未开始 0 进行中 2 已结束
        if(item.status==1){
            ((BrandActivityViewHolder) holder).status.setText("未开始");
        }
        else if(item.status==2){
            ((BrandActivityViewHolder) holder).status.setText("已结束");
        }
        else{
            ((BrandActivityViewHolder) holder).status.setText("进行中");
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Caches the four views of one row so binding reaches them without further lookups.
     */
    class  BrandActivityViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView name;
        TextView date;
        TextView status;
        public BrandActivityViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);
            status = view.findViewById(R.id.status);
        }
    }
}
