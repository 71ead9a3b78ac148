/*
 * Shows one card for each teletext page of a channel, and the UrlResolver supplies the page count,
 * the page image URLs and the channel. Glide loads each card's image from the page URL; if that
 * fails and the resolver reports sub-pages, a second URL is tried. The page number is stored as
 * the card's tag, and clicks and long clicks pass it, with the channel, to the ItemClickListener.
 * Card width is applied when a holder is created.
 */
package cz.drasatia.teletext.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.urls.UrlResolver;
import cz.drasatia.teletext.util.HourSignature;

public class ChannelRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private ItemClickListener listener;
    private UrlResolver resolver;
    /**
     * Read only in createCardViewHolder, so it must be set before holders are created; holders
     * that already exist keep their width.
     */
    private int cardWidth = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public CardView card;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.teletextImage);
            card = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, ChannelDataItem channel, int position);

        void onItemLongClick(View view, ChannelDataItem channel, int position);
    }

    public ChannelRecyclerAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCardWidth(int width) {
        cardWidth = width;
    }

    /**
     * Swapping the resolver rebinds every card, because both the item count and the URLs come from
     * it.
     */
    public void setResolver(UrlResolver resolver) {
        this.resolver = resolver;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    public ViewHolder createCardViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item, viewGroup, false);
        CardView cv = (CardView) itemView.findViewById(R.id.card_view);
        ViewGroup.LayoutParams params = cv.getLayoutParams();
        // The layout params are reassigned only when the width differs, which avoids an unneeded
        // layout request.
        if (params.width != cardWidth) {
            params.width = cardWidth;
            cv.setLayoutParams(params);
        }
        return new ViewHolder(itemView);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ViewHolder) holder, position);
    }

    @SuppressLint("NewApi")
    public void bind(final ViewHolder holder, final int position) {
        // bind is reached only after a non-null resolver has been set, because getItemCount
        // reports 0 until then.
        String pageurl = resolver.pageUrl(getOffsetPosition(position));

        RequestListener<String, Bitmap> imageListener = new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String url, Target<Bitmap> target, boolean isFirstResource) {
                // fall back to the page's second url when the first one fails to load
                if (resolver.hasSubPages()) {
                    String url2 = resolver.secondPageUrl(getOffsetPosition(position));
                    holder.card.setTag(getOffsetPosition(position));
                    Log.i("TeletextRecyclerAdapter", "trying secondUrl:" + url2);
                    Glide.with(context).load(url2).asBitmap().signature(HourSignature.hourSignature()).error(R.drawable.ic_navigation_close).into(holder.image);
                    // Returning true marks the failure as handled, so Glide skips the first
                    // request's error drawable; the second request shows its own error drawable if
                    // it also fails. With no sub-pages, returning false lets the first error
                    // drawable appear.
                    return true;
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide put the bitmap into the view as usual.
                return false;
            }
        };

        Glide.with(this.context)
                .load(pageurl)
                .asBitmap()
                .signature(HourSignature.hourSignature())
                .error(R.drawable.ic_navigation_close)
                .listener(imageListener)
                .into(holder.image);
        holder.card.setOnClickListener(this);
        holder.card.setOnLongClickListener(this);
        // The tag holds the page number, not the adapter position; position 0 is tagged 100, and
        // onClick and onLongClick cast it back to int.
        holder.card.setTag(getOffsetPosition(position));
    }

    @Override
    public int getItemCount() {
        if (resolver == null) {
            Log.w("TeletextRecyclerAdapter", "resolver NULL");
            return 0;
        }
        return resolver.getPageLimit();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(view, resolver.getChannel(), (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null) {
            listener.onItemLongClick(view, resolver.getChannel(), (int) view.getTag());
            // Consuming the long click keeps the click from also firing; with no listener it
            // returns false, so normal click handling can continue.
            return true;
        }
        return false;
    }

    // teletext page numbers start at 100
    public int getOffsetPosition(int position) {
        // Adapter position 5 maps to page 105.
        return position + 100;
    }
}
