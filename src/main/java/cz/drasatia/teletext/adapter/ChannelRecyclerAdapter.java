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

import com.bumptech.glide.g_2;
import com.bumptech.glide.h.b.j;
import com.bumptech.glide.h.d;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.urls.UrlResolver;
import cz.drasatia.teletext.util.HourSignature;

/**
 * Shows one card per teletext page of the current resolver; each card's tag holds its page number.
 */
public class ChannelRecyclerAdapter extends RecyclerView.a_2 implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private ItemClickListener listener;
    private UrlResolver resolver;
    /**
     * Must be set before holders are created; existing holders keep the width they were built
     * with.
     */
    private int cardWidth = 0;

    public static class ViewHolder extends RecyclerView.w {
        public ImageView image;
        public CardView card;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.teletextImage);
            card = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    public interface ItemClickListener {
        void onItemClick2(View view, ChannelDataItem channel, int position);

        void onItemLongClick(View view, ChannelDataItem channel, int position);
    }

    public ChannelRecyclerAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCardWidth(int width) {
        cardWidth = width;
    }

    public void setResolver(UrlResolver resolver) {
        this.resolver = resolver;
        d();
    }

    @Override
    public RecyclerView.w a(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    public ViewHolder createViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item, viewGroup, false);
        CardView cv = (CardView) itemView.findViewById(R.id.card_view);
        ViewGroup.LayoutParams params = cv.getLayoutParams();
        // Layout params are only rewritten when the width differs.
        if (params.width != cardWidth) {
            params.width = cardWidth;
            cv.setLayoutParams(params);
        }
        return new ViewHolder(itemView);
    }

    @SuppressLint("NewApi")
    @Override
    public void a(RecyclerView.w holder, int position) {
        bind((ViewHolder) holder, position);
    }

    @SuppressLint("NewApi")
    public void bind(final ViewHolder holder, final int position) {
        // bind reads the resolver, so it must be set before any item is bound.
        String pageurl = resolver.pageUrl(getOffsetPosition(position));

        d<String, Bitmap> imageListener = new d<String, Bitmap>() {
            @Override
            public boolean a(Exception e, String url, j<Bitmap> target, boolean isFirstResource) {
                // fall back to the page's second url when the first one fails to load
                if (resolver.hasSubPages()) {
                    String url2 = resolver.secondPageUrl(getOffsetPosition(position));
                    holder.card.setTag(getOffsetPosition(position));
                    Log.i("TeletextRecyclerAdapter", "trying secondUrl:" + url2);
                    g_2.b(context).a(url2).h().a(HourSignature.hourSignature()).b(R.drawable.ic_navigation_close).a(holder.image);
                    return true;
                }
                return false;
            }

            @Override
            public boolean a(Bitmap resource, String model, j<Bitmap> target, boolean fromMemoryCache, boolean isFromMemoryCache) {
                return false;
            }
        };

        g_2.b(this.context)
                .a(pageurl)
                .h()
                .a(HourSignature.hourSignature())
                .b(R.drawable.ic_navigation_close)
                .a(imageListener)
                .a(holder.image);
        holder.card.setOnClickListener(this);
        holder.card.setOnLongClickListener(this);
        // onClick and onLongClick cast this tag to int, so it must stay an Integer page number.
        holder.card.setTag(getOffsetPosition(position));
    }

    @Override
    public int b() {
        // Without a resolver the list is empty, so bind is never reached with a null resolver.
        if (resolver == null) {
            Log.w("TeletextRecyclerAdapter", "resolver NULL");
            return 0;
        }
        return resolver.getPageLimit();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Cards are only bound with a resolver present, so resolver is set whenever a click
            // arrives.
            listener.onItemClick2(view, resolver.getChannel(), (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null) {
            listener.onItemLongClick(view, resolver.getChannel(), (int) view.getTag());
            return true;
        }
        // Returning false leaves the long press unconsumed when nobody listens.
        return false;
    }

    // teletext page numbers start at 100
    public int getOffsetPosition(int position) {
        // Position 0 gives page 100; position 5 gives page 105.
        return position + 100;
    }
}
