/*
 * Shows one channel's pages as a horizontally scrolling grid whose span count is the number of
 * rows. The user moves through it with four ±10/±100 buttons, a tappable range header that opens a
 * page-jump dialog, and menu items that cycle the row count. The host activity receives item
 * clicks and an "active" notification through the two listener interfaces it must implement.
 * Position and row count come from arguments or saved state, are applied when the view is built,
 * and are written back in onSaveInstanceState.
 */
package cz.drasatia.teletext.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.adapter.ChannelRecyclerAdapter;
import cz.drasatia.teletext.data.AppPreferences;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.data.Constants;
import cz.drasatia.teletext.fragment.dialog.PageJumpDialogFragment;
import cz.drasatia.teletext.urls.UrlResolver;
import cz.drasatia.teletext.view.MyRecyclerView;

public class ChannelContentFragment extends Fragment implements View.OnClickListener, ChannelRecyclerAdapter.ItemClickListener, MyRecyclerView.OnMeasuredListener{

    /**
     * Implemented by the host activity; onContentActive receives this fragment's channel each time
     * its view is created, so the host can follow which channel is on screen.
     */
    public interface ContentFragmentActiveSync{
        void onContentActive(ChannelDataItem channel);
    }

    private GridLayoutManager layoutManager;
    private ChannelRecyclerAdapter adapter;
    private MyRecyclerView recyclerView;

    /**
     * Read from the "channelParam" argument in onCreate; it feeds the adapter's resolver and the
     * action bar title.
     */
    private ChannelDataItem channel;

    private ChannelRecyclerAdapter.ItemClickListener itemClickListener;
    private ContentFragmentActiveSync activeSync;

    /**
     * An adapter position, not a teletext page number; set in onCreate from arguments or saved
     * state and used only when the first layout manager is built.
     */
    private int initialPage = 0;

    public static ChannelContentFragment newInstance(ChannelDataItem channel){
        ChannelContentFragment ret = new ChannelContentFragment();
        Bundle args = new Bundle();
        args.putParcelable("channelParam", channel);
        ret.setArguments(args);
        return ret;
    }

    /**
     * Like newInstance, but also stores a start position under "channelPage"; the value is used as
     * an adapter position, where position 0 is page 100.
     */
    public static ChannelContentFragment newInstanceAtPage(ChannelDataItem channel, int page){
        ChannelContentFragment ret = new ChannelContentFragment();
        Bundle args = new Bundle();
        args.putParcelable("channelParam", channel);
        args.putInt("channelPage", page);
        ret.setArguments(args);
        return ret;
    }

    public ChannelDataItem getChannel(){
        return channel;
    }

