/*
 * Stand-in for the USB ID card reader, a device: a Robolectric shadow of UsbDeviceConnection,
 * given with @Config(shadows = CardReader.class). attach(name) plugs in a reader with a bulk OUT
 * (0x01) and a bulk IN (0x81) endpoint, holding a card whose blocks are 214 bytes, 256 bytes of
 * text starting with the name, and a 1024-byte photo. Each write queues the reader's next step;
 * snd1[0] restarts it. Reads take the next queued 64-byte packet, or give -1 after a short wait.
 */
package reader;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Replaces UsbDeviceConnection.bulkTransfer with a scripted reader whose card, queue and step
 * counter are static, so every connection in one run shares the same reader state.
 */
@Implements(UsbDeviceConnection.class)
public class CardReader extends ShadowUsbDeviceConnection
{
    // the card's 30 data packets, in 15 pairs
    private static final byte[][] card = new byte[30][];
    private static final ArrayDeque<byte[]> queued = new ArrayDeque<>();
    private static int step;

    public static void attach(final String name) {
        final UsbInterface intf = new UsbInterface(0, 0, "reader", 0, 0, 0);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        final UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 0);
        config.setInterfaces(new Parcelable[] {intf});
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0, 0, 0, 0, 0, null, "ID card reader", "1",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                public String getSerial(final String packageName) {
                    return "1";
                }
            });
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);

        final byte[] text = new byte[256];
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, text, 0, Math.min(30, nameBytes.length));
        final byte[][] blocks = {filler(214), text, filler(1024)};
        final int[] rows = {5, 7, 18};
        int row = 0;
        for (int b = 0; b < 3; ++b) {
            for (int r = 0, from = 0; r < rows[b]; ++r, ++row) {
                final int len = blocks[b].length / rows[b] + (r < blocks[b].length % rows[b] ? 1 : 0);
                final byte[] p = new byte[64];
                p[0] = 0x67;
                p[1] = (byte)(row % 2 == 0 ? 0x40 : row == 29 ? 0x43 : 0x42);
                p[2] = (byte)(row % 2 == 0 ? 0x10 : 0x11);
                p[3] = (byte)(row % 2 == 0 ? len : len + 3);
                System.arraycopy(blocks[b], from, p, 4, len);
                from += len;
                card[row] = p;
            }
        }
        step = 0;
        queued.clear();
    }

    private static byte[] filler(final int n) {
        final byte[] b = new byte[n];
        for (int k = 0; k < n; ++k) {
            b[k] = (byte)(k * 7);
        }
        return b;
    }

    /** 67 len 00 len, then len bytes starting with first. */
    private static byte[] packet(final int len, final int first) {
        final byte[] p = new byte[64];
        p[0] = 0x67;
        p[1] = (byte)len;
        p[3] = (byte)len;
        System.arraycopy(filler(len), 0, p, 4, len);
        p[4] = (byte)first;
        return p;
    }

    /**
     * The timeout argument is ignored here: with nothing queued, a read gives -1 after a fixed 20
     * ms sleep, unlike Android's bulkTransfer, which waits up to timeout milliseconds for data.
     */
    @Implementation
    protected int bulkTransfer(final UsbEndpoint endpoint, final byte[] buffer, final int length, final int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (buffer[0] == 0x38 && buffer[4] == 0) {
                step = 0;
                queued.clear();
            }
            if (step == 0) {
                queued.add(packet(0x0D, 0x50));
            }
            else if (step == 1) {
                queued.add(packet(0x23, 0));
            }
            else if (step == 2 || step == 3) {
                queued.add(packet(0x0B, 0));
            }
            else if (step < 19) {
                queued.add(card[2 * (step - 4)]);
                queued.add(card[2 * (step - 4) + 1]);
            }
            ++step;
            return length;
        }
        final byte[] p = queued.poll();
        if (p == null) {
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        System.arraycopy(p, 0, buffer, 0, Math.min(length, 64));
        return Math.min(length, 64);
    }
}
