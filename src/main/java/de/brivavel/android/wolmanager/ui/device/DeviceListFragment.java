/*
 * Shows the stored devices in a list or grid and lets the user wake, edit or delete them. Each
 * resume restarts the DeviceLoader with forceLoad, and every finished load replaces the adapter
 * with a new DeviceAdapter over the wrapped results. An empty result schedules a check 500 ms
 * later that tells the host activity through onEmptyList. A long press opens a menu: Edit starts
 * AddDeviceActivity, and Delete asks for confirmation, runs DeleteTask and, in onDeleteFinished,
 * reloads the list and shows a toast. onAttach throws unless the host implements
 * OnDeviceListInteractionListener.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.ui.BaseListFragment;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.DeleteTask;
import de.brivavel.android.wolmanager.tasks.DeviceLoader;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the
 * {@link OnDeviceListInteractionListener} interface.
 */
public class DeviceListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<OrmDevice>>, DeviceAdapter.DeviceLongClickListener, DeleteTask.DeleteCallback {
    public static final String TAG = DeviceListFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnDeviceListInteractionListener listener;

    /**
     * Used only to post emptyListRunnable; onPause removes any pending run, so the check only
     * fires while the fragment is resumed.
     */
    private Handler handler = new Handler();
    /**
     * Re-reads the adapter count when it runs, so a later load that filled the list in the
     * meantime suppresses the empty-list callback. getItemCount() returns the adapter's
     * devices.size().
     */
    private Runnable emptyListRunnable = new Runnable() {
        @Override
        public void run() {
            if (getDeviceAdapter().getItemCount() == 0) {
                listener.onEmptyList();
            }
        }
    };

    /**
     * Nothing is deleted until OK is pressed; Cancel or dismissing the dialog does nothing.
     */
    private void confirmDelete(final DeviceWrapper device, final int position) {
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_warning_black_24dp)
                .setTitle(R.string.title_delete)
                .setMessage(String.format(getString(R.string.msg_format_delete), device.getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // DeleteTask gets the underlying OrmDevice and reports back through this
                        // fragment's onDeleteFinished.
                        new DeleteTask(DeviceListFragment.this, device.getDevice(), position).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Stores the count in the fragment arguments under "column-count", which the system keeps when
     * it re-creates the fragment.
     */
    public static DeviceListFragment newInstance(int columnCount) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach. emptyListRunnable dereferences listener, so
        // it must not run after this.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending check keeps onEmptyList from firing while paused, or after onDetach
        // has set listener to null.
        handler.removeCallbacks(emptyListRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
        // The loader id is the hash of DeviceLoader.TAG, the same id onDeleteFinished uses.
        // initLoader returns the existing loader on later calls, and forceLoad makes it query
        // again on every resume.
        getActivity().getSupportLoaderManager().initLoader(DeviceLoader.TAG.hashCode(), null, this).forceLoad();
    }

    public DeviceAdapter getDeviceAdapter() {
        return (DeviceAdapter) recyclerView.getAdapter();
    }

    public int getDeviceCount() {
        return getDeviceAdapter().getItemCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logUiEvent(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // recyclerView is assigned only when the inflated root is a RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // A column count of 0 or 1 gives a vertical list; for example, 2 gives a two-column
            // grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDeviceListInteractionListener) {
            listener = (OnDeviceListInteractionListener) context;
            listener.attachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public Loader<List<OrmDevice>> onCreateLoader(int id, Bundle args) {
        return new DeviceLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<OrmDevice>> loader, List<OrmDevice> data) {
        // A null result leaves the current adapter in place.
        if (data != null) {
            Logger.logAnalyticsEventWithIntAttribute(TAG, "Devices Loaded", "Number", data.size());
            List<DeviceWrapper> devices = new ArrayList<>();
            for (OrmDevice device : data) {
                devices.add(new DeviceWrapper(device));
            }
            // Each load installs a new adapter over a new list, with this fragment as the
            // long-click listener.
            recyclerView.setAdapter(new DeviceAdapter(devices, this));
            if (data.isEmpty()) {
                // Only an empty result schedules the check. A later non-empty load leaves an
                // earlier pending check in place, and that check then sees items and does nothing.
                handler.postDelayed(emptyListRunnable, 500L);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // After a reset the list shows no rows but still has an adapter.
        recyclerView.setAdapter(new DeviceAdapter(new ArrayList<DeviceWrapper>(), this));
    }

    @Override
    public void onDeviceLongClick(final DeviceWrapper device, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_settings_black_24dp)
                .setTitle(R.string.context_title)
                .setItems(R.array.context_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into R.array.context_options, so 0 must be Edit and 1
                        // Delete in that array; any other index does nothing.
                        switch (which) {
                            case 0: // EDIT
                                Logger.logAnalyticsEventWithAttribute(TAG, "Device Item Dialog", "Selection", "Edit");
                                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                                // The device is passed as extra "item", and the result returns to
                                // the hosting activity under request code REQUEST_CODE_DEVICE.
                                intent.putExtra("item", device);
                                getActivity().startActivityForResult(intent, AddDeviceActivity.REQUEST_CODE_DEVICE);
                                break;
                            case 1: // DELETE
                                Logger.logAnalyticsEventWithAttribute(TAG, "Device Item Dialog", "Selection", "Delete");
                                confirmDelete(device, position);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logAnalyticsEventWithAttribute(TAG, "Device Item Dialog", "Selection", "Cancel");
                    }
                });
        builder.show();
    }

    @Override
    public void onDeleteFinished(int itemPosition, String deviceName) {
        // Uses the same loader id as onResume and forces a reload, so the list is rebuilt without
        // the deleted device.
        getActivity().getSupportLoaderManager().initLoader(DeviceLoader.TAG.hashCode(), null, this).forceLoad();
        Toast.makeText(getContext(), String.format(getResources().getString(R.string.format_deleted), deviceName), Toast.LENGTH_SHORT).show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDeviceListInteractionListener {
        void attachFragment(DeviceListFragment fragment);

        void onEmptyList();
    }
}