    /**
     * The context is cast to both listener interfaces in turn, so a host that implements only one
     * of them fails here with ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            itemClickListener = (ChannelRecyclerAdapter.ItemClickListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException("Activity must implement TeletextRecyclerAdapter.OnItemClick");
        }
        try {
            activeSync = (ContentFragmentActiveSync) activity;
        }catch (ClassCastException e){
            throw new ClassCastException("Activity must implement OnContentFragmentActiveSync");
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar; the title becomes
     * the channel name.
     */
    private void setupActionBar(){
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(channel.name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments are read before saved state, so a position saved in onSaveInstanceState overrides the one
        // passed to newInstanceAtPage.
        if(getArguments() != null){
            channel = getArguments().getParcelable("channelParam");
            if(getArguments().containsKey("channelPage")){
                initialPage = getArguments().getInt("channelPage");
            }
        }
        if(savedInstanceState != null && savedInstanceState.containsKey("channelPage")){
            initialPage = savedInstanceState.getInt("channelPage");
        }

        // The adapter is created once per fragment instance and survives view recreation; this
        // fragment is its click listener and forwards clicks to the host.
        adapter = new ChannelRecyclerAdapter(getActivity(), this);
        adapter.setResolver(UrlResolver.create(channel));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionBar();
        // Runs on every view creation, so the host is told again whenever this fragment's view is
        // rebuilt.
        notifyContentActive();

        recyclerView = view.findViewById(R.id.my_recycler_view);
        final Button header = view.findViewById(R.id.header);

        recyclerView.setOnRecyclerViewMeasuredListener(this);
        recyclerView.setHorizontalScrollBarEnabled(true);

        // Each scroll recomputes the header's visible range.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView rView, int dx, int dy) {
                updateRangeLabel(header);
                super.onScrolled(rView, dx, dy);
            }
        });
        header.setOnClickListener(this);

        recyclerView.setClipToPadding(false);

        int defaultRowNum = AppPreferences.getInstance(getActivity()).getRowCount();
        // A saved bundle written while layoutManager was null has no KEY_NUM_ROWS, so getInt
        // yields 0, which setupLayoutManager replaces with the default.
        int rowNum = savedInstanceState!=null? savedInstanceState.getInt(KEY_NUM_ROWS) : defaultRowNum;

        setupLayoutManager(rowNum);

        // All four buttons share onClick, which dispatches by view id.
        int[] id = new int[]{R.id.minusTenButton, R.id.minusHundredButton, R.id.plusTenButton, R.id.plusHundredButton};

        for (int i : id) {
            View b = getView().findViewById(i);
            b.setOnClickListener(this);
        }
    }

    private void notifyContentActive(){
        if(activeSync != null)
            activeSync.onContentActive(channel);
    }

    private void updateRangeLabel(TextView header){
        if(layoutManager != null && adapter != null){
            // min and max are the adapter's offset values for the first and last visible
            // positions, not the raw positions; nothing is shown before both layout manager and
            // adapter exist.
            int min = adapter.getOffsetPosition(layoutManager.findFirstVisibleItemPosition());
            int max = adapter.getOffsetPosition(layoutManager.findLastVisibleItemPosition());

            header.setText(String.valueOf(min) + "-" + String.valueOf(max));
        }
    }

    /**
     * Called by MyRecyclerView after measuring; in a horizontal grid the span count is the row
     * count, so the height is split evenly, e.g. height 900 with 3 rows gives cards 300 wide.
     */
    @Override
    public void onMeasured(int width, int height) {
        adapter.setCardWidth(height/layoutManager.getSpanCount());
    }

    /**
     * Builds the first grid for this view and scrolls to initialPage.
     */
    private void setupLayoutManager(int numberOfRows){
        Log.i("ContentFragment", "createLayoutManager:"+numberOfRows);

        // 0 means no usable count, so it falls back to the default.
        if(numberOfRows == 0)
            numberOfRows = Constants.DEFAULT_ROW_COUNT;

        // Persisting the count makes it the default for the next fragment built without saved
        // state.
        AppPreferences.getInstance(getActivity()).setRowCount(numberOfRows);
        // The adapter is detached before the new layout manager is installed and attached again
        // afterwards.
        recyclerView.setAdapter(null);

        layoutManager = new GridLayoutManager(getActivity(), numberOfRows, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.scrollToPosition(initialPage);
    }

    /**
     * Same steps as setupLayoutManager, but it keeps the current first visible position instead of
     * initialPage, so changing the row count leaves the view near where it was.
     */
    private void resetLayoutManager(int numberOfRows){
        Log.i("ContentFragment", "createLayoutManager:"+numberOfRows);

        if(numberOfRows == 0)
            numberOfRows = Constants.DEFAULT_ROW_COUNT;

        AppPreferences.getInstance(getActivity()).setRowCount(numberOfRows);

        int posToScroll = 0;
        if(layoutManager != null){
            posToScroll = layoutManager.findFirstVisibleItemPosition();
        }

        recyclerView.setAdapter(null);

        layoutManager = new GridLayoutManager(getActivity(), numberOfRows, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.scrollToPosition(posToScroll);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.content, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_add:{
                // Span count is the row count here; adding wraps from MAX_ROWS back to MIN_ROWS.
                int prevColumns = layoutManager.getSpanCount();
                resetLayoutManager((prevColumns < Constants.MAX_ROWS)?prevColumns + 1 : Constants.MIN_ROWS);
                return true;
            }
            case R.id.action_remove:{
                // Removing wraps from MIN_ROWS round to MAX_ROWS.
                int prevColumns = layoutManager.getSpanCount();
                resetLayoutManager((prevColumns > Constants.MIN_ROWS)?prevColumns - 1 : Constants.MAX_ROWS);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Key for the span count saved in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String KEY_NUM_ROWS = "key-num-rows";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before a layout exists, so a restore then falls back to arguments and
        // preferences.
        if(layoutManager != null){
            outState.putInt(KEY_NUM_ROWS, layoutManager.getSpanCount());
            outState.putInt("channelPage", layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Smoothly scrolls by a signed number of positions. The target is clamped to 0 at the low end
     * and to the last position, 899, at the high end.
     */
    public void scrollByPages(int pages){
        if (layoutManager != null) {

            // Negative steps count from the first visible item and positive ones from the last, so
            // a jump moves past what is shown; e.g. first visible 5 with -10 gives -5, which
            // scrolls to 0.
            int posToScroll;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            if(pages < 0){
                posToScroll = firstVisible + pages;
                if(posToScroll > 0)
                    recyclerView.smoothScrollToPosition(posToScroll);
                else
                    recyclerView.smoothScrollToPosition(0);
            }else{
                // 900 positions cover pages 100 to 999
                posToScroll = lastVisible + pages;
                // For example, lastVisible 850 with pages 100 gives 950, which is clamped to 899.
                if(posToScroll < 900)
                    recyclerView.smoothScrollToPosition(posToScroll);
                else
                    recyclerView.smoothScrollToPosition(899);
            }
        }
    }

    /**
     * pageNumber is passed unchanged as an adapter position; nothing happens before a layout
     * manager exists.
     */
    public void scrollToPage(int pageNumber, boolean smooth){
        if (layoutManager != null) {
            if(smooth)
                recyclerView.smoothScrollToPosition(pageNumber);
            else
                recyclerView.scrollToPosition(pageNumber);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.minusTenButton:
                scrollByPages(-10);
                break;
            case R.id.minusHundredButton:
                scrollByPages(-100);
                break;
            case R.id.plusTenButton:
                scrollByPages(10);
                break;
            case R.id.plusHundredButton:
                scrollByPages(100);
                break;
            // Tapping the range header opens the page-jump dialog.
            case R.id.header:
                openPageJump();
                break;
            default:break;
        }
    }

    public void openPageJump(){
        // The dialog starts at the page of the first visible item, or at page 100 before a layout
        // exists.
        int initialPage = 0;
        if(layoutManager != null)
            initialPage = layoutManager.findFirstVisibleItemPosition();

        FragmentManager fm = getFragmentManager();
        // position 0 is page 100
        PageJumpDialogFragment.show(fm, 100+initialPage);
    }

    @Override
    public void onItemClick(View v, ChannelDataItem channelDataItem, int position) {
        // Item clicks from the adapter go to the host activity captured in onAttach.
        if(itemClickListener != null){
            itemClickListener.onItemClick(v, channelDataItem, position);
        }
    }

    @Override
    public void onItemLongClick(View v, ChannelDataItem channelDataItem, int position) {
        if(itemClickListener != null){
            itemClickListener.onItemLongClick(v, channelDataItem, position);
        }
    }
}
