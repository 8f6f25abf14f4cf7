/*
 * Shows a list of noted verses, loaded by a CursorLoader from DataProvider's notes URI into a
 * VerseCursorAdapter whose getView override formats each row, colours it by its mark value and
 * wires its tap, menu and share buttons. Context-menu actions (favorite, mark, copy, share, note)
 * write through bibleDb and then restart the loader under LOADER_ID so the list re-binds from
 * fresh data. Marking an unmarked row goes through showSavedVerseSheet, which stores the verse's
 * fields in SharedPreferences and opens a bottom sheet; onColorClick reads those fields back, so
 * the sheet must be opened before a colour button is handled. onPause and onDestroy dismiss the
 * sheet and remove the delayed message posted by onNewIntent.
 */
package baixar.novo.testamento.favoritos;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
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
import baixar.novo.testamento.havendwut.AnalyticsTracker;
import baixar.novo.testamento.havendwut.DataProvider;
import baixar.novo.testamento.core.SettingsActivity;
import baixar.novo.testamento.adapter.VerseCursorAdapter;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created once in onCreate with no cursor; the loader callbacks hand it each new cursor
     * through swapCursor.
     */
    private VerseCursorAdapter adapter;
    /**
     * Re-read from the adapter in every getView and every context-item call, so it always refers
     * to the adapter's current cursor; onDestroy closes it.
     */
    private Cursor cursor;
    private ListView notesList;
    private TextView titleView;
    /**
     * Built in the constructor, so it exists before any lifecycle callback; onNewIntent posts its
     * delayed message through it.
     */
    private ActivityHandler handler;
    /**
     * The last message runnable posted by onNewIntent; onPause and onDestroy remove it so the
     * message cannot appear after the screen is left.
     */
    private Runnable pendingRunnable;
    /**
     * Self reference set in onCreate; used for the LoaderManager restarts and for the isFinishing
     * check before the bottom sheet is shown.
     */
    private AppCompatActivity activity;
    /**
     * Non-null only while the colour sheet is open; every close path dismisses, cancels and nulls
     * it, so a later check sees no stale dialog.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Full-screen overlay added over the content in onCreate and hidden in onLoadFinished.
     */
    private RelativeLayout loadingLayout;
    private int defaultBgColor;
    private int fontSize;
    /**
     * Set when the note overlay is opened from the context menu or the sheet; onDestroy closes the
     * overlay only when this is true.
     */
    private boolean noteOverlayShown;
    /**
     * Holder of the last row bound by getView; onDestroy drops it.
     */
    private VerseCursorAdapter.ViewHolder currentHolder;
    private ViewGroup rootView;
    /**
     * Taken from the "Ver" extra as a ListView position, which counts the header row as position
     * 0; a value of 0 means no scroll.
     */
    private int scrollToPosition;
    /**
     * The same id is used for the first init and for every restart, so every reload replaces the
     * same loader's cursor.
     */
    public static final int LOADER_ID = 112;

    /**
     * Parallel arrays passed to VerseCursorAdapter, the column names paired with the view ids by
     * index; keep them the same length and in the same order.
     */
    String[] columnNames = new String[]{"texto", "numero", "capitulo", "notas", "date"};
    int[] viewIds = new int[]{R.id.kqdtoNghxf, R.id.uanirXay, R.id.thmjOdzup, R.id.jyvzTan, R.id.mtypQfn};

    /**
     * The handler is created here rather than in onCreate, so it is bound to the looper of the
     * thread that constructs the activity.
     */
    public NotesActivity() {
        handler = new ActivityHandler(this);
    }

    /**
     * Sets up the toolbar title, reads the font and text-mode preferences, starts the loader,
     * builds the loading overlay and list header, then creates and attaches the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mgt_myu);
        activity = this;

        utils.applyStatusBarColor(context, getWindow());
        ActionBar toolbar = getSupportActionBar();

        // titleView is assigned only inside this block, so the setText call below relies on the
        // activity having a support action bar.
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setDisplayShowHomeEnabled(true);
            toolbar.setDisplayShowTitleEnabled(false);
            View customView = LayoutInflater.from(this).inflate(R.layout.gex_cxar, null);
            titleView = customView.findViewById(R.id.kmbnfxJsqr);
            toolbar.setCustomView(customView);
            toolbar.setDisplayShowCustomEnabled(true);
        }

        // Shared global state reset each time this screen is created.
        Globals.selectedPosition = 0;
        if (analytics != null) analytics.trackScreen(this, "Notes");

        titleView.setText(getResources().getString(R.string.qpgjIntrod));

        // The default comes from a string resource parsed as an integer, so that resource must
        // hold only digits or parseInt throws.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.bwxgjWitak)));
        // Stored globally because getView passes it to utils.formatText for every row it binds.
        Globals.textMode = prefs.getString("rkcuhEumq", "DEFAULT");

        // forceLoad asks for the query to run at once; its result arrives in onLoadFinished, which
        // hides the overlay and fills the adapter.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this).forceLoad();

        // defaultBgColor doubles as the unmarked row colour and as the fallback prior colour in
        // onColorClick.
        defaultBgColor = getResources().getColor(R.color.hhastxVdsjy);
        // The content frame; the loading overlay is added to it and every utils.showMessage call
        // is anchored to it.
        rootView = findViewById(android.R.id.content);

        // Without extras scrollToPosition stays 0, which skips the scroll at the end of onCreate.
        Bundle extras = getIntent().getExtras();
        if (extras != null) scrollToPosition = extras.getInt("Ver");

        notesList = findViewById(R.id.qmvzgOrmxw);
        // Single choice mode lets the item click listener below mark one row as selected at a
        // time.
        notesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.hhastxVdsjy));

        // The same progress bar is set as the list's empty view and placed inside the overlay, so
        // a spinner shows while the list has no rows.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        notesList.setEmptyView(progressBar);

        // A fixed 100 by 100 pixel box centred in the overlay.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(100, 100);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, progressBarParams);
        // The overlay sits above the list until the first load finishes.
        rootView.addView(loadingLayout);

        // Header row at ListView position 0; every adapter position is therefore the ListView
        // position minus one, which onContextItemSelected relies on.
        TextView headerView = new TextView(this);
        headerView.setText(getResources().getString(R.string.qpgjIntrod));
        headerView.setTextSize(34);
        headerView.setTextColor(getResources().getColor(R.color.zehscdNewu));
        headerView.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));
        headerView.setGravity(Gravity.START);

        // A newly built TextView has no layout params, so the else branch normally runs; ListView
        // needs AbsListView.LayoutParams for its header views.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        headerView.setLayoutParams(params);
        // The header is added as not selectable, so it takes no clicks or context menu.
        notesList.addHeaderView(headerView, null, false);

        // The adapter starts with a null cursor and receives data only from onLoadFinished.
        adapter = new VerseCursorAdapter(this, R.layout.tupqc_senhor, null, columnNames, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Keeps the field in step with the adapter; the column reads below rely on
                // super.getView having moved this cursor to the row being bound.
                cursor = getCursor();
                View view = super.getView(position, convertView, parent);

                // super.getView supplies a row whose tag is the ViewHolder, so the views are
                // reached without findViewById.
                VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) view.getTag();
                currentHolder = holder;

                TextView verseText = holder.verseText;
                TextView verseNumber = holder.verseNumber;
                TextView chapterText = holder.chapterLabel;
                TextView bookName = holder.bookName;
                TextView noteText = holder.noteView;
                TextView extraText = holder.extraView;
                ImageView menuIcon = holder.menuButton;
                ImageView shareIcon = holder.shareButton;

                // These are read after super.getView has bound the cursor columns into the views.
                // That order matters: the chapter must be read and parsed before the colon suffix
                // is set a few lines below.
                final String tempChapter = chapterText.getText().toString();
                final String tempNumber = verseNumber.getText().toString();
                final String tempText = utils.formatText(verseText.getText().toString(), Globals.textMode);

                // A "mark" value of "0" means unmarked; any other value is turned into a colour
                // through getMarkColorKey. A "bis" value of "1" makes the verse italic.
                String markType = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String favorite = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                // Chapter and verse are parsed from the text just bound, so non-numeric values
                // there throw NumberFormatException.
                final int chapterNum = Integer.parseInt(tempChapter);
                final int verseNum = Integer.parseInt(tempNumber);
                // The raw book id from "libro" feeds the title, abbreviation, dialog and share
                // calls, while its mapped book number keys the note and extra lookups.
                final int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                final int bookNumber = bibleDb.getBookNumberById(bookId);
                final String bookTitle = bibleDb.getBookName(bookId);

                verseText.setText(Html.fromHtml(tempText));
                bookName.setText(bookTitle);
                // The chapter is shown with a trailing colon, for example "3" becomes "3:";
                // onContextItemSelected strips it again.
                chapterText.setText(String.format("%s:", tempChapter));

                // A marked row gets the background of its mark colour; only when the "modType"
                // preference is 2 are its icons and labels also recoloured.
                if (!markType.equals("0")) {
                    view.setBackgroundColor(utils.resolveColor(context, utils.getMarkColorKey(Integer.parseInt(markType))));
                    if (prefs.getInt("modType", 1) == 2) {
                        shareIcon.setColorFilter(context.getResources().getColor(R.color.bhaviamAbunda));
                        menuIcon.setColorFilter(context.getResources().getColor(R.color.hqrbswSocf));
                        chapterText.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                        verseNumber.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                        bookName.setTextColor(context.getResources().getColor(R.color.hqrbswSocf));
                    }
                } else {
                    // An unmarked row is set to exactly defaultBgColor, which is the value
                    // onCreateContextMenu compares against to title the mark item.
                    view.setBackgroundColor(defaultBgColor);
                    shareIcon.setColorFilter(context.getResources().getColor(R.color.qgibvFzvw));
                    menuIcon.setColorFilter(context.getResources().getColor(R.color.zehscdNewu));
                    chapterText.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                    verseNumber.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                    bookName.setTextColor(context.getResources().getColor(R.color.bhaviamAbunda));
                }

                // Both branches set the typeface, so a recycled row never keeps italics from an
                // earlier verse.
                if (favorite.equals("1")) verseText.setTypeface(null, Typeface.ITALIC);
                else verseText.setTypeface(null, Typeface.NORMAL);

                // Both display switches are string resources compared with "1"; any other value
                // hides the view.
                if (getResources().getString(R.string.cedvYupti).equals("1")) {
                    // The note and extra lookups are keyed by the book number, chapter and
                    // verse, not by the raw book id.
                    String noteContent = bibleDb.getCommentText(bookNumber, chapterNum, verseNum);
                    if (noteContent != null) {
                        noteText.setVisibility(View.VISIBLE);
                        noteText.setText(Html.fromHtml(noteContent));
                    } else {
                        noteText.setVisibility(View.GONE);
                        // Clearing the text lets onCreateContextMenu see an empty note and hide
                        // the copy-note item.
                        noteText.setText("");
                    }
                } else {
                    noteText.setVisibility(View.GONE);
                    noteText.setText("");
                }

                if (getResources().getString(R.string.hxgzKtso).equals("1")) {
                    String extraData = bibleDb.getNoteText(bookNumber, chapterNum, verseNum);
                    if (extraData != null) {
                        extraText.setVisibility(View.VISIBLE);
                        String[] extraParts = extraData.split("\\|");
                        // The extra text is pipe-separated, and only the first field is
                        // shown, wrapped in quotes. For example, "a|b" is displayed as "a" in
                        // quotes. The pipe is escaped because split takes a regex.
                        extraText.setText(String.format("\"%s\"", extraParts[0]));
                    } else {
                        extraText.setVisibility(View.GONE);
                    }
                } else {
                    extraText.setVisibility(View.GONE);
                }

                // A tap on the row opens the verse dialog for this book, chapter and verse, with
                // "Note" passed as its last argument.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utils.showVerseDialog(context, bookTitle, chapterNum, bookId, verseNum,
                                bibleDb.getBookAbbrev(bookId), 0, "Note");
                    }
                });

                // showContextMenu on the icon is passed up to the registered ListView, which
                // builds the AdapterContextMenuInfo that onCreateContextMenu casts.
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });

                // Shares the formatted verse as the quote of a Facebook link post whose link is
                // the app's Play Store page, with the package name in the referrer parameters.
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fbShare = utils.buildShareText(context, "FB", bookTitle, tempChapter, tempNumber, tempText);
                        analytics.trackEvent(context, "Verse", "Menu", "Facebook");
                        ShareLinkContent fbContent = new ShareLinkContent.Builder()
                                .setQuote(fbShare)
                                .setContentUrl(
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        ShareDialog fbShareDialog = new ShareDialog(NotesActivity.this);
                        fbShareDialog.show(fbContent);
                    }
                });

                return view;
            }
        };

        // The list shows only the empty view until the loader swaps in a cursor.
        notesList.setAdapter(adapter);
        // Registering the list routes both long presses and the row menu icon to
        // onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(notesList);

        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
            }
        });

        // The selection is posted so it runs after the list has been laid out.
        if (scrollToPosition != 0) {
            notesList.post(new Runnable() {
                @Override
                public void run() {
                    notesList.setSelection(scrollToPosition);
                }
            });
        }
    }

    /**
     * Every call builds the same query on the notes URI with no projection, selection or sort
     * order, so all columns are returned, including "mark", "bis" and "libro" read by getView; id
     * and args are ignored.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri notesUri = DataProvider.getInstance().notesUri;
        return new CursorLoader(context, notesUri, null, null, null, null);
    }

    /**
     * Also runs after each restartLoader, so the overlay is hidden and the adapter re-bound after
     * every change made from the menus.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        // A null or closed cursor is ignored and the list keeps its earlier rows.
        if (data != null && !data.isClosed()) {
            // swapCursor returns the old cursor instead of closing it, which leaves closing to the
            // loader that created it.
            adapter.swapCursor(data);
            // An empty result still replaces the rows and then shows a long message.
            if (data.getCount() == 0) {
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.wofxqHipocr)), "LONG", 0);
            }
        }
    }

    /**
     * Detaches the cursor before the loader drops it, and closes the one the adapter held.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor tempCursor = adapter.swapCursor(null);
            if (tempCursor != null) tempCursor.close();
        }
    }

    /**
     * Create context menu for list items
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View viewRef, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, viewRef, menuInfo);
        getMenuInflater().inflate(R.menu.crist_cator, menu);
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem noteMenuItem = menu.findItem(R.id.note);
        MenuItem copyNoteItem = menu.findItem(R.id.copycom);
        MenuItem audioItem = menu.findItem(R.id.listen);

        // The row root must be a LinearLayout tagged with a VerseCursorAdapter.ViewHolder, because both
        // this method and onContextItemSelected cast it that way.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout resultView = (LinearLayout) info.targetView;
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) resultView.getTag();

        TextView noteContent = holder.noteView;
        TextView extraView = holder.extraView;

        // The adapter row id serves as the verse key for every bibleDb call on this menu.
        String rowId = String.valueOf(info.id);
        String note = String.valueOf(noteContent.getText());
        String extra = String.valueOf(extraView.getText());

        // The listen item is hidden on this screen in every case.
        audioItem.setVisible(false);
        String showNotes = getResources().getString(R.string.cedvYupti);
        // Copy-note is hidden when notes are switched off, when the note text is empty, or when it
        // equals the copied-message string.
        if (showNotes.equals("0")) copyNoteItem.setVisible(false);

        if (note.equals("") || note.contentEquals(context.getResources().getText(R.string.tpiedosMacedo)))
            copyNoteItem.setVisible(false);

        // When extras are switched off the note item is hidden; otherwise a non-empty extra
        // retitles it and adds the 7777 copy item.
        String showExtras = getResources().getString(R.string.hxgzKtso);
        if (showExtras.equals("0")) {
            noteMenuItem.setVisible(false);
        } else {
            if (!extra.equals("")) {
                noteMenuItem.setTitle(getResources().getText(R.string.asangueRmg));
                // This item is added at runtime with id 7777 and order 9. It exists only while a
                // extra text is present, and it is handled by the 7777 branch in
                // onContextItemSelected.
                menu.add(0, 7777, 9, context.getResources().getText(R.string.yixjnaJheq));
            }
        }

        // The WhatsApp item is shown only when utils reports WhatsApp installed.
        whatsItem.setVisible(utils.isWhatsappInstalled(context));
        // A favourite verse gets the alternate title for the favourite item.
        if (bibleDb.isFavorite(rowId))
            favItem.setTitle(getResources().getText(R.string.fqjawYfjpw));

        // getView always calls setBackgroundColor on every row, so the background is a
        // ColorDrawable. An unmarked row carries exactly defaultBgColor, which is how the mark
        // item's title is chosen here.
        int bgColor = ((ColorDrawable) resultView.getBackground()).getColor();
        if (bgColor == defaultBgColor)
            markItem.setTitle(getResources().getText(R.string.cgwrKcs));
        else
            markItem.setTitle(getResources().getText(R.string.qdtoAcstq));
    }

    /**
     * Finds the row's cursor position and bound views, builds the three share texts, then
     * dispatches on the item id; each handled item returns true and anything else goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;
        cursor = adapter.getCursor();
        // position - 1 skips the header row: ListView position 1 is cursor row 0.
        cursor.moveToPosition(position - 1);

        // With no rows the item goes to the default handling.
        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item);
        }

        LinearLayout resultView = (LinearLayout) menuInfo.targetView;
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) resultView.getTag();

        TextView verseNumber = holder.verseNumber;
        TextView verseText = holder.verseText;
        TextView noteContent = holder.noteView;
        TextView extraView = holder.extraView;
        TextView chapterText = holder.chapterLabel;
        TextView bookName = holder.bookName;

        // The same row id used in onCreateContextMenu, so the favourite and mark updates hit the
        // verse whose menu was opened.
        String rowId = String.valueOf(menuInfo.id);
        String number = String.valueOf(verseNumber.getText());
        // The trailing colon was added to the chapter in getView, so it is removed here before
        // the chapter is parsed or shared.
        String chapter = String.valueOf(chapterText.getText()).replace(":", "");
        String text = String.valueOf(verseText.getText());
        String book = String.valueOf(bookName.getText());
        String note = String.valueOf(noteContent.getText());
        String extra = String.valueOf(extraView.getText());

        // Share texts are built in the "FB", "Other" and "WA" formats from the text currently
        // shown in the row.
        String shareFb = utils.buildShareText(context, "FB", book, chapter, number, text);
        String shareOther = utils.buildShareText(context, "Other", book, chapter, number, text);
        String shareWhats = utils.buildShareText(context, "WA", book, chapter, number, text);

        int menuId = item.getItemId();

        // The message shown follows the boolean returned by toggleFavorite; the loader then
        // restarts so the row is re-bound from fresh data.
        if (menuId == R.id.fav) {
            if (bibleDb.toggleFavorite(rowId)) {
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.frhpwePwy)), "SHORT", 1);
            } else {
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.oqgrjVgoc)), "SHORT", 1);
            }
            LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
            return true;
        }

        // Offers the "Other" share text to any app that accepts plain text through the system
        // chooser.
        if (menuId == R.id.share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wnymzuJde));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.zfobiEterna)));
            return true;
        }

        // Sends straight to the WhatsApp package; if no activity handles it the exception is
        // swallowed and the item still counts as handled.
        if (menuId == R.id.whats) {
            if (utils.isWhatsappInstalled(context)) {
                try {
                    if (analytics != null)
                        analytics.trackEvent(context, "Chapter", "Menu", "Whatsapp");
                    Intent whatsIntent = new Intent();
                    whatsIntent.setAction(Intent.ACTION_SEND);
                    whatsIntent.setPackage("com.whatsapp");
                    whatsIntent.putExtra(Intent.EXTRA_TEXT, shareWhats);
                    whatsIntent.setType("text/plain");
                    startActivity(whatsIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }

        // Same Play Store link and referrer as the row share button, but quoting the "FB" share
        // text built from the menu's row.
        if (menuId == R.id.face) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Menu", "Facebook");
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(shareFb)
                    .setContentUrl(
                            Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()
                                    + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + this.getPackageName()))
                    .build();
            ShareDialog fbDialog = new ShareDialog(this);
            fbDialog.show(content);
            return true;
        }

        // The row id is parsed to an int for the overlay, and the flag makes onDestroy close the
        // overlay later.
        if (menuId == R.id.note) {
            NoteOverlay.instance.show(context, Integer.parseInt(rowId), 2);
            noteOverlayShown = true;
            return true;
        }

        // Copies the "Other" share text, which carries the reference, not just the verse text.
        if (menuId == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareOther);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
            return true;
        }

        // Copies the note as shown; an empty note copies nothing but the item is still handled.
        if (menuId == R.id.copycom) {
            if (!note.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), note);
                    clipboard.setPrimaryClip(clip);
                    utils.showMessage(context, rootView, String.valueOf(
                            getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
                }
            }
            return true;
        }

        // Copies the extra text shown on the row, which getView wrapped in quotes.
        if (menuId == 7777) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), extra);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
            return true;
        }

        if (menuId == R.id.mark) {
            int bgColor = ((ColorDrawable) resultView.getBackground()).getColor();
            // Read from the cursor moved to position - 1 above, so it is this row's stored mark
            // rather than its displayed colour.
            String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

            // An unmarked row opens the colour sheet. A marked row is cleared to 0 and animates
            // back to defaultBgColor over 300 ms.
            if (markValue.equals("0")) {
                // chapter has lost its colon, so it parses as a plain number here.
                showSavedVerseSheet(rowId, position, bgColor, number, text, book, Integer.parseInt(chapter), bookId);
            } else {
                bibleDb.updateMark(rowId, 0);
                utils.animateBackground(context, resultView, bgColor, defaultBgColor, 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.emychDfjc)), "SHORT", 3);
            }

            // Runs in both branches; after the sheet is opened the reload does not close it.
            LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
            return true;
        }

        // Builds a verse image from the book abbreviation, text and reference, using the image
        // theme chosen in utils.
        if (menuId == R.id.share_as_img) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Menu", "Share with img");
            int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

            utils.shareVerseImage(context, "Verse", bibleDb.getBookAbbrev(bookId), text,
                    book, number, Integer.parseInt(chapter), bookId, utils.getImageTheme(context));
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * onColorClick receives only the clicked view, so the verse's id, list position, colour and
     * text are passed to it through SharedPreferences under these keys.
     */
    public void showSavedVerseSheet(final String verseId, final int position, final int priorColor,
                                    final String verseNumber, final String verseText, final String bookName,
                                    final int chapterNum, final int bookId) {
        // runOnUiThread runs the body at once when already on the UI thread, which is where the
        // context menu calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", chapterNum);
                editor.putInt("ver_id_libro", bookId);
                editor.putString("uanirXayber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so onColorClick reads the new values.
                editor.apply();

                // Devices at API 21 or later get one sheet layout, older ones the other.
                int layoutId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ? R.layout.babil_davi
                        : R.layout.pbemr_mvtc;
                View sheetView = getLayoutInflater().inflate(layoutId, null);
                bottomSheet = new BottomSheetDialog(NotesActivity.this);
                bottomSheet.setContentView(sheetView);

                // The sheet is not shown if the activity is finishing, so the dialog is never
                // attached to a window being torn down.
                if (activity != null && !activity.isFinishing()) bottomSheet.show();
            }
        });
    }

    // Handles the buttons of the bottom sheet opened by showSavedVerseSheet
    public void onColorClick(View v) {
        // The sheet is closed first, so each button acts once and the sheet cannot be left open
        // after a choice.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // The defaults apply only when no sheet was opened before; for example a missing position
        // gives 0, which utils.getViewAt looks up as the header row.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("uanirXayber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        // The prior colour falls back to defaultBgColor, so an undo animation ends on the unmarked
        // colour.
        int priorColor = prefs.getInt("ver_prior_color", defaultBgColor);
        int chapterNum = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        // The stored position counts the header, matching the ListView position that the context
        // menu reported.
        View resultView = utils.getViewAt(position, notesList);
        // Rebuilt from the stored fields because the row views may have been re-bound since the
        // sheet opened.
        String shareOther = utils.buildShareText(context, "Other", bookName, String.valueOf(chapterNum), verseNumber, verseText);

        int viewId = v.getId();

        // Each colour button follows one pattern: updateMark with that colour's id; on true the
        // row animates from its prior colour to the new one over 300 ms and a message shows; on
        // false it animates from the new colour back to the prior one with no message.
        if (viewId == R.id.gray) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("oenvsDeixan"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "oenvsDeixan"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "oenvsDeixan"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.blue) {
            // For example a blue click that updateMark accepts fades the row from priorColor to
            // the "zpynGalile" colour, then the loader restart at the end re-binds it from the
            // stored mark.
            if (bibleDb.updateMark(verseId, utils.colorIdFor("zpynGalile"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "zpynGalile"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "zpynGalile"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.pink) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("tfpiPeu"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "tfpiPeu"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "tfpiPeu"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.skyblue) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("tfycBxz"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "tfycBxz"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "tfycBxz"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.marineblue) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("zenrzPhtny"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "zenrzPhtny"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "zenrzPhtny"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.yellow) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("svivessXvoze"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "svivessXvoze"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "svivessXvoze"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.orange) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("iybtWzm"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "iybtWzm"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "iybtWzm"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.violet) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("nkcrVtkzx"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "nkcrVtkzx"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "nkcrVtkzx"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.green) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("vsegundoHaecs"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "vsegundoHaecs"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "vsegundoHaecs"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.brown) {
            if (bibleDb.updateMark(verseId, utils.colorIdFor("ozycieEnb"))) {
                utils.animateBackground(context, resultView, priorColor, utils.resolveColor(context, "ozycieEnb"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.amecMnu)), "SHORT", 3);
            } else {
                utils.animateBackground(context, resultView, utils.resolveColor(context, "ozycieEnb"), priorColor, 300, 0);
            }
        } else if (viewId == R.id.dcolossBdjti) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Favorites");
            if (bibleDb.toggleFavorite(verseId)) {
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.frhpwePwy)), "SHORT", 1);
            } else {
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.oqgrjVgoc)), "SHORT", 1);
            }
        } else if (viewId == R.id.radoraraAwtgn) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Bottom menu", "Notes");
            // The stored verse id is parsed to an int for the overlay, as in the context menu's
            // note item.
            NoteOverlay.instance.show(context, Integer.parseInt(verseId), 2);
            noteOverlayShown = true;
        } else if (viewId == R.id.smofFzcw) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Menu", "Copy");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Unlike the context-menu copy, this copies only the verse text, not the share
                // text.
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(
                        getResources().getText(R.string.tpiedosMacedo)), "SHORT", 0);
            }
        } else if (viewId == R.id.srecordRst) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Menu", "Share");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wnymzuJde));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.zfobiEterna)));
        } else if (viewId == R.id.hcgnsePecador) {
            if (analytics != null)
                analytics.trackEvent(context, "Chapter", "Menu", "Share as img");
            utils.shareVerseImage(context, "Verse", bibleDb.getBookAbbrev(bookId), verseText,
                    bookName, verseNumber, chapterNum, bookId, utils.getImageTheme(context));
        }

        v.setSelected(true);
        // Every button, colour or not, ends with a reload so the list reflects any change made
        // above.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
    }

    /**
     * Hides the store and video items unless utils reports them enabled, and always hides the
     * notes item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.ceih_bqv, menu);
        MenuItem notesItem = menu.findItem(R.id.menu_notes);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        if (!utils.isEnabled(context, "str")) {
            storeItem.setVisible(false);
        }
        if (!utils.isEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }
        notesItem.setVisible(false);
        return true;
    }

    /**
     * Each listed item returns true after acting; the up button and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_fav) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Favorites");
            startActivity(new Intent(this, FavoritesActivity.class));
        } else if (itemId == R.id.menu_high) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Marked");
            startActivity(new Intent(this, HighlightsActivity.class));
        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Feedback");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ezqeuEntrega)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.xsuhzXuoi) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.aoymbMaravil)));
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Settings");
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.menu_store) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Store");
            utils.openLink(context, "str");
        } else if (itemId == R.id.menu_video) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Video");
            utils.openLink(context, "vid");
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Remove ads");
            // The remove-ads screen opens only when both string resources are non-empty; otherwise
            // the click is consumed with no effect.
            if (!context.getResources().getString(R.string.sstxymDco).equals("") &&
                    !context.getResources().getString(R.string.hvestePerseg).equals("")) {
                startActivity(new Intent(this, RemoveAdsActivity.class));
            }
        } else if (itemId == R.id.menu_home) {
            if (analytics != null)
                analytics.trackEvent(context, "Note menu", "Click", "Home");
            startActivity(new Intent(this, HomeActivity.class));
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * setIntent makes later getIntent calls see the new intent. A non-zero "ehktmsDsqmo" extra
     * reloads the list and, 300 ms later, shows one message for 1 and another for any other
     * non-zero value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int option = extras.getInt("ehktmsDsqmo");
            if (option != 0) {
                final int msgId = (option == 1) ? R.string.yvphtmIjeus : R.string.jxvztdDfva;
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
                // Kept in a field so onPause and onDestroy can remove it if the activity leaves
                // before the delay ends.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        utils.showMessage(context, rootView,
                                String.valueOf(getResources().getText(msgId)), "LONG", 0);
                    }
                };
                handler.postDelayed(pendingRunnable, 300L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting adds tenths to the scale: fontSize 2 gives 1.2 and fontSize 15 gives 2.5.
        // fontSize is read only in onCreate, so a change saved while this activity lives is not
        // applied until it is recreated.
        float fontCalculated = (10 + fontSize) / 10f;
        utils.applyFontScale(this, getResources().getConfiguration(), fontCalculated);
        // The "ExtraData" preference is reset to an empty string on every resume.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        // Removing the runnable and closing the sheet here keeps them from outliving the visible
        // screen.
        super.onPause();
        if (handler != null && pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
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

    /**
     * Removes the pending message, detaches the cursor from the adapter before closing it,
     * detaches the adapter from the list, closes the note overlay only if this screen opened it,
     * and finally closes any open sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null && pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
        if (adapter != null) adapter.swapCursor(null);
        if (cursor != null) cursor.close();
        if (notesList != null) notesList.setAdapter(null);
        if (currentHolder != null) currentHolder = null;
        if (noteOverlayShown) NoteOverlay.instance.close();

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Static nested class, so it keeps no implicit reference to the outer activity; it holds the
     * activity only through a WeakReference.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<NotesActivity> activityRef;

        public ActivityHandler(NotesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
