/*
 * Binds commodities to a two-column grid. Each item's column field decides the side padding, so
 * the item's column must agree with where the grid places it. Each cell shows the picture, the
 * title, the price with a currency sign and, when present, a coupon badge. The list is the
 * caller's own, and taps are reported by position through an optional listener.
 */
package com.app.gounanzhen.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.Commodity;

import java.util.List;

/**
 * Adapter for the 2-column commodity grid; one layout, view type always 0.
 */
public class BrandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<Commodity> items;
    private OnItemClickListener listener;
    public BrandAdapter(Context context, List<Commodity> items){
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
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_brand,viewGroup,false);

        return new BrandViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The handler is attached at bind time only, with the position as it was during that bind.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        final Commodity item = items.get(position);

        // The outer gap of each column is twice the gap between the two columns.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        // gap is 4dp converted to pixels and truncated to an int: at density 2.0 it is 8, so
        // column 0 gets padding 16,8,8,8 (left, top, right, bottom) and any other column gets
        // 8,8,16,8, with the two cells together leaving 16 between the columns.
        if(item.column==0){
            holder.itemView.setPadding(gap*2, gap, gap, gap);
        }
        else{
            holder.itemView.setPadding(gap, gap, gap*2, gap);
        }

        if(item.picUrl!=null&&!item.picUrl.isEmpty()){
            Uri uri = Uri.parse(item.picUrl);
            ((BrandViewHolder) holder).image.setImageURI(uri);
        }
        if(item.title!=null){
            ((BrandViewHolder) holder).title.setText(item.title);
        }
        // zkPrice is shown with a ¥ prefix, so "9.9" displays as "¥9.9".
        if(item.zkPrice!=null){
            ((BrandViewHolder) holder).price.setText("¥"+item.zkPrice);
        }
        // Both branches set the visibility so a reused cell never keeps an earlier item's coupon
        // badge. INVISIBLE still keeps the badge's space in the layout.
        if(item.coupon!=null&&!item.coupon.isEmpty()){
            ((BrandViewHolder) holder).ticketView.setVisibility(View.VISIBLE);
            ((BrandViewHolder) holder).ticket.setText(item.coupon);
        }
        else{
            ((BrandViewHolder) holder).ticketView.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Holds the cell's views, including the badge container whose visibility follows the coupon.
     */
    class  BrandViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView title;
        TextView price;
        LinearLayout ticketView;
        TextView ticket;
        public BrandViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            price = view.findViewById(R.id.price);
            ticketView = view.findViewById(R.id.ticketView);
            ticket = view.findViewById(R.id.ticket);
        }
    }
}
