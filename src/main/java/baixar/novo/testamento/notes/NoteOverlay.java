/*
 * Note dialog for one verse, opened from the verse's row id. It reads the book id, chapter and
 * number, converts the book id into the book number that notes are keyed by, and prefills any
 * stored note. The single shared instance keeps the open dialog so that close can dismiss it.
 * Saving blank text runs the delete path. Only callers passing from 2 get NotesActivity restarted;
 * for any other caller the dialog simply closes.
 */
package baixar.novo.testamento.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import baixar.novo.testamento.R;
import baixar.novo.testamento.data.DatabaseHelper;
import baixar.novo.testamento.favoritos.NotesActivity;

/**
 * The note editor of one verse: save writes the note (an empty one is deleted), delete removes
 * it. Opened by Notes (from 2), it starts Notes again with "ehktmsDsqmo" 1 (saved) or 2
 * (deleted), which reloads the list and says so.
 */
public class NoteOverlay {
    public static NoteOverlay instance = new NoteOverlay();
    private AlertDialog dialog;

    public void show(final Context context, int verseId, final int from) {
        final DatabaseHelper bibleDb = DatabaseHelper.getInstance(context);
        // No moveToFirst is called, so queryVerseById must return the cursor already on its row.
        Cursor verse = bibleDb.queryVerseById(verseId);
        final int bookId = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.BOOK_COLUMN));
        final int chapter = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.CHAPTER_COLUMN));
        final int number = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.NUMBER));
        verse.close();
        // Notes are keyed by book number, while the title below uses the book's row id.
        final int bookNumber = bibleDb.getBookNumberById(bookId);

        final EditText input = new EditText(context);
        // A null result means the verse has no note yet, and the field stays empty.
        String note = bibleDb.getNoteText(bookNumber, chapter, number);
        if (note != null) {
            // "text|date|id": the text may hold '|' itself, so date and id are cut from the right
            note = note.substring(0, note.lastIndexOf('|'));
            // Example: "a|b|D|7" becomes "a|b|D" after the first cut and "a|b" after this one.
            input.setText(note.substring(0, note.lastIndexOf('|')));
        }

        final DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The note's id is found from the same key of book number, chapter and verse when
                // the button is pressed.
                bibleDb.deleteNote(bibleDb.getNoteId(bookNumber, chapter, number));
                done(context, from, 2);
            }
        };
        dialog = new AlertDialog.Builder(context)
                .setTitle(bibleDb.getBookName(bookId) + " " + chapter + ":" + number)
                .setView(input)
                .setPositiveButton(R.string.nota_salvar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = input.getText().toString();
                        // Text that is only whitespace counts as empty and deletes the note;
                        // non-empty text is saved as typed, without trimming.
                        if (text.trim().isEmpty()) {
                            delete.onClick(d, which);
                        } else {
                            bibleDb.saveNote(bookNumber, chapter, number, text);
                            done(context, from, 1);
                        }
                    }
                })
                .setNegativeButton(R.string.nota_excluir, delete)
                .setNeutralButton(R.string.nota_cancelar, null)
                .show();
    }

    private void done(Context context, int from, int option) {
        if (from == 2) {
            Intent intent = new Intent(context, NotesActivity.class);
            // SINGLE_TOP hands the intent to a NotesActivity already on top instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ehktmsDsqmo", option);
            context.startActivity(intent);
        }
    }

    public void close() {
        if (dialog != null)
            dialog.dismiss();
        // The field is cleared so that a later close has no dialog to dismiss again.
        dialog = null;
    }
}
