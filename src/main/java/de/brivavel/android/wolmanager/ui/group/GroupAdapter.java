package de.brivavel.android.wolmanager.ui.group;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.GroupLoader;
import de.brivavel.android.wolmanager.tasks.ManualWakeTask;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} which implements a custom {@link RecyclerView.ViewHolder} {@link
 * GroupViewHolder} adapter that can be used to control
 * {@link RecyclerView} instances that display groups.
 *
 * @see R.layout#list_item_group
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    /** The tag of the class to use for logging. */
    private static final String TAG = GroupAdapter.class.getSimpleName();
    /** When set, every power icon is shown as off. */
    private boolean allOff;
    /**
     * Holds the {@link List} of {@link GroupWrapper}s that this adapter displays.
     */
    private final List<GroupWrapper> groups;
    /**
     * The listener handling long clicks on the {@link #groups}.
     */
    private final OnGroupLongClickListener listener;

    /**
     * Implemented by GroupListFragment to show the edit/delete options for a group.
     */
    public interface OnGroupLongClickListener {
        void onItemLongClick(GroupWrapper groupWrapper, int position);
    }

    /**
     * The constructor of this adapter.
     *
     * @param item     The items, for which this adapter would be created
     * @param listener The listener of this adapter, see {@link OnGroupLongClickListener}
     * @see #groups
     * @see #listener
     */
    public GroupAdapter(List<GroupWrapper> item, OnGroupLongClickListener listener) {
        groups = item;
        this.listener = listener;
        this.allOff = false;
    }

    /**
     * Shows the groups stored now, in GroupLoader's order, and redraws the list.
     */
    public void refresh() {
        List<GroupWrapper> stored = new GroupLoader(App.getInstance()).loadInBackground();
        groups.clear();
        groups.addAll(stored);
        notifyDataSetChanged();
    }

    /**
     * Handles the conversion of a {@link GroupWrapper} to a {@link GroupViewHolder}.
     *
     * @param holder   The view holder
     * @param position The position to bind
     */
    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        // Position and group are stored on the holder because the click listeners read them when
        // clicked, not when bound.
        holder.position = position;
        holder.group = groups.get(position);
        holder.nameView.setText(holder.group.getName());
        DeviceWrapper[] devices = GroupWrapper.findDevicesByGroup(holder.group.getId());
        // Device names are joined with ", ", for example "PC, NAS".
        if(devices != null){
            StringBuilder deviceNames = new StringBuilder();
            for(DeviceWrapper device : devices){
                if(!deviceNames.toString().isEmpty()){
                    deviceNames.append(", ");
                }
                deviceNames.append(device.getName());
            }
            holder.devicesView.setText(deviceNames.toString());
        }

        // allOff forces the black icon. Otherwise the icon is green for instant-wake groups and
        // black for the rest.
        if (allOff) {
            holder.powerIcon.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        } else {
            if (holder.group.getInstant()) {
                holder.powerIcon.setImageResource(R.drawable.ic_power_settings_new_green_24dp);
            } else {
                holder.powerIcon.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
            }
        }
    }

    /**
     * Handles the creation of a view holder for the {@link #groups} list.
     *
     * @param parent   The parent view group
     * @param viewType The view type
     * @return the created group view holder
     */
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
        return new GroupAdapter.GroupViewHolder(view);
    }

    /**
     * Returns the number of groups.
     *
     * @return the number of groups
     */
    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * The view holder for an adapter's entity, see {@link de.brivavel.android.wolmanager.model.orm.OrmGroup}. See the
     * documentation of the layout {@link R.layout#list_item_group}.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        /** The icon that shows the instant wake state and wakes the group on click */
        public final ImageView powerIcon;
        /** The group name */
        public final TextView nameView;
        /** The names of the group's devices */
        public final TextView devicesView;
        /** The displayed group */
        public GroupWrapper group;
        /** The position of {@link #group} in the {@link GroupAdapter#groups} List */
        public int position;

        /**
         * The constructor for {@link GroupViewHolder}
         *
         * @param itemView The view for this holder
         */
        public GroupViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_name);
            devicesView = itemView.findViewById(R.id.txt_devices);
            powerIcon = itemView.findViewById(R.id.img_instant);
            powerIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logAnalyticsEvent(TAG, "Group Wake Button");
                        ((ImageView) v).setImageResource(R.drawable.ic_power_settings_new_green_24dp);
                        try {
                            // The thread pool lets this wake run alongside other AsyncTasks
                            // instead of waiting in the serial queue. If submitting fails, the
                            // error is logged and the default executor is used instead.
                            new ManualWakeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GroupWrapper.findDevicesByGroup(group.getId()));
                        } catch (Exception e) {
                            Logger.logErrorWithException(TAG, e.getMessage(), e);
                            new ManualWakeTask().execute(GroupWrapper.findDevicesByGroup(group.getId()));
                        }
                    }
                }
            );
            this.itemView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Logger.logAnalyticsEvent(TAG, "Group Item Long Click");

                        // Returns true only when a listener took the click; otherwise the long
                        // click is left unhandled.
                        if (listener != null) {
                            listener.onItemLongClick(group, position);
                            return true;
                        }
                        return false;
                    }
                }
            );
        }

         @Override
         public String toString() {
             return super.toString() + " '" + nameView.getText() + "'";
         }
    }
}
