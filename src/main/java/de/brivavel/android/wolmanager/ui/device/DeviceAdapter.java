/*
 * Binds a list of wrapped stored devices to RecyclerView rows showing name, IP and upper-case MAC,
 * with a power icon that is green for instant devices. Each row's holder keeps the device and
 * position last bound to it. A tap on the power icon starts a ManualWakeTask for that device on
 * the thread-pool executor, and a long press reports the device to the listener. refresh() reloads
 * the list from DeviceLoader on the calling thread.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.DeviceLoader;
import de.brivavel.android.wolmanager.tasks.ManualWakeTask;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private final static String TAG = DeviceAdapter.class.getSimpleName();

    /**
     * Holds the caller's list itself, so getDevices() and refresh() work on the same list that was
     * passed in.
     */
    private final List<DeviceWrapper> devices;
    private final DeviceLongClickListener listener;
    /**
     * While true, every row shows the black icon whatever getInstant() says; only the constructor
     * sets it, to false.
     */
    private boolean forceOff;

    public DeviceAdapter(List<DeviceWrapper> items, DeviceLongClickListener listener) {
        this.devices = items;
        this.listener = listener;
        forceOff = false;
    }

    public List<DeviceWrapper> getDevices() {
        return this.devices;
    }

    /**
     * Shows the devices stored now, in DeviceLoader's order, and redraws the list.
     */
    public void refresh() {
        // loadInBackground() is called directly here, so refresh blocks its caller until the query
        // returns.
        List<OrmDevice> stored = new DeviceLoader(App.getInstance()).loadInBackground();
        // The list is cleared and refilled in place, and notifyDataSetChanged then rebinds all
        // rows, since any position may have changed.
        devices.clear();
        for (OrmDevice device : stored) {
            devices.add(new DeviceWrapper(device));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        // Holders are reused across rows, so position and device are reassigned on every bind. The
        // click listeners set once in the constructor read these fields at the moment they fire.
        holder.position = position;
        holder.device = devices.get(position);
        holder.nameView.setText(holder.device.getName());
        holder.ipView.setText(holder.device.getIp());
        holder.macView.setText(holder.device.getMac().toUpperCase());

        if (forceOff) {
            holder.wakeButton.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        } else if (holder.device.getInstant()) {
            holder.wakeButton.setImageResource(R.drawable.ic_power_settings_new_green_24dp);
        } else {
            holder.wakeButton.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_device, viewGroup, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }


    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final ImageView wakeButton;
        public final TextView nameView;
        public final TextView ipView;
        public final TextView macView;
        public DeviceWrapper device;
        public int position;

        public DeviceViewHolder(View v) {
            super(v);
            wakeButton = v.findViewById(R.id.img_instant);
            nameView = v.findViewById(R.id.txt_name);
            ipView = v.findViewById(R.id.txt_ip);
            macView = v.findViewById(R.id.txt_mac);

            wakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logAnalyticsEvent(TAG, "Device Wake Button");
                    ImageView button = (ImageView) v;
                    // The icon turns green at once on tap; the next bind sets it again from
                    // forceOff and getInstant().
                    button.setImageResource(R.drawable.ic_power_settings_new_green_24dp);
                    new ManualWakeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Logger.logAnalyticsEvent(TAG, "Device Item Long Click");
                    // With no listener, returning false leaves the long press unconsumed.
                    if (null != listener) {
                        listener.onDeviceLongClick(device, position);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    public interface DeviceLongClickListener {
        void onDeviceLongClick(DeviceWrapper item, int position);
    }
}
