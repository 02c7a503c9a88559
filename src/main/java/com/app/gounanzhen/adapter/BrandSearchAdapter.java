/*
 * Binds BrandSearchItem entries into RecyclerView rows inflated from list_brandsearch, all of one
 * view type. onCreateViewHolder builds a BrandSearchViewHolder that caches ten child views.
 * onBindViewHolder fills those views from the item at the position: image, title, current and old
 * price, sale count, ticket, share gain, shop name and a platform badge. A listener registered
 * through setOnItemClickListener is attached to each row as it is bound. Several fields are
 * written only when non-null, so a recycled row can keep content from the item it showed before.
 */
package com.app.gounanzhen.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.BrandSearchItem;

import java.util.List;

public class BrandSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    private LayoutInflater inflater;
    private List<BrandSearchItem> items;
    /**
     * Set by setOnItemClickListener; while it is null, rows being bound get no handler from this
     * adapter and keep whatever handler they already had.
     */
    private BrandSearchItemClickListener listener;

    public BrandSearchAdapter(Context context, List<BrandSearchItem> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    public interface BrandSearchItemClickListener{
        void onItemClick(int position);
    }

    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // A single view type lets onBindViewHolder cast every holder to BrandSearchViewHolder.
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int type){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_brandsearch,viewGroup,false);

        return new BrandSearchViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The captured position is the one bound at this time, and that is what the listener
        // receives.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        final BrandSearchItem item = items.get(position);

        // A null or empty image URL leaves the recycled row's previous image in place.
        if(item.commodityImage!=null&&!item.commodityImage.isEmpty()){
            Uri uri = Uri.parse(item.commodityImage);
            ((BrandSearchViewHolder) holder).commodity.setImageURI(uri);
        }
        if(item.title!=null){
            ((BrandSearchViewHolder) holder).title.setText(item.title);
        }
        if(item.nowPrice!=null){
            ((BrandSearchViewHolder) holder).nowPrice.setText(item.nowPrice);
        }
        // A present old price is prefixed with a currency sign and struck through, for example
        // "99" shows as "¥99". setFlags replaces all paint flags, so anti-aliasing is passed again
        // alongside the strike-through. A null old price hides the view with GONE, which removes
        // its space from the row.
        if(item.oldPrice!=null){
            ((BrandSearchViewHolder) holder).oldPrice.setVisibility(View.VISIBLE);
            ((BrandSearchViewHolder) holder).oldPrice.setText("¥"+item.oldPrice);
            ((BrandSearchViewHolder) holder).oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        }
        else{
            ((BrandSearchViewHolder) holder).oldPrice.setVisibility(View.GONE);
        }
        // A missing sale count shows "0" instead of the recycled row's text.
        if(item.saleCount!=null){
            ((BrandSearchViewHolder) holder).saleCount.setText(item.saleCount);
        }
        else{
            ((BrandSearchViewHolder) holder).saleCount.setText("0");
        }
        // The visibility set here is overwritten by the ticket check further down, which decides
        // what is finally shown.
        if(item.ticket!=null&&!item.ticket.isEmpty()){
            ((BrandSearchViewHolder)holder).ticketView.setVisibility(View.VISIBLE);
        }
        else{
            ((BrandSearchViewHolder)holder).ticketView.setVisibility(View.INVISIBLE);
        }
        if(item.shareGain!=null){
            ((BrandSearchViewHolder) holder).shareGain.setText(item.shareGain);
        }
        if(item.shopName!=null){
            ((BrandSearchViewHolder) holder).shopName.setText(item.shopName);
        }
        // This check sets the final ticket display. A null ticket or "0" hides the ticket area
        // with INVISIBLE, which keeps its space in the row. Any other value shows the area with 元
        // appended, for example "5" becomes "5元".
        if(item.ticket!=null&&!item.ticket.equalsIgnoreCase("0")){
            ((BrandSearchViewHolder) holder).ticketView.setVisibility(View.VISIBLE);
            ((BrandSearchViewHolder) holder).ticket.setText(item.ticket+"元");
        }
        else{
            ((BrandSearchViewHolder)holder).ticketView.setVisibility(View.INVISIBLE);
        }
        //0 淘宝 1 天猫 2 京东
        if(item.platform!=null){
            // A platform value other than the three listed codes leaves the recycled row's badge
            // unchanged.
            if(item.platform.equalsIgnoreCase("0")){
                ((BrandSearchViewHolder) holder).platform.setImageResource(R.mipmap.taobaoxiaobiao);
            }
            else if(item.platform.equalsIgnoreCase("1")){
                ((BrandSearchViewHolder) holder).platform.setImageResource(R.mipmap.tianmaobiao);

            }
            else if(item.platform.equalsIgnoreCase("2")){
                ((BrandSearchViewHolder)holder).platform.setImageResource(R.mipmap.jingdongxiaobiao);
            }
        }

    }

    /**
     * Takes effect only for rows bound after this call, because click handlers are attached in
     * onBindViewHolder.
     */
    public void setOnItemClickListener(BrandSearchItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Holds the ten child views found once per inflated row, so each bind writes to them without
     * another view lookup.
     */
    class  BrandSearchViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView nowPrice;
        TextView oldPrice;
        TextView saleCount;
        LinearLayout ticketView;
        TextView ticket;
        TextView shareGain;
        TextView shopName;
        ImageView commodity;
        ImageView platform;
        public BrandSearchViewHolder(View view){
            super(view);
            title = view.findViewById(R.id.title);
            ticketView = view.findViewById(R.id.ticketView);
            ticket = view.findViewById(R.id.ticket);
            saleCount = view.findViewById(R.id.saleCount);
            oldPrice = view.findViewById(R.id.oldPrice);
            shareGain = view.findViewById(R.id.shareGain);
            shopName = view.findViewById(R.id.shopName);
            nowPrice = view.findViewById(R.id.nowPrice);
            commodity = view.findViewById(R.id.commodity);
            platform = view.findViewById(R.id.platform);
        }
    }
}
