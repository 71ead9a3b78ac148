/*
 * Shows one teletext page of a channel as a zoomable image and keeps the toolbar, cast device,
 * favorites and downloads in step with it. onCreate reads the channel, page and subpage from the
 * intent (or saved state) before anything else, because the image request, the favorite loader and
 * the analytics all use them. loadImage asks Glide for the page URL from UrlResolver and falls
 * back to a second URL, and a successful load is recorded in loaded and shownUrl. Download and
 * share then fetch shownUrl again with OkHttp into the public Pictures directory. A cursor loader
 * counts matching favorite rows to set favorite, and two AsyncTasks add or remove the row.
 */
package cz.drasatia.teletext.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.TeletextApplication;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.data.FavoriteDataItem;
import cz.drasatia.teletext.data.ImageUrlTitle;
import cz.drasatia.teletext.fragment.dialog.InfoYesNoDialogFragment;
import cz.drasatia.teletext.fragment.dialog.SubPageJumpDialogFragment;
import cz.drasatia.teletext.provider.TeletextContentProvider;
import cz.drasatia.teletext.provider.TeletextDataStore;
import cz.drasatia.teletext.urls.UrlResolver;
import cz.drasatia.teletext.util.HourSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements Runnable so the activity itself can be posted to the handler as the enter-transition
 * timeout, and implements the two dialog listeners so the dialogs report back here.
 */
@SuppressWarnings("deprecation") public class DetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, InfoYesNoDialogFragment.InfoYesNoListener, SubPageJumpDialogFragment.SubPageJumpListener, Runnable {
    private static final String TAG = "DetailActivity";
    /**
     * Used both as the intent extra key and as the saved-state key for the subpage.
     */
    private static final String KEY_SUBPAGE = "key-subpage";
    /**
     * Loader ids and permission request codes are separate namespaces, so both constants can be 1.
     */
    private static final int FAV_LOADER = 1;
    private static final int PERMISSION_REQUEST_CODE_STORAGE = 1;

    /**
     * Read from the intent in onCreate and used for the URLs, titles, favorite rows and every
     * analytics event, so it must be set before loadImage or the loader run.
     */
    private ChannelDataItem channel;
    private ImageView detailImage;
    private PhotoViewAttacher imageAttacher;
    private VideoCastManager castManager;

    private UrlResolver pageUrls;
    private Toolbar toolbar;
    /**
     * Kept after palette generation so applyPalette can paint the toolbar again whenever the
     * options menu is rebuilt.
     */
    private Palette.Swatch swatch;
    /**
     * Created with the activity on the main thread; it only runs the delayed run() posted from
     * onCreate.
     */
    private Handler handler = new Handler();
    private boolean loaded = false;
    /**
     * Set only when a bitmap is shown, to whichever of the two URLs succeeded; downloadImage reads
     * it, and the loaded check in onOptionsItemSelected keeps download from running before it is
     * set.
     */
    private String shownUrl;
    private boolean favorite = false;
    /**
     * Remembers whether the pending request was a share or a plain download while the permission
     * dialog or rationale dialog is open, so onRequestPermissionsResult can resume the same
     * action.
     */
    private boolean pendingShare;

    private int subpage;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        castManager = VideoCastManager.getInstance();

        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        // The enter transition waits until showImage starts it, or until run() starts it after 500
        // ms if no bitmap has arrived.
        ActivityCompat.postponeEnterTransition(this);

        detailImage = (ImageView) findViewById(R.id.detailImage);
        if (getIntent() != null) {
            // Defaults are page 100 and subpage 1 when the extras are absent.
            channel = getIntent().getParcelableExtra("key-channel");
            pageUrls = UrlResolver.create(channel);
            page = getIntent().getIntExtra("key-page", 100);
            subpage = getIntent().getIntExtra(KEY_SUBPAGE, 1);
        }
        // A saved subpage overrides the intent value, so after a configuration change the subpage
        // the user jumped to is shown again instead of the one the activity was started with.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SUBPAGE)) {
            subpage = savedInstanceState.getInt(KEY_SUBPAGE);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The attacher must exist before loadImage, which calls imageAttacher.update().
        imageAttacher = new PhotoViewAttacher(detailImage);
        loadImage(detailImage, page, subpage);

