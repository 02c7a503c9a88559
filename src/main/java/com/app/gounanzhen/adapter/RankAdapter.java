/*
 * Binds RankItem entries into RecyclerView rows inflated from list_rank, all of one view type.
 * RankViewHolder caches nine child views per row. onBindViewHolder fills them from the item at the
 * position, writing the title into three text views and appending a fixed suffix to the category
 * name. Each field is written only when non-null, so a recycled row keeps earlier content for any
 * field the new item lacks. Row clicks reach a listener registered through setOnItemClickListener,
 * which receives the position bound at that time.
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
import com.app.gounanzhen.adapter.Model.RankItem;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;
  private LayoutInflater inflater;
  /**
   * The caller's list, stored without a copy; getItemCount and binding index into it directly.
   */
  private List<RankItem> items;
  private RankItemClickListener listener;
  public RankAdapter(Context context, List<RankItem> items){
      this.context = context;
      this.items = items;
      inflater = LayoutInflater.from(this.context);
  }
  public interface RankItemClickListener{
    void onItemClick(int position);
  }

    public int getItemCount() {
      return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // A single view type lets onBindViewHolder cast every holder to RankViewHolder.
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int type){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_rank,viewGroup,false);

        return new RankViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Rows bound while no listener is set get no click handler from this adapter.
        if(listener!= null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  listener.onItemClick(position);
                }
            });
        }

        final RankItem item = items.get(position);

        // Only a non-empty URL replaces the background image, so otherwise the recycled image
        // stays.
        if(item.imageUrl!=null&&!item.imageUrl.isEmpty()){
            Uri uri = Uri.parse(item.imageUrl);
            ((RankViewHolder) holder).backgroundImage.setImageURI(uri);
        }
        // The same title text is written to title, topLine and botLine.
        if(item.title!=null){
            ((RankViewHolder) holder).title.setText(item.title);
            ((RankViewHolder)holder).topLine.setText(item.title);
            ((RankViewHolder)holder).botLine.setText(item.title);
        }
        if(item.author!=null){
            ((RankViewHolder) holder).authorText.setText(item.author);
        }
        if(item.likedCount!=null){
            ((RankViewHolder)holder).likeText.setText(item.likedCount);
        }
        if(item.viewedCnt!=null){
            ((RankViewHolder)holder).readText.setText(item.viewedCnt);
        }
        if(item.authorImageUrl!=null){
            Uri uri = Uri.parse(item.authorImageUrl);
            ((RankViewHolder) holder).authorImage.setImageURI(uri);
        }
        // The category name gets a fixed suffix, for example "X" shows as "X总榜".
        if(item.frontCategName!=null){
            ((RankViewHolder) holder).rankType.setText(item.frontCategName+"总榜");
        }
    }

  /**
   * Takes effect for rows bound after this call, since handlers are attached during binding.
   */
  public void setOnItemClickListener(RankItemClickListener listener){
    this.listener = listener;
  }

  /**
   * Finds the nine child views once per inflated row so that binding reuses the references.
   */
  class  RankViewHolder extends RecyclerView.ViewHolder{
    TextView title;
    TextView topLine;
    TextView botLine;
    ImageView authorImage;
    TextView authorText;
    TextView likeText;
    TextView readText;
    ImageView backgroundImage;
    TextView rankType;
    public RankViewHolder(View view){
      super(view);
      title = view.findViewById(R.id.title);
      topLine = view.findViewById(R.id.topLine);
      botLine = view.findViewById(R.id.botLine);
      authorImage = view.findViewById(R.id.author_img);
      authorText = view.findViewById(R.id.author_text);
      likeText = view.findViewById(R.id.xihuan_text);
      readText = view.findViewById(R.id.yuedu_text);
      backgroundImage = view.findViewById(R.id.backgroundImage);
      rankType = view.findViewById(R.id.ranktype);
    }
  }
}
