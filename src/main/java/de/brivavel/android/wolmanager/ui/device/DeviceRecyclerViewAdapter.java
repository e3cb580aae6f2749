/*
 * Shows a list of Device objects in a RecyclerView, one row per device with name, IP, upper-cased
 * MAC and a power icon. The list passed in is held rather than copied, so getList and getItemCount
 * reflect later changes to it. Tapping a row's icon sends a wake request for that row's device on
 * a background thread, while a long press hands the device and its position to the listener.
 * setConnectionInterrupted switches every icon to black and rebinds all rows.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.controller.async.WakeTask;
import de.brivavel.android.wolmanager.model.Device;

import java.util.List;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {

    private final List<Device> mValues;
    private final OnDeviceListInteractionListener mListener;
    /**
     * When true, onBindViewHolder draws every icon black regardless of each device's instant flag.
     */
    private boolean isConnectionInterrupted;
    private Activity mActivity;

    public DeviceRecyclerViewAdapter(Activity activity, List<Device> items, OnDeviceListInteractionListener listener) {
        mValues = items;
        mListener = listener;
        isConnectionInterrupted = false;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position and device are stored on the holder because the click handlers, set up once in
        // its constructor, read them at click time, after the holder may have been rebound to
        // another row.
        holder.mPosition = position;
        holder.mItem = mValues.get(position);
        holder.mTvName.setText(holder.mItem.getName());
        holder.mTvIP.setText(holder.mItem.getIp());
        // The MAC must be non-null here, since toUpperCase is called on it.
        holder.mTvMac.setText(holder.mItem.getMac().toUpperCase());

        // The interrupted state wins over the flag: the icon is green only when not interrupted
        // and instant is true, black otherwise.
        if (isConnectionInterrupted)
            holder.mImgWake.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        else if (holder.mItem.getInstant())
            holder.mImgWake.setImageResource(R.drawable.ic_power_settings_new_green_24dp);
        else
            holder.mImgWake.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
    }

    public List<Device> getList() {
        return mValues;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setConnectionInterrupted(boolean isConnectionInterrupted) {
        this.isConnectionInterrupted = isConnectionInterrupted;
        // Every row is rebound because each row's icon colour depends on this flag.
        notifyDataSetChanged();
    }


    public interface OnDeviceListInteractionListener {
        void onDeviceListInteraction(Device item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView mImgWake;
        public final TextView mTvName;
        public final TextView mTvIP;
        public final TextView mTvMac;

        public Device mItem;
        public int mPosition;

        public ViewHolder(View view) {
            super(view);
            mImgWake = view.findViewById(R.id.img_instant);
            mTvName = view.findViewById(R.id.txt_name);
            mTvIP = view.findViewById(R.id.txt_ip);
            mTvMac = view.findViewById(R.id.txt_mac);

            mImgWake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView) v).setImageResource(R.drawable.ic_power_settings_new_green_24dp);
                    // THREAD_POOL_EXECUTOR lets wake tasks from several taps run in parallel
                    // instead of queuing on AsyncTask's default serial executor; the icon has
                    // already turned green before the task starts.
                    new WakeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mItem);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when a listener exists; otherwise false lets
                    // the event pass on.
                    if (null != mListener) {
                        // Notify the listener that an item was long-pressed.
                        mListener.onDeviceListInteraction(mItem, mPosition);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTvName.getText() + "'";
        }
    }
}
