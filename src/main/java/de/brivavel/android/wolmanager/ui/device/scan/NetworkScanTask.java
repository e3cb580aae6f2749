/*
 * Base for background scans: the owning fragment sets an inclusive address range, a subclass does
 * the scanning in doInBackground, and the UI-thread callbacks forward each published host to
 * addDevice. Exactly one of onPostExecute or onCancelled ends each run and calls stopDiscovering.
 * A weak reference lets the fragment be collected while a scan is still running.
 */
package de.brivavel.android.wolmanager.ui.device.scan;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.wake.MacVendorService;
import de.brivavel.android.wolmanager.ui.device.NetworkScanFragment;
import de.brivavel.android.wolmanager.ui.device.scan.net.DiscoveredHost;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class NetworkScanTask extends AsyncTask<Void, DiscoveredHost, Void> {

    protected final WeakReference<NetworkScanFragment> fragmentRef;

    /**
     * Left for subclasses to track progress.
     */
    protected int completed = 0;

    protected long networkAddress;
    protected long startAddress = 0;
    protected long endAddress = 0;
    protected long hostCount = 0;

    public NetworkScanTask(NetworkScanFragment fragment) {
        super();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public void setRange(long networkAddress, long startAddress, long endAddress) {
        this.networkAddress = networkAddress;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    @Override
    protected void onCancelled() {
        // The fragment may already be gone when the cancelled run finishes, so every callback
        // checks the reference.
        if (fragmentRef != null) {
            NetworkScanFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.stopDiscovering();
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        // The range is inclusive, so .1 to .254 gives 254.
        this.hostCount = endAddress - startAddress + 1;
    }

    @Override
    protected void onProgressUpdate(DiscoveredHost... detectedHosts) {
        if (fragmentRef != null) {
            NetworkScanFragment fragment = fragmentRef.get();
            // Hosts delivered after cancel are dropped, since stopDiscovering has already run or
            // will run.
            if (fragment != null && !isCancelled()) {
                if (detectedHosts[0] != null)
                    fragment.addDevice(detectedHosts[0]);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (fragmentRef != null) {
            NetworkScanFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.stopDiscovering();
            }
        }
    }

    /**
     * A blocking network call, so it belongs on the background thread. The reply is read as a
     * plain String, body() is null for an unsuccessful response, and network failures throw
     * IOException. The service's address is the setting vendor_api_url.
     */
    protected String lookupVendor(String deviceAddress) throws IOException {
        // A new client is built on every call, so a changed vendor_api_url setting takes effect on
        // the next lookup.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                        .getString("vendor_api_url", "http://api.macvendors.com"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        MacVendorService api = retrofit.create(MacVendorService.class);
        return api.lookupVendor(deviceAddress).execute().body();
    }
}
