/*
 * Cursor adapter for verse rows. SimpleCursorAdapter binds the mapped columns into their views,
 * and newView also looks up the row's eight child views once. It stores them in a ViewHolder tag,
 * so later code can read them from the tag instead of searching the row again.
 */
package baixar.novo.testamento.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import baixar.novo.testamento.R;

/**
 * Binds verse rows; each row carries a ViewHolder tag with its views.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {

    // list: the screen whose rows these are (0 favourites, 2 notes); both rows hold the same views
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int list) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // super.newView inflates the layout given to the constructor; the lookups below run once
        // per inflated row, not once per bind.
        View row = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.verseText = row.findViewById(R.id.kqdtoNghxf);
        holder.verseNumber = row.findViewById(R.id.uanirXay);
        holder.chapterLabel = row.findViewById(R.id.thmjOdzup);
        holder.bookName = row.findViewById(R.id.nome_livro);
        holder.noteView = row.findViewById(R.id.comentario);
        // findViewById returns null for an id the layout lacks, so a holder field may be null.
        holder.extraView = row.findViewById(R.id.jyvzTan);
        holder.menuButton = row.findViewById(R.id.menu);
        holder.shareButton = row.findViewById(R.id.share);
        row.setTag(holder);
        return row;
    }

    /**
     * Plain holder of one row's views, kept as the row's tag; its fields are filled only in
     * newView.
     */
    public static class ViewHolder {
        public TextView verseText;
        public TextView verseNumber;
        public TextView chapterLabel;
        public TextView bookName;
        // the verse's comment
        public TextView noteView;
        // the verse's note
        public TextView extraView;
        public ImageView menuButton;
        public ImageView shareButton;
    }
}
