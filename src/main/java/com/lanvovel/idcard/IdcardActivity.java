package com.lanvovel.idcard;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * Opens the USB ID card reader and the connection to the decoding server, then starts one read
 * on its handler, IdcardHandler, which runs on the main thread.
 */
public class IdcardActivity extends Activity
{
    UsbDeviceConnection myDeviceConnection;
    // Named from the reader's side: the handler writes to epIn (USB_DIR_OUT) and reads from
    // epOut (USB_DIR_IN).
    UsbEndpoint epIn;
    UsbEndpoint epOut;
    int quitflag;
    static String recvfilename;
    Handler mHandler = new IdcardHandler(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        // The handler talks to the server on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
        final UsbManager manager = (UsbManager)this.getSystemService(USB_SERVICE);
        final Iterator<UsbDevice> devices = manager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            ((TextView)this.findViewById(R.id.result)).setText(R.string.no_reader);
            return;
        }
        final UsbDevice device = devices.next();
        final UsbInterface intf = device.getInterface(0);
        for (int k = 0; k < intf.getEndpointCount(); ++k) {
            final UsbEndpoint ep = intf.getEndpoint(k);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                this.epIn = ep;
            }
            else {
                this.epOut = ep;
            }
        }
        this.myDeviceConnection = manager.openDevice(device);
        this.myDeviceConnection.claimInterface(intf, true);
        DoReadData.connect(this.getString(R.string.server_host), this.getResources().getInteger(R.integer.server_port));
        this.mHandler.sendEmptyMessage(1);
    }

    /** Appends one line to the log file in the app's files folder. */
    void writeFile(final String line) {
        try (FileWriter out = new FileWriter(new File(this.getFilesDir(), "idcard.log"), true)) {
            out.write(line + "\n");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void Enable4904() {
        this.write4904("1");
    }

    void Disable4904() {
        this.write4904("0");
    }

    /** Sets the reader's enable line; a failure is logged and the read goes on. */
    private void write4904(final String value) {
        try (FileWriter out = new FileWriter("/sys/class/gpio/gpio4904/value")) {
            out.write(value);
        }
        catch (IOException e) {
            this.writeFile("gpio4904 " + value + " failed: " + e);
        }
    }

    /** The bytes as two-digit upper-case hex, space-separated. */
    static String printHexString(final byte[] b) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The socket to the decoding server. */
    static class DoReadData
    {
        private static Socket socket;

        static void connect(final String host, final int port) {
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setSoTimeout(3000);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        static void sent(final byte[] buf, final int len) {
            try {
                socket.getOutputStream().write(buf, 0, len);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** Reads exactly len bytes; on any failure the first byte is -1 (0xFF). */
        static byte[] receive(final int len) {
            final byte[] buf = new byte[len];
            try {
                new DataInputStream(socket.getInputStream()).readFully(buf);
            }
            catch (IOException e) {
                buf[0] = -1;
            }
            return buf;
        }
    }
}
