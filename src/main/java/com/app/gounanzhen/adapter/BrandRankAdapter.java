/*
 * Binds a list of BrandRankItem entries into RecyclerView rows inflated from list_brand_rank, all
 * of one view type. onCreateViewHolder inflates a row and caches its five child views in a
 * BrandRankViewHolder. onBindViewHolder then reads the item at the bound position and writes its
 * rank, avatar, name and fan count into those cached views. Ranks "1" to "3" replace the rank text
 * with an image, and other ranks show the text. The adapter keeps the caller's list rather than a
 * copy, so positions index straight into it.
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
import com.app.gounanzhen.adapter.Model.BrandRankItem;

import java.util.List;

public class BrandRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, stored as passed in; getItemCount and onBindViewHolder both read it
     * directly.
     */
    private List<BrandRankItem> items;
    /**
     * Row click callback; onBindViewHolder attaches a click handler only when this is non-null at
     * bind time.
     */
    private BrandRankItemClickListener listener;
    public BrandRankAdapter(Context context, List<BrandRankItem> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }
    /**
     * Receives the adapter position that was bound to the clicked row.
     */
    public interface BrandRankItemClickListener{
        void onItemClick(int position);
    }

    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout and one holder class, which is why onBindViewHolder can cast
        // any holder to BrandRankViewHolder.
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int type){
        // The parent is passed so the layout's params resolve against it, but attachToRoot is
        // false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_brand_rank,viewGroup,false);

        return new BrandRankViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The position is captured when the row is bound, so a click reports the position the row
        // had at that bind.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        final BrandRankItem item = items.get(position);

        // A null rank changes neither rank view, so a recycled row keeps its previous rank
        // display. Ranks "1", "2" and "3" hide the number and show the image resource for that
        // rank; any other string, for example "4", shows the number and hides the image.
        if(item.rankNumber!=null){
            ((BrandRankViewHolder)holder).rankNumber.setText(item.rankNumber);
            if(item.rankNumber.equalsIgnoreCase("1")){
                ((BrandRankViewHolder)holder).rankNumber.setVisibility(View.GONE);
                ((BrandRankViewHolder)holder).rankImage.setVisibility(View.VISIBLE);
                ((BrandRankViewHolder)holder).rankImage.setImageResource(R.mipmap.yidengjiang);
            }
            else if(item.rankNumber.equalsIgnoreCase("2")){
                ((BrandRankViewHolder)holder).rankNumber.setVisibility(View.GONE);
                ((BrandRankViewHolder)holder).rankImage.setVisibility(View.VISIBLE);
                ((BrandRankViewHolder)holder).rankImage.setImageResource(R.mipmap.erdengjiang);
            }
            else if(item.rankNumber.equalsIgnoreCase("3")){
                ((BrandRankViewHolder)holder).rankNumber.setVisibility(View.GONE);
                ((BrandRankViewHolder)holder).rankImage.setVisibility(View.VISIBLE);
                ((BrandRankViewHolder)holder).rankImage.setImageResource(R.mipmap.sandengjiang);
            }
            else{
                ((BrandRankViewHolder)holder).rankNumber.setVisibility(View.VISIBLE);
                ((BrandRankViewHolder)holder).rankImage.setVisibility(View.GONE);
            }
        }
        // A null or empty icon clears the image, so the row shows the layout's placeholder rather
        // than a recycled row's avatar.
        if(item.headIcon!=null&&!item.headIcon.isEmpty()){
            Uri uri = Uri.parse(item.headIcon);
            ((BrandRankViewHolder)holder).headIcon.setImageURI(uri);
        }
        else{
            ((BrandRankViewHolder)holder).headIcon.setImageURI(null);
        }
        // Null name or fan count shows empty text rather than the recycled row's old text.
        if(item.userName!=null){
            ((BrandRankViewHolder) holder).userName.setText(item.userName);
        }
        else{
            ((BrandRankViewHolder) holder).userName.setText("");
        }
        if(item.fansCount!=null){
            ((BrandRankViewHolder) holder).fansCount.setText(item.fansCount);
        }
        else{
            ((BrandRankViewHolder) holder).fansCount.setText("");
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so later binds reuse these references
     * instead of searching the view tree again.
     */
    class  BrandRankViewHolder extends RecyclerView.ViewHolder{
        TextView rankNumber;
        ImageView rankImage;
        ImageView headIcon;
        TextView userName;
        TextView fansCount;
        public BrandRankViewHolder(View view){
            super(view);
            rankNumber=view.findViewById(R.id.ranknumber);
            rankImage=view.findViewById(R.id.rankimg);
            headIcon=view.findViewById(R.id.headicon);
            userName=view.findViewById(R.id.username);
            fansCount=view.findViewById(R.id.fanscount);
        }
    }

}
