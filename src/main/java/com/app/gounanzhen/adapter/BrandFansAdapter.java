/*
 * Lists fans in a RecyclerView, one row per TextTriple holding an avatar, a name and a date. The
 * list is kept by reference from the caller, and taps are passed back by position through a
 * listener set before binding.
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
import com.app.gounanzhen.adapter.Model.TextTriple;

import java.util.List;

/**
 * Adapter for the fans list; first is the attend date, second the masked nickname, third the
 * avatar URL. One layout, view type always 0.
 */
public class BrandFansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<TextTriple> items;
    private OnItemClickListener listener;
    public BrandFansAdapter(Context context, List<TextTriple> items){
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
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_brand_fans,viewGroup,false);

        return new BrandFansViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Attached only when a listener exists at bind time; the captured position is the one used
        // for the callback.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        final TextTriple item = items.get(position);

        // An empty or null avatar URL and null texts are skipped, leaving those views as they
        // were.
        if(item.third!=null&&!item.third.isEmpty()){
            Uri uri = Uri.parse(item.third);
            ((BrandFansViewHolder) holder).headIcon.setImageURI(uri);
        }
        if(item.second!=null){
            ((BrandFansViewHolder) holder).userName.setText(item.second);
        }
        if(item.first!=null){
            ((BrandFansViewHolder) holder).date.setText(item.first);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Keeps the avatar, name and date views of one row so that binds reuse them.
     */
    class  BrandFansViewHolder extends RecyclerView.ViewHolder{
        ImageView headIcon;
        TextView userName;
        TextView date;
        public BrandFansViewHolder(View view){
            super(view);
            headIcon = view.findViewById(R.id.headicon);
            userName = view.findViewById(R.id.username);
            date = view.findViewById(R.id.date);
        }
    }
}
