/*
 * Binds a list of ArticleItem objects to rows inflated from one article layout inside a
 * RecyclerView. It keeps the caller's list itself rather than a copy, so the owner changes that
 * list and then calls the matching notify method. Each bind reads the item at its position, fills
 * the image, title, subtitle, author avatar, author name, like count and read count, and attaches
 * the click listener if one is registered.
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
import com.app.gounanzhen.adapter.Model.ArticleItem;

import java.util.List;

/**
 * Adapter for article search results; one layout, view type always 0.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<ArticleItem> items;
    private OnItemClickListener listener;
    /**
     * Stores the given list reference directly; later changes the caller makes to that list show
     * up after a notify call.
     */
    public ArticleAdapter(Context context, List<ArticleItem> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }
    /**
     * Receives the adapter position of the tapped row, which the owner maps back to its own list.
     */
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
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_article,viewGroup,false);

        return new ArticleViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The listener is attached only while binding. One set after rows are bound reaches those
        // rows only when they are bound again, and the position passed is the one captured at that
        // bind.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }

        final ArticleItem item = items.get(position);

        // Null or empty URLs and null texts are skipped, so nothing is set for those views on this
        // bind.
        if(item.imageUrl!=null&&!item.imageUrl.isEmpty()){
            Uri uri = Uri.parse(item.imageUrl);
            ((ArticleViewHolder) holder).image.setImageURI(uri);
        }
        if(item.title!=null){
            ((ArticleViewHolder) holder).title.setText(item.title);
        }
        if(item.subTitle!=null){
            ((ArticleViewHolder) holder).subTitle.setText(item.subTitle);
        }
        if(item.authorImgUrl!=null&&!item.authorImgUrl.isEmpty()){
            Uri uri = Uri.parse(item.authorImgUrl);
            ((ArticleViewHolder) holder).authorImage.setImageURI(uri);
        }
        if(item.author!=null){
            ((ArticleViewHolder) holder).authorText.setText(item.author);
        }
        if(item.likedCount!=null){
            ((ArticleViewHolder) holder).likeText.setText(item.likedCount);
        }
        if(item.viewedCnt!=null){
            ((ArticleViewHolder) holder).readText.setText(item.viewedCnt);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not repeat
     * findViewById.
     */
    class  ArticleViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView title;
        TextView subTitle;
        ImageView authorImage;
        TextView authorText;
        TextView likeText;
        TextView readText;
        public ArticleViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.subtitle);
            authorImage = view.findViewById(R.id.author_img);
            authorText = view.findViewById(R.id.author_text);
            likeText = view.findViewById(R.id.xihuan_text);
            readText = view.findViewById(R.id.yuedu_text);
        }
    }
}
