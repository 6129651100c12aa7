/*
 * Turns a list of QueuedCall objects into list rows that show the date, the destination name, the
 * caller and a lock for reserved calls. The list is read by reference on every call, so each count
 * and row comes from its current contents.
 */
package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.QueuedCall;

public class QueuedCallsAdapter extends BaseAdapter {
    private List<QueuedCall> mCallList;
    private final LayoutInflater mInflater;

    public QueuedCallsAdapter(List<QueuedCall> callList, LayoutInflater inflater) {
        mCallList = callList;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mCallList.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list gives null; for a non-empty list an out-of-range position makes get throw.
        return mCallList.isEmpty() ? null : mCallList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids change when earlier entries are removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        // A recycled row is reused and every text field below is overwritten, so no value from an
        // earlier call remains.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_queued_call, container, false);
        }
        QueuedCall call = mCallList.get(position);

        String date = new SimpleDateFormat("dd/MM HH:mm")
                .format(new Date(call.getTimestamp()));
        String from;
        if (call.getFromName() == null || call.getFromName().isEmpty()) {
            from = call.getFromNumber();
        } else {
            from = String.format("\"%s\" <%s>", call.getFromName(), call.getFromNumber());
        }
        String reservedText = call.isReserved() ? "🔒" : "";

        TextView dateText = (TextView) view.findViewById(R.id.queued_call_date);
        dateText.setText(date);
        TextView toText = (TextView) view.findViewById(R.id.queued_call_to);
        // Unlike the dialog, the destination line shows only the name, which may be null or empty,
        // and never the number.
        toText.setText(call.getToName());
        TextView fromText = (TextView) view.findViewById(R.id.queued_call_from);
        fromText.setText(container.getContext().getString(R.string.from) + " " + from);
        TextView resText = (TextView) view.findViewById(R.id.queued_call_reserved);
        resText.setText(reservedText);

        return view;
    }

}
