/*
 * Shows a mixed list of chat messages in a RecyclerView, choosing one of three row layouts by the
 * runtime class of each item. getItemViewType maps DispatcherMessage, DriverMessage and
 * BroadcastMessage to the codes 0, 1 and 2, and anything else, null included, to -1.
 * onCreateViewHolder inflates the matching layout and holder for a code, and onBindViewHolder
 * casts the holder back by the same code before filling in type, text and a time-and-date stamp.
 * Any code other than the three is handled as a driver row in both switches.
 */
package ralleren.driver.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralleren.driver.R;
import ralleren.driver.classes.BroadcastMessage;
import ralleren.driver.classes.DispatcherMessage;
import ralleren.driver.classes.DriverMessage;
import ralleren.driver.common.StaticDeclarations;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy, so changes made to it by the caller show up
     * here after a notify call.
     */
    private List<Object> items;
    /**
     * These codes must agree between getItemViewType and both switches below; -1 is the only other
     * value getItemViewType returns.
     */
    private final int DISPATCHER = 0, DRIVER = 1,BROADCAST=2;

    Context context;

    public MessageAdapter(List<Object> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts as null, but every branch, including the default, assigns it before the return.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case DISPATCHER:
                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is passed only so the row's layout params are resolved.
                View v1 = inflater.inflate(R.layout.message_dispatcher_row, parent, false);
                viewHolder = new ViewHolder_Dispatcher(v1);
                break;
            case DRIVER:
                View v2 = inflater.inflate(R.layout.message_driver_row, parent, false);
                viewHolder = new ViewHolder_Driver(v2);
                break;
            case BROADCAST:
                View v3 = inflater.inflate(R.layout.message_dispatcher_broadcast_row, parent, false);
                viewHolder = new ViewHolder_Broadcast(v3);
                break;
            // Reached for -1, so a null item or one of any other class gets a driver row.
            default:
                View v = inflater.inflate(R.layout.message_driver_row, parent, false);
                viewHolder = new ViewHolder_Driver(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Switches on the holder's own type, which RecyclerView took from getItemViewType when the
        // holder was made, so each cast matches the holder class built for it.
        switch (viewHolder.getItemViewType()) {
            case DISPATCHER:
                ViewHolder_Dispatcher vh1 = (ViewHolder_Dispatcher) viewHolder;
                configureViewHolder_Dispatcher(vh1, position);
                break;
            case DRIVER:
                ViewHolder_Driver vh2 = (ViewHolder_Driver) viewHolder;
                configureViewHolder_Driver(vh2, position);
                break;
            case BROADCAST:
                ViewHolder_Broadcast vh3 = (ViewHolder_Broadcast) viewHolder;
                configureViewHolder_Broadcast(vh3, position);
                break;

            default:
                ViewHolder_Driver vh = (ViewHolder_Driver) viewHolder;
                configureViewHolder_Driver(vh, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // No null check, so the list given to the constructor must be non-null.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item is tested class by class; for example, a BroadcastMessage fails the first two
        // instanceof tests and gets 2, while null fails all three and gets -1.
        return items.get(position) instanceof DispatcherMessage ? DISPATCHER : items.get(position) instanceof DriverMessage ? DRIVER : items.get(position) instanceof BroadcastMessage ? BROADCAST:-1;
    }

    private void configureViewHolder_Dispatcher(ViewHolder_Dispatcher vh1, int position) {
        DispatcherMessage message = (DispatcherMessage) items.get(position);
        if (message != null) {

            vh1.getMsgType_dispatcher().setText(message.type);
            vh1.getMsgText_dispatcher().setText(message.message);
            // The stamp is time first, then date, joined by one space, both from formatters shared
            // in StaticDeclarations.
            vh1.getTime_dispatcher().setText(StaticDeclarations.timeFormat.format(message.dateTime) + " " + StaticDeclarations.dateFormat.format(message.dateTime));

        }
    }
    /**
     * Same as the dispatcher case, but the broadcast holder's views carry dispatcher names because
     * its layout uses the same ids.
     */
    private void configureViewHolder_Broadcast(ViewHolder_Broadcast vh3, int position) {
        BroadcastMessage message = (BroadcastMessage) items.get(position);
        if (message != null) {

            vh3.getMsgType_dispatcher().setText(message.type);
            vh3.getMsgText_dispatcher().setText(message.message);
            vh3.getTime_dispatcher().setText(StaticDeclarations.timeFormat.format(message.dateTime) + " " + StaticDeclarations.dateFormat.format(message.dateTime));

        }
    }

    private void configureViewHolder_Driver(ViewHolder_Driver vh2, int position) {
        DriverMessage message = (DriverMessage) items.get(position);
        // A null item reaches here through the -1 default; the cast of null succeeds and this
        // check leaves the row's views unchanged.
        if (message != null) {
            vh2.getMsgType_driver().setText(message.type);
            vh2.getMsgText_driver().setText(message.message);
            vh2.getTime_driver().setText(StaticDeclarations.timeFormat.format(message.dateTime) + " " + StaticDeclarations.dateFormat.format(message.dateTime));
        }
    }

    /**
     * Caches the three TextViews of the driver layout, whose ids (type1, message1, dateTime1)
     * differ from the dispatcher layout's, so binding does not search the view tree again.
     */
    public static class ViewHolder_Driver extends RecyclerView.ViewHolder {

        public TextView msgType_driver;
        public TextView time_driver;
        public TextView msgText_driver;

        public ViewHolder_Driver(View v) {

            super(v);
            msgType_driver = (TextView) v.findViewById(R.id.type1);
            msgText_driver = (TextView) v.findViewById(R.id.message1);
            time_driver = (TextView) v.findViewById(R.id.dateTime1);

        }

        public TextView getMsgType_driver() {
            return msgType_driver;
        }

        public TextView getMsgText_driver() {
            return msgText_driver;
        }

        public TextView getTime_driver() {
            return time_driver;
        }
    }

    /**
     * Caches the dispatcher row's views under the ids type, message and dateTime.
     */
    public static class ViewHolder_Dispatcher extends RecyclerView.ViewHolder {

        public TextView msgType_dispatcher;
        public TextView msgText_dispatcher;
        public TextView time_dispatcher;

        public RelativeLayout message_row;

        public ViewHolder_Dispatcher(View v) {
            super(v);
            msgType_dispatcher = (TextView) v.findViewById(R.id.type);
            msgText_dispatcher = (TextView) v.findViewById(R.id.message);
            time_dispatcher = (TextView) v.findViewById(R.id.dateTime);
            message_row = (RelativeLayout) v.findViewById(R.id.message_row);

        }

        public TextView getMsgType_dispatcher() {
            return msgType_dispatcher;
        }

        public TextView getMsgText_dispatcher() {
            return msgText_dispatcher;
        }

        public TextView getTime_dispatcher() {
            return time_dispatcher;
        }
    }
    /**
     * Looks up the same ids as the dispatcher holder, so the broadcast layout must define type,
     * message, dateTime and message_row for the casts and setText calls to work.
     */
    public static class ViewHolder_Broadcast extends RecyclerView.ViewHolder {
//textview reference for broadcast message adapter
        public TextView msgType_dispatcher;
        public TextView msgText_dispatcher;
        public TextView time_dispatcher;

        public RelativeLayout message_row;

        public ViewHolder_Broadcast(View v) {
            super(v);
            msgType_dispatcher = (TextView) v.findViewById(R.id.type);
            msgText_dispatcher = (TextView) v.findViewById(R.id.message);
            time_dispatcher = (TextView) v.findViewById(R.id.dateTime);
            message_row = (RelativeLayout) v.findViewById(R.id.message_row);

        }

        public TextView getMsgType_dispatcher() {
            return msgType_dispatcher;
        }

        public TextView getMsgText_dispatcher() {
            return msgText_dispatcher;
        }

        public TextView getTime_dispatcher() {
            return time_dispatcher;
        }
    }

}
