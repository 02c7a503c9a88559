/*
 * Binds IndexedTexts entries, each an icon and a name, into RecyclerView rows inflated from the
 * brandtype layout. onCreateViewHolder caches the title and image views in a BrandTypeViewHolder.
 * onBindViewHolder picks the icon from a local resource or a URL and then sets the name. A
 * listener registered through setOnItemClickListener is attached to rows as they are bound and
 * receives the bound position.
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
import com.app.gounanzhen.adapter.Model.IndexedTexts;

import java.util.List;

public class BrandTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<IndexedTexts> items;
    private BrandTypeItemClickListener listener;
    public BrandTypeAdapter(Context context, List<IndexedTexts> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }
    public interface BrandTypeItemClickListener{
        void onItemClick(int position);
    }

    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so every holder reaching onBindViewHolder is a
        // BrandTypeViewHolder.
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int type){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.brandtype,viewGroup,false);

        return new BrandTypeViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The position is fixed when the row is bound, and the listener receives that value.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }
        // An iconRes of zero or below counts as no local resource and sends the bind to the URL
        // branch.
        final IndexedTexts item = items.get(position);
        // a local image resource takes precedence over the image URL
        if(item.iconRes>0){
            ((BrandTypeViewHolder)holder).image.setImageResource(item.iconRes);
        }else{
            // With no icon resource and a null or empty URL, the recycled row keeps its previous
            // image.
            if(item.imageUrl!=null&&!item.imageUrl.isEmpty()) {
                Uri uri = Uri.parse(item.imageUrl);
                ((BrandTypeViewHolder)holder).image.setImageURI(uri);
            }
        }
        // A null name leaves the recycled row's title as it was.
        if(item.name!=null){
            ((BrandTypeViewHolder)holder).title.setText(item.name);
        }
    }

    /**
     * Applies to rows bound after the call, because onBindViewHolder is where handlers are
     * attached.
     */
    public void setOnItemClickListener(BrandTypeItemClickListener listener){
        this.listener=listener;
    }
    /**
     * Caches the title and image views once per inflated row for reuse on every bind.
     */
    class  BrandTypeViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        ImageView image;
        public BrandTypeViewHolder(View view){
            super(view);
            title=view.findViewById(R.id.title);
            image=view.findViewById(R.id.image);
        }
    }
}
