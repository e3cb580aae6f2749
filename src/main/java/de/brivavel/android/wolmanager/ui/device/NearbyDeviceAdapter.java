/*
 * Lists hosts found by a network scan. Each row shows the vendor, IP and upper-case MAC, plus the
 * host name when it differs from the IP. addDevice appends one DiscoveredHost as DeviceDetails and
 * inserts one row, and clearDevices empties the list. A tap on a row hands its device to the
 * OnDeviceSelectedListener.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.ui.device.scan.net.DiscoveredHost;
import de.brivavel.android.wolmanager.wake.DeviceDetails;

import java.util.Collections;
import java.util.List;

public class NearbyDeviceAdapter extends RecyclerView.Adapter<NearbyDeviceAdapter.NearbyDeviceViewHolder> {
    private final List<DeviceDetails> devices;
    private final NetworkScanFragment.OnDeviceSelectedListener listener;

    public NearbyDeviceAdapter(List<DeviceDetails> items, NetworkScanFragment.OnDeviceSelectedListener listener) {
        // The synchronized wrapper is backed by the caller's list and locks each add, clear, get
        // and size call. The RecyclerView notifications still have to be made on the main thread.
        this.devices = Collections.synchronizedList(items);
        this.listener = listener;
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final NearbyDeviceViewHolder holder, int position) {
        holder.device = devices.get(position);
        holder.nameView.setText(holder.device.getVendor());
        holder.ipView.setText(holder.device.getIp());
        holder.macView.setText(holder.device.getMac().toUpperCase());

        if (!holder.device.getName().equalsIgnoreCase(holder.device.getIp())) {
            holder.hostnameView.setVisibility(View.VISIBLE);
            holder.hostnameView.setText(holder.device.getName());
        } else {
            holder.hostnameView.setVisibility(View.GONE);
            // The text is cleared as well, since a recycled holder can still carry an earlier
            // row's host name.
            holder.hostnameView.setText("");
        }

        // The listener is set again on each bind and reads holder.device, so a tap reports the
        // device bound last; with a null listener a tap does nothing.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDeviceSelected(holder.device);
            }
        });
    }

    @Override
    public NearbyDeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_nearby_device, viewGroup, false);
        return new NearbyDeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class NearbyDeviceViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView ipView;
        public final TextView macView;
        public final TextView nameView;
        public final TextView hostnameView;
        public DeviceDetails device;

        public NearbyDeviceViewHolder(View v) {
            super(v);
            rootView = v;
            ipView = v.findViewById(R.id.txt_ip);
            macView = v.findViewById(R.id.txt_mac);
            nameView = v.findViewById(R.id.txt_name);
            hostnameView = v.findViewById(R.id.txt_hostname);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "' '" + macView.getText() + "' '" + ipView.getText() + "'";
        }
    }

    public void addDevice(DiscoveredHost host) {
        if (host != null) {
            devices.add(new DeviceDetails(host.macAddress, host.ipAddress, host.vendor, host.hostName));
            // The new item is always appended last, so only that position is announced; a null
            // host adds nothing.
            notifyItemInserted(devices.size() - 1);
        }
    }
}
