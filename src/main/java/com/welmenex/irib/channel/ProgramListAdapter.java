package com.welmenex.irib.channel;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.CursorRecyclerAdapter;

/**
 * Shows programs from a Cursor in a RecyclerView. The constructor looks up the column indices once
 * and loads the localized label strings. bindViewHolder builds the start-time and length texts
 * from them. Each holder reports a click on its row as the adapter position to
 * OnProgramClickListener.
 */
public final class ProgramListAdapter extends CursorRecyclerAdapter {
    private LayoutInflater inflater;
    private OnProgramClickListener clickListener;

    /**
     * Looked up once from the constructor's cursor, so any later cursor must have the same
     * columns; getColumnIndex gives -1 for a column that is missing.
     */
    private int nameColumn;
    private int startTimeColumn;
    private int lengthColumn;

    String hourText;
    String minuteText;
    String minutePlaceholder;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.program_info, parent, false);
        return new ProgramViewHolder(view, clickListener);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ProgramViewHolder programHolder = (ProgramViewHolder) holder;

        programHolder.nameView.setText(cursor.getString(nameColumn));
        // Label, a space, then the start time, with minutePlaceholder given to AppUtils.orDefault
        // as the fallback; for example hourText followed by "20:30".
        programHolder.timeView.setText(hourText + " " + AppUtils.orDefault(cursor.getString(startTimeColumn), minutePlaceholder));
        // The length comes first and the minute label after it, the reverse of the time line's
        // order.
        programHolder.lengthView.setText(AppUtils.orDefault(cursor.getString(lengthColumn), minutePlaceholder) + " " + minuteText);
    }
    
    public ProgramListAdapter(Context context, Cursor cursor, OnProgramClickListener listener) {
        super(cursor);
        inflater = LayoutInflater.from(context);

        nameColumn = cursor.getColumnIndex("program_name");
        lengthColumn = cursor.getColumnIndex("length");
        startTimeColumn = cursor.getColumnIndex("start_time");

        hourText = context.getString(R.string.program_hour_text);
        minuteText = context.getString(R.string.program_minute_text);
        minutePlaceholder = context.getString(R.string.program_minute_placeholder);

        clickListener = listener;
    }

    public static final class ProgramViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public OnProgramClickListener listener;
        TextView nameView;
        TextView lengthView;
        TextView timeView;

        public ProgramViewHolder(View itemView, OnProgramClickListener listener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.program_info_name);
            lengthView = (TextView) itemView.findViewById(R.id.program_info_length);
            timeView = (TextView) itemView.findViewById(R.id.program_info_time);
            this.listener =  listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item awaits a
            // layout pass, and that value is passed on as it is.
            listener.onProgramClick(getAdapterPosition());
        }
    }

    public interface OnProgramClickListener {
        void onProgramClick(int position);
    }
}
