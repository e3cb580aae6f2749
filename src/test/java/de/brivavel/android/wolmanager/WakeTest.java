package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import de.brivavel.android.wolmanager.model.orm.DaoSession;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.group.GroupListFragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each device is a UDP socket of the test's on loopback. A wake sends for 10 s by design.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {

    /**
     * Field initializers run for each test instance, so every test gets its own sockets and the
     * DAO session of the current App.
     */
    private final DaoSession session = App.getInstance().getDaoSession();
    private final DatagramSocket first = listen();
    private final DatagramSocket second = listen();

    private static DatagramSocket listen() {
        try {
            // Port 0 binds a free port on loopback; that port becomes the stored device's port.
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // The 5 s timeout bounds each receive, so a packet that never arrives fails the test
            // with a timeout instead of hanging it.
            socket.setSoTimeout(5000);
            return socket;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void close() {
        first.close();
        second.close();
    }

    private long store(String name, String mac, DatagramSocket socket, boolean instant) {
        // A null id lets the DAO assign the row id, which insert returns and the group test uses
        // as the join key.
        return session.getOrmDeviceDao().insert(new OrmDevice(null, name, "127.0.0.1", mac, socket.getLocalPort(), 0, instant));
    }

    /**
     * Six 0xFF, then the MAC's six bytes sixteen times.
     */
    private static void assertMagicPacket(DatagramSocket socket, int... mac) throws Exception {
        // The 200-byte buffer is larger than 102, so a longer packet shows up as a length mismatch
        // instead of being cut to fit.
        DatagramPacket packet = new DatagramPacket(new byte[200], 200);
        socket.receive(packet);
        byte[] expected = new byte[102];
        Arrays.fill(expected, 0, 6, (byte) 0xff);
        // Bytes 6 to 101 repeat the MAC: i=6 gives mac[0], i=11 gives mac[5], i=12 gives mac[0]
        // again, so 16 repeats fill 96 bytes.
        for (int i = 6; i < 102; i++) {
            expected[i] = (byte) mac[(i - 6) % 6];
        }
        // Only the received length is compared, so the unused bytes at the end of the buffer do
        // not count.
        assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    @Test
    public void tappingTheDeviceIconSendsTheMagicPacketToItsPort() throws Exception {
        store("NAS", "00:11:22:aa:bb:cc", first, false);
        MainActivity main = Screen.start();
        // holder lays the list out so row 0 exists; img_instant is that row's clickable icon.
        ImageView icon = (ImageView) Screen.holder(Screen.rows(Screen.deviceList(main)), 0).itemView.findViewById(R.id.img_instant);
        icon.performClick();

        // After the tap the icon shows the green power drawable; getCreatedFromResId reports which
        // resource it was created from.
        assertEquals(R.drawable.ic_power_settings_new_green_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertMagicPacket(first, 0x00, 0x11, 0x22, 0xaa, 0xbb, 0xcc);
        // The toast appears only after sending ends, so the wait allows 20 s, longer than the 10 s
        // of sending.
        Screen.waitFor(() -> "Magic packet sent to NAS".equals(ShadowToast.getTextOfLatestToast()), 20);
    }

    @Test
    public void launchWakesTheDevicesWithTheInstantFlag() throws Exception {
        store("PC", "01:02:03:04:05:06", first, true);
        store("TV", "0a:0b:0c:0d:0e:0f", second, false);
        // No tap here: launching alone must send to the device whose instant flag is set.
        Screen.start();

        assertMagicPacket(first, 1, 2, 3, 4, 5, 6);
        Screen.waitFor(() -> "Magic packet sent to PC".equals(ShadowToast.getTextOfLatestToast()), 20);
        // A datagram already sent to TV would be queued in the socket, so a short 100 ms receive
        // is enough to prove none came.
        second.setSoTimeout(100);
        try {
            second.receive(new DatagramPacket(new byte[200], 200));
            throw new AssertionError("a device without the instant flag was woken");
        } catch (java.net.SocketTimeoutException expected) {
            // not woken
        }
    }

    @Test
    public void tappingTheGroupIconWakesEachMember() throws Exception {
        long pc = store("PC", "01:02:03:04:05:06", first, false);
        long tv = store("TV", "0a:0b:0c:0d:0e:0f", second, false);
        // The group is stored with its instant flag off, so launching wakes neither member and
        // only the tap below does.
        long group = session.getOrmGroupDao().insert(new OrmGroup(null, "Office", false, 0));
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, group, pc));
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, group, tv));
        MainActivity main = Screen.start();
        // The group list loads separately from the device list, and the device list is all that
        // Screen.start waits for.
        Screen.waitFor(() -> Screen.list(main, GroupListFragment.class) != null
                && Screen.list(main, GroupListFragment.class).getAdapter() != null, 10);

        Screen.holder(Screen.rows(Screen.list(main, GroupListFragment.class)), 0).itemView
                .findViewById(R.id.img_instant).performClick();
        assertMagicPacket(first, 1, 2, 3, 4, 5, 6);
        // TV's packet can come later than the default 5 s allows, because the members are woken in
        // turn, so the timeout is raised to 15 s.
        second.setSoTimeout(15000);
        assertMagicPacket(second, 10, 11, 12, 13, 14, 15);
        // The latest toast names TV, the member that is woken last.
        Screen.waitFor(() -> "Magic packet sent to TV".equals(ShadowToast.getTextOfLatestToast()), 20);
    }
}
