/*
 * Adapts a database Cursor to a RecyclerView. The item count and ids come from the cursor's rows,
 * and each bind moves the cursor to the requested position before handing it to the subclass's
 * bindViewHolder. A DataSetObserver registered on the cursor at construction sets or clears the
 * shared dataValid flag and asks the RecyclerView to refresh whenever the cursor reports a change
 * or an invalidation.
 */
package ir.privavik;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private DataSetObserver changeObserver;
    boolean dataValid;
    private int rowIdColumn;
    public Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        this.dataValid = cursor != null;
        // With no cursor the id column is -1; getColumnIndex also gives -1 when the cursor has no
        // "_id" column.
        this.rowIdColumn = this.dataValid?this.cursor.getColumnIndex("_id"):-1;
        this.changeObserver = new CursorRecyclerAdapter.ChangeObserver();
        if(this.cursor != null) {
            this.cursor.registerDataSetObserver(this.changeObserver);
        }

    }

    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and stable ids are always on, so rows are matched across
        // notifyDataSetChanged by the "_id" value from getItemId.
        super.setHasStableIds(true);
    }

    /**
     * The cursor arrives already moved to the row for this holder, so implementations read the
     * current row directly.
     */
    public abstract void bindViewHolder(VH holder, Cursor cursor);

    @Override
    public final int getItemCount() {
        // Reports zero rows while the cursor is invalidated or null, so the list shows empty
        // instead of binding stale data.
        return this.dataValid && this.cursor != null?this.cursor.getCount():0;
    }

    @Override
    public final long getItemId(int position) {
        // Falls back to 0 when the cursor is unusable or moveToPosition fails, e.g. position 5 on
        // a 3-row cursor.
        if(this.dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getLong(this.rowIdColumn);
        } else {
            return 0L;
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 while invalid, so
        // reaching either throw means the count and cursor disagree.
        if(!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if(!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn\'t move cursor to position " + position);
        } else {
            this.bindViewHolder(holder, this.cursor);
        }
    }

    private final class ChangeObserver extends DataSetObserver {
        private ChangeObserver() {
        }

        @Override
        public final void onChanged() {
            super.onChanged();
            // A change after an invalidation, e.g. a requery, makes the rows usable again.
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }
    }
}