        handler.postDelayed(this, 500L);
        // Counts favorite rows for this channel and page; onLoadFinished turns the count into the
        // favorite flag and the menu icon.
        getSupportLoaderManager().initLoader(FAV_LOADER, null, this);
        TeletextApplication application = (TeletextApplication) getApplication();
        Tracker t = application.getTracker();
        // The event uses the channel country as action, the channel name as label and the page
        // number as value.
        t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_view_detail)).setAction(channel.country).setLabel(channel.name).setValue(page).build());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // incrementUiCounter here is paired with decrementUiCounter in onPause, so the counter
        // rises and falls once per visible period.
        castManager = VideoCastManager.getInstance();
        castManager.incrementUiCounter();
    }

    private void updateTitle(int page, int subpage) {
        String title = buildTitle(page, subpage);
        getSupportActionBar().setTitle(title);
    }

    /**
     * Example: channel "News" page 100 subpage 1 gives "News: 100"; subpage 3 gives "News: 100/3".
     * Subpage 1 and lower add no suffix.
     */
    private String buildTitle(int page, int subpage) {
        String title = channelPageTitle(page);
        if (subpage > 1) {
            title += "/" + String.valueOf(subpage);
        }
        Log.v(TAG, "setting title:" + title);
        return title;
    }

    private String channelPageTitle(int page) {
        return channel.name + ": " + String.valueOf(page);
    }

    /**
     * Example: title "News 1: 100/2" with extension png becomes "News 1: 100_2", then
     * "News_1:_100_2", then "News_1_100_2.png", prefixed with the current millisecond count and
     * "_", so repeated downloads of the same page get different names.
     */
    @NonNull private String buildFileName(String extension, int page, int subpage) {
        String fileName = buildTitle(page, subpage).replace("/", "_").replace(" ", "_").replace(":", "") + "." + extension;
        return String.valueOf(System.currentTimeMillis()) + "_" + fileName;
    }

    /**
     * Uses a substring match on the Content-Type header: "image/png" gives png, "image/gif" gives
     * gif, and any other type falls back to jpeg.
     */
    @NonNull private String imageExtension(String contentType) {
        if (contentType.contains("png")) {
            return "png";
        }
        if (contentType.contains("gif")) {
            return "gif";
        }
        return "jpeg";
    }

    @NonNull private String fileNameForType(String contentType, int page, int subpage) {
        String extension = imageExtension(contentType);
        return buildFileName(extension, page, subpage);
    }

    private String getImageUrl(int page, int subpage) {
        return pageUrls.subPageUrl(page, subpage);
    }

    /**
     * Clears loaded first so download, share and the transition timeout treat the page as not
     * shown until the new bitmap arrives. Both listeners return true, so Glide does not set the
     * bitmap itself and showImage does it instead.
     */
    private void loadImage(final ImageView view, final int page, final int subpage) {
        final String url = getImageUrl(page, subpage);
        loaded = false;
        updateTitle(page, subpage);
        Log.i(TAG, "loading url:" + url);

        // The signature is part of Glide's cache key. A cached bitmap is reused only while
        // HourSignature.hourSignature() returns an equal value; a new value forces a fresh download.
        Glide.with(this).load(url).asBitmap().signature(HourSignature.hourSignature()).placeholder(R.drawable.ic_file_cloud_download).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String s, Target<Bitmap> target, boolean isFirstResource) {
                // Only a resolver with subpages has a second URL to try; otherwise the first
                // failure goes straight to the error icon.
                if (pageUrls.hasSubPages()) {
                    final String secondUrl = pageUrls.secondSubPageUrl(page, subpage);
                    Log.i(TAG, "trying secondUrl:" + secondUrl);
                    Glide.with(DetailActivity.this).load(secondUrl).asBitmap().signature(HourSignature.hourSignature()).placeholder(R.drawable.ic_file_cloud_download).listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> target, boolean isFirstResource) {
                            // Both URLs failed; the close icon is shown and loaded stays false, so
                            // download and share keep showing the not-loaded message.
                            view.setImageResource(R.drawable.ic_navigation_close);
                            imageAttacher.update();
                            return true;
                        }


                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Each successful load is also sent to the cast device, though
                            // castImage does nothing unless it is connected.
                            castUrl(secondUrl, buildTitle(page, subpage));
                            shownUrl = secondUrl;
                            if (view != null) showImage(view, resource);
                            return true;
                        }
                    }).into(view);
                    return true;
                } else {
                    view.setImageResource(R.drawable.ic_navigation_close);
                    imageAttacher.update();
                    return true;
                }
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                Log.i(TAG, "onResourceReady");
                castUrl(url, buildTitle(page, subpage));
                shownUrl = url;
                if (view != null) showImage(view, resource);
                return true;
            }
        }).into(view);
        // Refits the attacher to the placeholder right after the request is started; showImage
        // refits again when the bitmap arrives.
        imageAttacher.update();
    }

    private void showImage(final ImageView view, Bitmap resource) {
        // This flag gates download and share and cancels the effect of the delayed run(). It is
        // set only once a bitmap is shown and cleared when another image starts loading; the error
        // icon never sets it.
        loaded = true;
        view.setImageBitmap(resource);
        imageAttacher.update();
        extractPalette(resource);
        // Starts the postponed transition as soon as a real bitmap is in place; if run() already
        // started it, this is the second call.
        ActivityCompat.startPostponedEnterTransition(this);
    }

    @SuppressWarnings("ConstantConditions")
    private void extractPalette(Bitmap resource) {
        Palette.generateAsync(resource, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                if (toolbar != null && palette != null && palette.getVibrantSwatch() != null) {
                    swatch = palette.getVibrantSwatch();
                    applySwatch(swatch);
                }
            }
        });
    }

    /**
     * Called from onCreateOptionsMenu; before the first palette result swatch is null and nothing
     * changes.
     */
    private void applyPalette() {
        if (swatch != null) {
            applySwatch(swatch);
        }
    }

    private void applySwatch(Palette.Swatch swatch) {
        toolbar.setBackgroundColor(swatch.getRgb());
        // Setting the status bar color needs Lollipop. Older devices get only the toolbar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar gets the swatch color rebuilt from its HSL values, next to the
            // toolbar's RGB color.
            window.setStatusBarColor(ColorUtils.HSLToColor(swatch.getHsl()));
        }
    }

    /**
     * Both storage permissions must be granted to download at once. Otherwise the share flag is
     * stored and either the rationale dialog is shown, whose confirmation reaches onConfirm and
     * then requestStoragePermission, or the permission is requested directly.
     */
    private void downloadWithPermission(boolean share) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadImage(share);
        } else {
            pendingShare = share;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                InfoYesNoDialogFragment.showMessage(getSupportFragmentManager(), getString(R.string.storage_permission_rationale));
            } else {
                requestStoragePermission();
            }

        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_STORAGE);
    }

    /**
     * Resumes the stored action when the first result is granted; a denial or empty result only
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage(pendingShare);
                } else {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Runs the request on OkHttp's own threads, writes the body to a timestamped file in public
     * Pictures, registers it with the media scanner, and then either opens a share chooser or just
     * reports the download.
     */
    private void downloadImage(final boolean share) {
        TeletextApplication app = (TeletextApplication) getApplication();
        OkHttpClient client = app.getOkHttpClient();

        // The URL of the image shown, which is the second URL where the first one failed.
        Request request = new Request.Builder().url(shownUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "cannot download");
                // OkHttp callbacks do not run on the main thread, so the toast is posted through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String contentType = response.header("Content-Type");
                    File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // The file name uses the response Content-Type for its extension and the page
                    // and subpage current when the response arrives.
                    String name = fileNameForType(contentType, page, subpage);
                    Log.i(TAG, "fileName: " + name);
                    File file = new File(pictureDir, name);
                    // Creates the Pictures directory if needed, since the output stream cannot be
                    // opened in a missing directory.
                    pictureDir.mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // The whole body is read into memory and written in one call; the finally
                        // block closes the stream even if the write throws.
                        fos.write(response.body().bytes());
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    String[] files = {file.toString()};
                    String[] mimeTypes = {contentType};
                    // The media scanner registers the new file so gallery apps can list it.
                    MediaScannerConnection.scanFile(DetailActivity.this, files, mimeTypes, null);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DetailActivity.this, R.string.download_ok, Toast.LENGTH_LONG).show();
                        }
                    });
                    TeletextApplication application = (TeletextApplication) getApplication();
                    Tracker t = application.getTracker();
                    if (share) {
                        Log.i(TAG, "sharing downloaded: " + file.toString());
                        Uri uri = Uri.fromFile(file);

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType(contentType);
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(i, getString(R.string.dialogActionShare)));
                        // Share and download are logged under different analytics categories with
                        // the same channel and page fields.
                        t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_share_detail)).setAction(channel.country).setLabel(channel.name).setValue(page).build());
                    } else {
                        t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_download_detail)).setAction(channel.country).setLabel(channel.name).setValue(page).build());
                    }
                } else {
                    // An error status such as 404 is a failed download, not an image.
                    onFailure(response.request(), new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    // Starts the postponed enter transition if the image has not loaded in time.
    @Override
    public void run() {
        if (!loaded) {
            ActivityCompat.startPostponedEnterTransition(this);
        }
    }

    // Sets the favorite icon, adds the media route button and reapplies the toolbar colors.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.detail, menu);
        MenuItem favItem = menu.findItem(R.id.action_fav);
        // The icon mirrors favorite, which only onLoadFinished sets; the loader result triggers
        // supportInvalidateOptionsMenu to redraw it.
        if (favorite) {
            favItem.setIcon(R.drawable.ic_action_action_favorite);
        } else {
            favItem.setIcon(R.drawable.ic_action_action_favorite_outline);
        }
        // Adds the cast route button to the menu item reserved for it.
        castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        // Repaints the toolbar with the stored swatch each time the menu is rebuilt.
        applyPalette();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Simulates a back button press.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return true;
            case R.id.action_fav:
                // The tasks do not change favorite themselves; the icon changes only when
                // onLoadFinished delivers a new count.
                if (favorite) {
                    new RemoveFavoriteTask().execute();
                } else {
                    new AddFavoriteTask().execute();
                }
                return true;
            case R.id.action_subpage:
                // The dialog starts at the current subpage and reports back through
                // onSubpageSelected or onSubpageInvalid.
                SubPageJumpDialogFragment.show(getSupportFragmentManager(), subpage);
                return true;
            case R.id.action_download:
                // Download and share need a shown bitmap, because only then is shownUrl set.
                if (!loaded) {
                    Toast.makeText(this, R.string.not_loaded, Toast.LENGTH_SHORT).show();
                } else {
                    downloadWithPermission(false);
                }
                return true;
            case R.id.action_share:
                if (!loaded) {
                    Toast.makeText(this, R.string.not_loaded, Toast.LENGTH_SHORT).show();
                } else {
                    downloadWithPermission(true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void castUrl(final String url, final String title) {
        ImageUrlTitle imageUrlTitle = new ImageUrlTitle(url, title);
        castImage(imageUrlTitle);
    }

    /**
     * Builds a photo MediaInfo with the page URL and title and loads it with autoplay from
     * position 0; exceptions from the cast manager are only printed.
     */
    private void castImage(@Nullable ImageUrlTitle imageUrlTitle) {
        // A null value is ignored. Casting also needs a non-null manager for which isConnected() returns
        // true; otherwise the attempt is only logged.
        if (imageUrlTitle == null) return;
        if (castManager != null) {
            if (castManager.isConnected()) {
                MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(imageUrlTitle.url);
                mediaInfoBuilder.setContentType("image/*");
                mediaInfoBuilder.setStreamType(0);
                MediaMetadata imageItemMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
                imageItemMetadata.putString(MediaMetadata.KEY_TITLE, imageUrlTitle.title);
                mediaInfoBuilder.setMetadata(imageItemMetadata);
                MediaInfo mediaInfo = mediaInfoBuilder.build();
                try {
                    castManager.loadMedia(mediaInfo, true, 0);
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
                TeletextApplication application = (TeletextApplication) getApplication();
                Tracker t = application.getTracker();
                //noinspection deprecation
                t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_view_detail)).setAction(imageUrlTitle.title).build());
                return;
            } else {
                Log.i(TAG, "castManager is NOT CONNECTED");
            }
        } else {
            Log.w(TAG, "castManager IS NULL");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Balances incrementUiCounter from onResume.
        castManager.decrementUiCounter();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Releases the attacher's hold on the image view; onBackPressed does the same before
        // finishing.
        imageAttacher.cleanup();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        imageAttacher.cleanup();
        super.onBackPressed();
    }

    @Override
    public void onSubpageSelected(int subpage) {
        // The field is updated before loading so onSaveInstanceState keeps the new subpage.
        this.subpage = subpage;
        loadImage(detailImage, page, subpage);
    }

    @Override
    public void onSubpageInvalid() {
        Log.e(TAG, "invalid subpage");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the subpage is saved; channel and page are read from the intent again on
        // recreation.
        outState.putInt(KEY_SUBPAGE, subpage);
        super.onSaveInstanceState(outState);
    }

    // LOADER
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case FAV_LOADER:
                String[] projection = {"COUNT(*)"};
                String selection = "FavoriteChannelId = ? AND FavoritePage = ? ";
                Log.i(TAG, "selection:" + selection);
                String[] argsArray = {String.valueOf(channel.id), String.valueOf(page)};
                return new CursorLoader(this, TeletextContentProvider.FAVORITE_URI, projection, selection, argsArray, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == FAV_LOADER) {
            // An empty or null cursor leaves favorite unchanged; otherwise any count above zero
            // marks the page as a favorite and the menu is rebuilt to show it.
            if (data != null && data.moveToFirst()) {
                int favCount = data.getInt(0);
                Log.i(TAG, "favCount:" + favCount);
                favorite = favCount > 0;
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // not needed
    }

    @Override
    public void onConfirm() {
        requestStoragePermission();
    }

    /**
     * Inserts the favorite on a background thread, then shows the toast and sends the analytics
     * event on the main thread.
     */
    private class AddFavoriteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return addFavorite(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            showFavAdded(v);
        }

        protected Void addFavorite(Void... params) {
            // The stored title is the page title without a subpage, so a favorite is kept per
            // channel and page, matching the loader's selection.
            FavoriteDataItem newFavorite = new FavoriteDataItem(page, channel.id, channelPageTitle(page), channel.country, channel.icon);
            Uri newUri = TeletextDataStore.addFavorite(newFavorite, DetailActivity.this);
            Log.i(TAG, " addFavStatus result:" + newUri.toString());
            return null;
        }

        protected void showFavAdded(Void v) {
            Toast.makeText(DetailActivity.this, R.string.fav_added, Toast.LENGTH_SHORT).show();
            TeletextApplication application = (TeletextApplication) getApplication();
            Tracker t = application.getTracker();
            //noinspection deprecation
            t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_fav_add)).setAction(channel.country).setLabel(channel.name).setValue(page).build());

        }
    }

    /**
     * Deletes by channel id and page on a background thread, and the toast and analytics follow on
     * the main thread.
     */
    private class RemoveFavoriteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return removeFavorite(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            showFavRemoved(v);
        }

        protected Void removeFavorite(Void... params) {

            // The returned value is only logged and not checked.
            int result = TeletextDataStore.removeFavorite(channel.id, page, DetailActivity.this);
            Log.i(TAG, "RemvoeFavStatus result:" + result);
            return null;
        }

        protected void showFavRemoved(Void v) {
            Toast.makeText(DetailActivity.this, R.string.fav_removed, Toast.LENGTH_SHORT).show();
            TeletextApplication application = (TeletextApplication) getApplication();
            Tracker t = application.getTracker();
            //noinspection deprecation
            t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.analytics_fav_remove)).setAction(channel.country).setLabel(channel.name).setValue(page).build());
        }
    }
}
