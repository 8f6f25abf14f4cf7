/*
 * Shows the user's favorite verses in a list that a CursorLoader fills from the favorites URI of
 * DataProvider, with a large header row and a spinner overlay until the first load arrives. The
 * adapter's getView binds each row: it colors marked rows, adds optional note and extra texts, and
 * wires click, menu and share handlers. Long-press menu actions and the color bottom sheet change
 * favorites, marks, notes, clipboard or shares through bibleDb and utils, and most of them restart
 * the same loader so the list is queried again. showColorSheet writes the chosen verse's details
 * to SharedPreferences, and onColorClick reads them back, so the sheet must be opened through
 * showColorSheet before any of its buttons are handled.
 */
package baixar.novo.testamento.favoritos;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import baixar.novo.testamento.Globals;
import baixar.novo.testamento.BaseActivity;
import baixar.novo.testamento.HomeActivity;
import baixar.novo.testamento.R;
import baixar.novo.testamento.notes.NoteOverlay;
import baixar.novo.testamento.havendwut.DataProvider;
import baixar.novo.testamento.adapter.VerseCursorAdapter;
import baixar.novo.testamento.core.SettingsActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Single loader id passed to initLoader and to every restartLoader call, so each restart
     * replaces the one favorites query instead of creating a second loader.
     */
    public static final int loaderId = 112;
    private ListView listView;
    private VerseCursorAdapter adapter;
    /**
     * Reassigned to the adapter's current cursor in getView and in onContextItemSelected;
     * onDestroy closes whatever it last pointed to.
     */
    private Cursor cursor;
    /**
     * Holder of the row most recently bound in getView; it is only kept here and cleared in
     * onDestroy.
     */
    private VerseCursorAdapter.ViewHolder viewHolder;
    /**
     * Background of unmarked rows; onCreateContextMenu compares a row's background with it to pick
     * the mark item title, and onColorClick falls back to it when no prior color was stored.
     */
    private int defaultBgColor;
    private ViewGroup rootView;
    /**
     * List position from the "Ver" extra; 0 means no scrolling is done after setup.
     */
    private int scrollPosition;
    /**
     * Set whenever the note overlay is shown, so onDestroy closes the overlay only if it was
     * opened from this screen.
     */
    private boolean notesOpened;
    /**
     * Read once in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * Full-screen overlay holding the spinner; it covers the content until onLoadFinished makes it
     * invisible.
     */
    private RelativeLayout loadingLayout;
    private TextView titleView;
    /**
     * The color sheet currently shown, if any; onColorClick, onPause and onDestroy dismiss it and
     * set it back to null.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Points to this activity; used for LoaderManager.getInstance and for the isFinishing check
     * before the sheet is shown.
     */
    private AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.princ_sae);


        // Resets the shared static selection index each time this screen is created.
        Globals.selectedPosition = 0;
        activity = this;

        // Status bar color is applied before the action bar and list are built.
        utils.applyStatusBarColor(context, getWindow());

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Custom action bar view whose title text view is filled just below; the default title
            // is switched off so only this view shows.
            View v = inflater.inflate(R.layout.gex_cxar, null);
            titleView = v.findViewById(R.id.kmbnfxJsqr);

            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // analytics may be null, so every tracking call in this class except the share button in
        // getView checks it first.
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }

        titleView.setText(getResources().getString(R.string.izhtsuYxih));

        // The default font size comes from a string resource parsed as an int, so that resource
        // must hold a plain integer or parseInt throws NumberFormatException.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.bwxgjWitak)));
        // Globals.textMode has to be set before rows are bound, because getView passes it to
        // utils.formatText for every verse.
        Globals.textMode = prefs.getString("rkcuhEumq", "DEFAULT");

        // Registers this activity as the loader callbacks and forces the first query at once; the
        // result arrives in onLoadFinished, which swaps the cursor into the adapter and hides the
        // overlay.
        LoaderManager.getInstance(this).initLoader(loaderId, null, this).forceLoad();

        defaultBgColor = getResources().getColor(R.color.hhastxVdsjy);
        // The content root is both the parent of the loading overlay and the anchor view for every
        // message shown with utils.showMessage.
        rootView = findViewById(android.R.id.content);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "Ver" key leaves scrollPosition at 0 because getInt returns 0, which skips
            // the scroll step at the end of onCreate.
            scrollPosition = extras.getInt("Ver");
        }

        listView = findViewById(R.id.qmvzgOrmxw);
        // Single-choice mode lets the setSelected calls in the click handlers highlight one row at
        // a time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        //*** Add progress bar to listview
        loadingLayout = new RelativeLayout(this);
        // The overlay uses the same color as unmarked rows, so it hides the list area while the
        // first query runs.
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.hhastxVdsjy));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same ProgressBar is also the list's empty view, so ListView shows it while the
        // adapter has no rows and hides it once rows exist.
        listView.setEmptyView(progressBar);
        // The spinner is 100 by 100 pixels, not dp, centered in the overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, params);
        // Added on top of the existing content; only onLoadFinished hides it again.
        rootView.addView(loadingLayout);
        //*** End add progress bar to listview

        //Create a listView header
        TextView cardHeader = new TextView(FavoritesActivity.this);
        cardHeader.setText(getResources().getString(R.string.izhtsuYxih));
        // setTextSize(float) is in scaled pixels, so 34 here grows with the font scale applied in
        // onResume.
        cardHeader.setTextSize(34);
        cardHeader.setTextColor(getResources().getColor(R.color.zehscdNewu));
        cardHeader.setPadding(utils.dpToPx(context, 15),
                utils.dpToPx(context, 15), 0,
                utils.dpToPx(context, 15));
        cardHeader.setGravity(Gravity.START);

        // A freshly created TextView has no layout params yet, so the else branch normally runs;
        // ListView headers need AbsListView.LayoutParams, hence the cast and the explicit type.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) cardHeader.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else
            layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

        cardHeader.setLayoutParams(layoutParams);
        // The header is not selectable and takes list position 0, so every cursor row sits one
        // position after its cursor index; onContextItemSelected subtracts 1 for this.
        listView.addHeaderView(cardHeader, null, false);
        // Cursor adapter that inflates R.layout.ptv_dmrq for each cursor item
        adapter = new VerseCursorAdapter(this, R.layout.ptv_dmrq, null,
                fromColumns, toViews, 0, 0) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // The cursor is read before super.getView, but it is the same object that
                // super.getView moves to this position, so the "mark" and "libro" reads below see
                // this row's data.
                cursor = getCursor();

                final View row = super.getView(position, convertView, parent);

                // The row's tag is expected to hold a VerseCursorAdapter.ViewHolder; the rest of
                // getView and both context menu methods depend on that.
                viewHolder = (VerseCursorAdapter.ViewHolder) row.getTag();

                TextView verseTextView = viewHolder.verseText;
                TextView verseNumberTextView = viewHolder.verseNumber;
                TextView chapterTextView = viewHolder.chapterLabel;
                TextView bookNameTextView = viewHolder.bookName;
                TextView noteTextView = viewHolder.noteView;
                TextView extraTextView = viewHolder.extraView;
                ImageView menuImageView = viewHolder.menuButton;
                ImageView shareImageView = viewHolder.shareButton;

                // Chapter and verse number are read back from the text views that the superclass
                // filled from the "capitulo" and "numero" columns through fromColumns and toViews.
                String chapter = chapterTextView.getText().toString();
                final String verseNumber = verseNumberTextView.getText().toString();
                // The verse is formatted for the current text mode and then rendered as HTML a few
                // lines below.
                final String verseText = utils.formatText(verseTextView.getText().toString(), Globals.textMode);
                final String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));

                // Both values must be numeric strings; a non-numeric chapter or verse number
                // throws NumberFormatException and the row cannot be drawn.
                int chapterInt = Integer.parseInt(chapter);
                int verseInt = Integer.parseInt(verseNumber);
                int bookInt = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // bookNumber is only used for note and extra lookups. The raw libro value (bookInt)
                // is what goes to the verse dialog and the abbreviation lookup.
                int bookNumber = bibleDb.getBookNumberById(bookInt);
                // The book name comes from the raw libro id, the same id that the row click
                // handler passes on.
                final String bookName = bibleDb.getBookName(bookInt);

                verseTextView.setText(Html.fromHtml(verseText));
                bookNameTextView.setText(bookName);
                // The chapter label gets a trailing colon, for example "5" becomes "5:";
                // onContextItemSelected removes it again before parsing the chapter.
                chapterTextView.setText(String.format("%s:", chapter));

                //set mark color
                int colorId = Integer.parseInt(mark);
                // A mark of "0" means the verse is unmarked; any other value is parsed as a color
                // id and mapped through getMarkColorKey to a row background, for example mark "3"
                // gives colorId 3 and the color for that key.
                if (!mark.equals("0")) {
                    row.setBackgroundColor(utils.resolveColor(context, utils.getMarkColorKey(colorId)));
                    // Only when the modType preference is 2 (its default is 1) are the icons and
                    // labels of a marked row recolored to contrast with the mark color.
                    if (prefs.getInt("modType", 1) == 2) {
                        shareImageView.setColorFilter(context.getResources().getColor(R.color.bhaviamAbunda));
                        menuImageView.setColorFilter(context.getResources().getColor(R.color.hqrbswSocf));
                        chapterTextView.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                        verseNumberTextView.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                        bookNameTextView.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                    }
                } else {
                    // Unmarked rows reset the background and every tint, which also removes colors
                    // left on a recycled view that had shown a marked row.
                    row.setBackgroundColor(defaultBgColor);
                    shareImageView.setColorFilter(context.getResources().getColor(R.color.qgibvFzvw));
                    menuImageView.setColorFilter(context.getResources().getColor(R.color.zehscdNewu));
                    chapterTextView.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                    verseNumberTextView.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                    bookNameTextView.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                }

                //set note text
                if (getResources().getString(R.string.cedvYupti).equals("1")) {
                    String verseNote = bibleDb.getCommentText(bookNumber, chapterInt, verseInt);
                    if (verseNote != null) {
                        noteTextView.setVisibility(View.VISIBLE);
                        noteTextView.setText(Html.fromHtml(verseNote));
                    } else {
                        // Hidden notes also get empty text, because onCreateContextMenu and
                        // onContextItemSelected read the note text from this view to decide on and
                        // perform note copying.
                        noteTextView.setVisibility(View.GONE);
                        noteTextView.setText("");
                    }
                } else {
                    noteTextView.setVisibility(View.GONE);
                    noteTextView.setText("");
                }

                //set extras text
                if (getResources().getString(R.string.hxgzKtso).equals("1")) {
                    String verseExtra = bibleDb.getNoteText(bookNumber, chapterInt, verseInt);
                    if (verseExtra != null) {
                        extraTextView.setVisibility(View.VISIBLE);
                        extraTextView.setText(verseExtra.split("\\|")[0]);
                    } else
                        extraTextView.setVisibility(View.GONE);
                } else
                    extraTextView.setVisibility(View.GONE);

                // The click handler captures this row's book, chapter and verse values at bind
                // time and opens the verse dialog with the raw book id, its abbreviation and the
                // source tag "Fav".
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        utils.showVerseDialog(context, bookName, chapterInt, bookInt, verseInt, bibleDb.getBookAbbrev(bookInt), 0, "Fav");
                    }
                });

                //Add popup menu
                menuImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Open popup
                        FavoritesActivity.this.openContextMenu(v);
                    }
                });

                // Shares the verse through ShareDialog, using text built for the "FB" target as
                // the quote and this app's store page as the link.
                shareImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sharingText = utils.buildShareText(context, "FB", bookName, chapter, verseNumber, verseText);
                        analytics.trackEvent(context, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(sharingText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        ShareDialog shareDialog = new ShareDialog(FavoritesActivity.this);
                        shareDialog.show(content);
                    }
                });

                return row;
            }
        };

        // Rows appear only once a cursor is swapped in by onLoadFinished.
        listView.setAdapter(adapter);
        // Long-presses on rows give an AdapterContextMenuInfo whose position counts the header and
        // whose id is the row id used as verseId in both menu methods.
        registerForContextMenu(listView);

        // Tapping a row marks it selected and restarts the loader, so the favorites list is
        // queried again.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(loaderId, null, FavoritesActivity.this);
            }
        });

        // The selection is posted so it runs after the list has been laid out; the stored position
        // counts the header as position 0.
        if (scrollPosition != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(scrollPosition);
                }
            });
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries the whole favorites URI with no projection, selection or sort, so rows and order
        // are as the provider returns them; getView and the menus need at least the "texto",
        // "numero", "capitulo", "mark" and "libro" columns.
        Uri uri = DataProvider.getInstance().favoritesUri;
        return new CursorLoader(context, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden even when the cursor is null or closed, so the screen does not
        // stay covered by the spinner.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data == null || data.isClosed()) {
            return;
        }

        //Swap the new cursor in. (The framework will take care of closing the old cursor once we return.)
        adapter.swapCursor(data);
        // An empty result still swaps in the cursor, then shows a long message over the empty
        // list.
        if (data.getCount() == 0)
            utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.hescrevHpcgq)), "LONG", 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if (this.adapter != null) {
            // swapCursor(null) returns the previous cursor, which is closed here.
            Cursor cursor = this.adapter.swapCursor(null);
            if (cursor != null) cursor.close();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Called on each long-press, so the menu is inflated fresh and its items adjusted for that
        // row.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.crist_cator, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyNote = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);

        // targetView is the long-pressed row; the row layout's root must be a LinearLayout for
        // this cast to work.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout row = (LinearLayout) adapterInfo.targetView;
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) row.getTag();

        TextView verseExtraTextView = holder.extraView;
        TextView verseNoteTextView = holder.noteView;


        // The adapter's row id stands for the verse id in the favorite lookup below.
        String verseId = String.valueOf(adapterInfo.id);
        // Note and extra texts come from the row views, so they reflect what getView last bound
        // rather than a fresh database read.
        String verseNote = String.valueOf(verseNoteTextView.getText());
        String verseExtra = String.valueOf(verseExtraTextView.getText());


        //hide listen option
        listen.setVisible(false);
        //hide note copy if showNotes is 0 or there is no note
        if (getResources().getString(R.string.cedvYupti).equals("0"))
            copyNote.setVisible(false);
        // Copying a note is also hidden when the note text is empty or equals one specific string
        // resource.
        if (verseNote.equals("") || verseNote.contentEquals(context.getResources().getText(R.string.tpiedosMacedo)))
            copyNote.setVisible(false);

        //hide extras if showExtras is 0
        if (getResources().getString(R.string.hxgzKtso).equals("0"))
            note.setVisible(false);
        else {
            // When extras are enabled and the row has extra text, the note item gets a different
            // title and a copy-extra item with id 7777 and order 9 is added; onContextItemSelected
            // handles that id.
            if (!verseExtra.equals("") && verseExtra != context.getResources().getText(R.string.mempregaVsa)) {
                note.setTitle(getResources().getText(R.string.asangueRmg));
                menu.add(0, 7777, 9, context.getResources().getText(R.string.yixjnaJheq));
            }
        }
        //hide whatsapp
        whatsapp.setVisible(utils.isWhatsappInstalled(context));

        //change favorite text
        if (bibleDb.isFavorite(verseId))
            fav.setTitle(getResources().getText(R.string.fqjawYfjpw));

        //set mark title
        int col = ((ColorDrawable) row.getBackground()).getColor();
        // getView sets backgrounds with setBackgroundColor, so the background is a ColorDrawable;
        // a row still in the default color gets one mark title, any other color gets the other.
        if (col == defaultBgColor) {
            mark.setTitle(getResources().getText(R.string.cgwrKcs));
        } else {
            mark.setTitle(getResources().getText(R.string.qdtoAcstq));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the header row at 0.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        //use position-1 because there is +1 list header
        int menuItemIndex = info.position;

        cursor = adapter.getCursor();
        // For example a long-press at list position 3 reads cursor row 2; the mark and share-image
        // branches below rely on this positioning.
        cursor.moveToPosition(menuItemIndex - 1);
        if (cursor.getCount() == 0 || cursor == null)
            return super.onContextItemSelected(item);

        // All displayed values are read from the long-pressed row's views, not from the cursor.
        LinearLayout row = (LinearLayout) info.targetView;
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) row.getTag();

        TextView verseNumberTextView = holder.verseNumber;
        TextView verseTextView = holder.verseText;
        TextView verseNoteTextView = holder.noteView;
        TextView verseExtraTextView = holder.extraView;
        TextView chapterTextView = holder.chapterLabel;
        TextView bookNameTextView = holder.bookName;

        String verseId = String.valueOf(info.id);
        final String verseNumber = String.valueOf(verseNumberTextView.getText());
        // The colon added in getView is stripped, so "5:" becomes "5" before parseInt is used on
        // it.
        final String chapterNumber = String.valueOf(chapterTextView.getText()).replace(":", "");
        final String verseText = String.valueOf(verseTextView.getText());
        String bookName = String.valueOf(bookNameTextView.getText());
        String verseNote = String.valueOf(verseNoteTextView.getText());
        String verseExtra = String.valueOf(verseExtraTextView.getText());

        //build 3 variables to share
        String shareFB = utils.buildShareText(context, "FB", bookName, chapterNumber, verseNumber, verseText);
        // Share texts for the three targets are built before the item is known, each for its own
        // target name.
        String shareOt = utils.buildShareText(context, "Other", bookName, chapterNumber, verseNumber, verseText);
        String shareTextWA = utils.buildShareText(context, "WA", bookName, chapterNumber, verseNumber, verseText);

        int itemId = item.getItemId();
        if (itemId == R.id.fav) {
            // toggleFavorite's boolean picks which of two messages is shown; the loader then
            // restarts so the list reflects the change.
            if (bibleDb.toggleFavorite(verseId))
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.frhpwePwy)), "SHORT", 1);
            else
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.oqgrjVgoc)), "SHORT", 1);

            LoaderManager.getInstance(activity).restartLoader(loaderId, null, FavoritesActivity.this);

            return true;
        }
        // Generic plain-text share of the "Other" text through the system chooser.
        if (itemId == R.id.share) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wnymzuJde));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareOt);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.zfobiEterna)));
            return true;
        }
        // The intent is limited to one package; if no activity handles it, the exception is
        // swallowed and the item still counts as handled.
        if (itemId == R.id.whats) {
            if (utils.isWhatsappInstalled(context)) {
                try {
                    if (analytics != null) {
                        analytics.trackEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareTextWA);
                    whatsappIntent.setType("text/plain");
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }
        // Same ShareDialog path as the row's share button, here fed with the "FB" share text built
        // above.
        if (itemId == R.id.face) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Facebook");
            }
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(shareFB)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();
            ShareDialog shareDialog = new ShareDialog(FavoritesActivity.this);
            shareDialog.show(content);
            return true;
        }
        // The row id is parsed as the verse number for the note overlay; notesOpened lets
        // onDestroy close it.
        if (itemId == R.id.note) {
            int verse = Integer.parseInt(verseId);
            NoteOverlay.instance.show(context, verse, 1);
            notesOpened = true;
            return true;
        }
        // Copies the formatted "Other" share text, not the bare verse text.
        if (itemId == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareOt);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
            return true;
        }
        // Copies the note view's text and does nothing when it is empty.
        if (itemId == R.id.copycom) {
            if (!verseNote.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseNote);
                    clipboard.setPrimaryClip(clip);
                    utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
                }
            }
            return true;
        }
        // Handles the item added in onCreateContextMenu; it copies the extra text as shown, which
        // is the part before the first "|".
        if (itemId == 7777) {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clip != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(R.string.app_name), verseExtra);
                clip.setPrimaryClip(clipData);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
            return true;
        }
        // Reads mark and libro from the cursor row at position minus 1; an unmarked verse opens
        // the color sheet, a marked one is set back to 0 and its row fades to the default color
        // over 300 ms.
        if (itemId == R.id.mark) {
            int col = ((ColorDrawable) row.getBackground()).getColor();
            String verseColorId = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            int ibook = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            if (verseColorId.equals("0"))
                showColorSheet(verseId, menuItemIndex, col, verseNumber, verseText, bookName, Integer.parseInt(chapterNumber), ibook);
            else {
                bibleDb.updateMark(verseId, 0);
                utils.animateBackground(context, row, col, defaultBgColor, 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.emychDfjc)), "SHORT", 3);
            }
            // Restarts after either branch; for the sheet branch the query runs before any color
            // is chosen, and onColorClick restarts it again afterward.
            LoaderManager.getInstance(activity).restartLoader(loaderId, null, FavoritesActivity.this);
            return true;
        }
        // The book id for the abbreviation comes from the cursor row, while the book name is the
        // text shown in the row.
        if (itemId == R.id.share_as_img) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Share with img");
            }
            int book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            int chapter = Integer.parseInt(chapterNumber);

            String abbrev = bibleDb.getBookAbbrev(book);
            utils.shareVerseImage(context, "Verse", abbrev, verseText, bookName, verseNumber, chapter, book, utils.getImageTheme(context));

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Writes the chosen verse's id, list position, current color, chapter, book id, verse number,
     * text and book name to preferences, which is the only way onColorClick learns which verse the
     * sheet belongs to.
     */
    public void showColorSheet(final String verseId, final int position, final int priorColor, final String verseNumStr, final String verseText, final String bookName, final int chapter, final int ibook) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("ver_id_libro", ibook);
                editor.putString("uanirXayber", verseNumStr);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.apply();

                int layoutId;
                // API 21 and later inflate one sheet layout, older versions another.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layoutId = R.layout.babil_davi;
                } else {
                    layoutId = R.layout.pbemr_mvtc;
                }
                View view = getLayoutInflater().inflate(layoutId, null);

                // Each call builds a new dialog and replaces the stored reference.
                bottomSheet = new BottomSheetDialog(FavoritesActivity.this);
                bottomSheet.setContentView(view);

                // Show only if the activity is still running.

                if (activity == null || activity.isFinishing()) {
                    return;
                }
                bottomSheet.show();
            }
        });
    }


    /**
     * Dismisses the open sheet, then reloads the verse details that showColorSheet stored, using
     * the defaults ("1", 0, empty text, defaultBgColor) when a key is missing.
     */
    public void onColorClick(View view) {

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumStr = prefs.getString("uanirXayber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", defaultBgColor);
        int ichapter = prefs.getInt("ver_capitulo", 0);
        int ibook = prefs.getInt("ver_id_libro", 0);

        // The stored position includes the header offset, since it came from info.position in
        // onContextItemSelected.
        View row = utils.getViewAt(position, listView);

        // Built from the stored values so the sheet's share button does not need the row views.
        String shareOther = utils.buildShareText(context, "Other", bookName, String.valueOf(ichapter), verseNumStr, verseText);
        int id = view.getId();
        // Each color button follows the same pattern: updateMark with that color's id; on success
        // the row fades from its prior color to the new one over 300 ms and a message is shown, on
        // failure the fade goes from the new color back to the prior one.
        if (id == R.id.gray) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("oenvsDeixan"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "oenvsDeixan"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "oenvsDeixan"), priorColor, 300, 0);
        } else if (id == R.id.blue) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("zpynGalile"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "zpynGalile"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "zpynGalile"), priorColor, 300, 0);
        } else if (id == R.id.pink) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("tfpiPeu"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "tfpiPeu"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "tfpiPeu"), priorColor, 300, 0);
        } else if (id == R.id.skyblue) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("tfycBxz"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "tfycBxz"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "tfycBxz"), priorColor, 300, 0);
        } else if (id == R.id.marineblue) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("zenrzPhtny"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "zenrzPhtny"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "zenrzPhtny"), priorColor, 300, 0);
        } else if (id == R.id.yellow) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("svivessXvoze"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "svivessXvoze"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "svivessXvoze"), priorColor, 300, 0);
        } else if (id == R.id.orange) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("iybtWzm"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "iybtWzm"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "iybtWzm"), priorColor, 300, 0);
        } else if (id == R.id.violet) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("nkcrVtkzx"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "nkcrVtkzx"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "nkcrVtkzx"), priorColor, 300, 0);
        } else if (id == R.id.green) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("vsegundoHaecs"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "vsegundoHaecs"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "vsegundoHaecs"), priorColor, 300, 0);
        } else if (id == R.id.brown) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("ozycieEnb"))) {
                utils.animateBackground(context, row, priorColor, utils.resolveColor(context, "ozycieEnb"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else
                utils.animateBackground(context, row, utils.resolveColor(context, "ozycieEnb"), priorColor, 300, 0);
        } else if (id == R.id.dcolossBdjti) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            // Same favorite toggle as the context menu, here keyed by the stored verse id.
            if (bibleDb.toggleFavorite(verseId))
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.frhpwePwy)), "SHORT", 1);
            else
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.oqgrjVgoc)), "SHORT", 1);
        } else if (id == R.id.radoraraAwtgn) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // The stored verse id must be numeric for this parse, as in the note branch of
            // onContextItemSelected.
            int verse = Integer.parseInt(verseId);
            NoteOverlay.instance.show(context, verse, 1);
            notesOpened = true;
        } else if (id == R.id.smofFzcw) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Unlike the context menu's copy, this copies the stored verse text without share
                // formatting.
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
        } else if (id == R.id.srecordRst) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Share");
            }
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wnymzuJde));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.zfobiEterna)));
        } else if (id == R.id.hcgnsePecador) {
            if (analytics != null) {
                analytics.trackEvent(context, "Chapter", "Menu", "Share as img");
            }
            // Abbreviation and book id come from the stored book id, the chapter from the stored
            // int.
            utils.shareVerseImage(context, "Verse", bibleDb.getBookAbbrev(ibook), verseText, bookName, verseNumStr, ichapter, ibook, utils.getImageTheme(context));
        }

        // Whatever button was pressed, it is marked selected and the list is queried again.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(loaderId, null, FavoritesActivity.this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Group dividers are enabled before inflating so the menu's groups show separators.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ceih_bqv, menu);

        // Initializing items
        MenuItem favMenu = menu.findItem(R.id.menu_fav);
        MenuItem storeMenu = menu.findItem(R.id.menu_store);
        MenuItem videoMenu = menu.findItem(R.id.menu_video);

        // Store and video entries stay visible only when utils.isEnabled reports them enabled.
        if (!utils.isEnabled(context, "str"))
            storeMenu.setVisible(false);
        if (!utils.isEnabled(context, "vid"))
            videoMenu.setVisible(false);

        // The favorites entry is hidden on this screen.
        favMenu.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items fall through to return true at the end; unknown ids go to the superclass.
        int id = item.getItemId();

        if (id == R.id.menu_notes) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Notes");
            }
            startActivity(new Intent(this, NotesActivity.class));
        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Marked");
            }
            startActivity(new Intent(this, HighlightsActivity.class));
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Feedback");
            }
            // Feedback mail goes to the address in a string resource, with a subject made of
            // another resource plus ": " and this package name.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ezqeuEntrega)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, (getResources().getString(R.string.xsuhzXuoi) + ": " + getPackageName()));
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.aoymbMaravil)));
        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Settings");
            }
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Store");
            }
            utils.openLink(context, "str");
        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Video");
            }
            utils.openLink(context, "vid");
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.trackEvent(context, "Fav menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when both string resources are non-empty; otherwise
            // the click is consumed and nothing happens.
            if (!context.getResources().getString(R.string.sstxymDco).equals("") && !context.getResources().getString(R.string.hvestePerseg).equals("")) {
                startActivity(new Intent(this, RemoveAdsActivity.class));
            }
        } else if (id == R.id.menu_home) {
            if (analytics != null)
                analytics.trackEvent(context, "Fav menu", "Click", "Home");
            startActivity(new Intent(this, HomeActivity.class));
        } else if (id == android.R.id.home) {
            // The up button goes back, then still passes the item to the superclass.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the scale from the font size setting in tenths, e.g. fontSize 5 gives 1.5 and 12
        // gives 2.2.
        float scale = (10 + fontSize) / 10f;
        // The scale is applied on each resume, so it reflects the fontSize value read in onCreate.
        utils.applyFontScale(this, getResources().getConfiguration(), scale);
        // Clears the "ExtraData" preference each time this screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sheet is dismissed when the screen leaves the foreground, while the verse details
        // stay in preferences.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter lets go of its cursor before the cursor field is closed and the list loses
        // its adapter.
        if (adapter != null)
            adapter.swapCursor(null);
        if (cursor != null)
            cursor.close();
        if (listView != null)
            listView.setAdapter(null);
        if (viewHolder != null)
            viewHolder = null;

        // The overlay is closed only if one of the note actions opened it from this screen.
        if (notesOpened)
            NoteOverlay.instance.close();

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Pairs with toViews by index: "texto" to the verse text view, "numero" to the verse number
     * view and "capitulo" to the chapter label, the views getView reads back.
     */
    String[] fromColumns = {"texto", "numero", "capitulo"};
    int[] toViews = {R.id.kqdtoNghxf, R.id.uanirXay, R.id.thmjOdzup};

}
