/*
 * Runs an ID-card reading session from Handler messages. Message 1 runs firstprocess and, only if
 * it returns 1, secondprocess. Each is a USB exchange that reads 64-byte packets from epOut,
 * branches on their leading bytes, and answers either with entries of USBConstants.snd1 picked by
 * a local seq counter or with packets built from replies that come back through
 * IdcardActivity.DoReadData. Messages 7 and 8 put a failure string or IdcardActivity.recvfilename
 * in the result TextView. The two exchanges share state only through the activity: its USB
 * connection, endpoints, quitflag, mHandler and the static recvfilename.
 */
package com.lanvovel.idcard;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

class IdcardHandler extends Handler
{
    /**
     * Owner of every resource used here: the USB connection and endpoints, quitflag, mHandler, the
     * log writer and the Enable4904/Disable4904 calls.
     */
    final IdcardActivity activity;

    IdcardHandler(final IdcardActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Both process methods run synchronously inside this call, so this handler takes no other
     * message until they return (up to about 5 s and 25 s of loop budget, plus transfer timeouts).
     * Message values other than 1, 7 and 8 are ignored.
     */
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1:
                // firstprocess returns 1 only after forwarding its three blocks or on seeing
                // quitflag set; any other exit returns 0 and shows the failure text.
                if (this.firstprocess() == 1) {
                    this.secondprocess();
                }
                else {
                    // Posted through the activity's mHandler with no delay, so the failure text
                    // appears when that handler next handles its queue.
                    this.activity.mHandler.sendEmptyMessageDelayed(7, 0L);
                }
                break;
            case 7:
                ((TextView)this.activity.findViewById(R.id.result)).setText(R.string.read_fail);
                break;
            case 8:
                ((TextView)this.activity.findViewById(R.id.result)).setText(IdcardActivity.recvfilename);
                break;
        }
    }
    
    /**
     * Copies the payload of one stored packet, which starts at byte 4, into dest at offset and
     * returns the new end offset, or -1 without copying. The length is packet[3] when packet[2] is
     * 16 and packet[3] - 3 otherwise. For example, packet[2]=16 and packet[3]=60 copies bytes
     * 4..63 and returns offset+60, while packet[2]=17 and packet[3]=20 copies 17 bytes.
     */
    private static int appendPayload(final byte[] packet, final byte[] dest, final int offset) {
        // packet[3] is a signed byte, so values above 127 give a negative len. An all-zero row
        // gives 0 - 3 = -3; both cases are rejected below.
        final int len = (packet[2] == 16) ? packet[3] : packet[3] - 3;
        // For the 65-byte rows of sndbuf2, len may be at most 61. Running past dest also returns
        // -1, so callers end the exchange instead of throwing.
        if (len < 0 || offset < 0 || len > packet.length - 4 || offset + len > dest.length) {
            return -1;
        }
        System.arraycopy(packet, 4, dest, offset, len);
        return offset + len;
    }
    
    private int firstprocess() {
        int ret = 0;
        int seq = 1;
        int i = 0;
        int okflag = 0;
        int m = 0;
        // rcvbuf is reused for every read, so bytes past a short transfer keep data from earlier
        // packets.
        final byte[] rcvbuf = new byte[256];
        final byte[] sndbuf = new byte[1200];
        // Holds two 13-byte halves behind a 4-byte header, 30 bytes forwarded in all.
        final byte[] buf0b = new byte[256];
        // Stores up to 100 received packets of the 16/17 sequence. Rows are 65 bytes and start
        // zeroed, which appendPayload rejects.
        byte[][] sndbuf2 = new byte[100][65];
        this.activity.writeFile("pass firstprocess 1 time A:" + System.currentTimeMillis());
        // Waits 100 ms after Enable4904 before the first transfer; an interrupt is only printed
        // and the sequence goes on.
        this.activity.Enable4904();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.activity.writeFile("pass firstprocess 1 time B:" + System.currentTimeMillis());
        // Opens the exchange with snd1[0]; ret2 is only logged.
        final int ret2 = this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[0], 64, 2000);
        this.activity.writeFile("firstprocess 0 ret1=" + ret2);
        this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[0]));
        final long sendsntime = System.currentTimeMillis();
        this.activity.writeFile("pass firstprocess 1");
        // The budget is checked only at the top, so one pass can run beyond it by its transfer
        // timeouts (2000 ms each) and DoReadData calls.
        while (System.currentTimeMillis() - sendsntime <= 5000L) {
            if (okflag > 0) {
                return 1;
            }
            // secondprocess sets quitflag to 1. While it stays set, a later run returns 1 here on
            // the first pass without any exchange.
            if (this.activity.quitflag > 0) {
                return 1;
            }
            this.activity.writeFile("pass firstprocess 2");
            ret = this.activity.myDeviceConnection.bulkTransfer(this.activity.epOut, rcvbuf, 64, 2000);
            this.activity.writeFile("pass firstprocess read usb data=" + IdcardActivity.printHexString(rcvbuf));
            // A failed or timed-out read starts the next pass with seq unchanged.
            if (ret < 0) {
                continue;
            }
            if (rcvbuf[0] == 103 && rcvbuf[1] == 3 && rcvbuf[2] == 0 && rcvbuf[3] == 3 && rcvbuf[4] == 109) {
                this.activity.Disable4904();
                this.activity.Enable4904();
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[0], 64, 2000);
                this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[0]));
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 2 && rcvbuf[2] == 0 && rcvbuf[3] == 2 && rcvbuf[4] == 8) {
                seq = 2;
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[2], 64, 2000);
                this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[2]));
                ++seq;
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 13 && rcvbuf[2] == 0 && rcvbuf[3] == 13 && rcvbuf[4] == 80) {
                sndbuf[0] = 17;
                sndbuf[1] = 2;
                sndbuf[2] = 0;
                sndbuf[3] = 52;
                for (int s = 0; s < 15; ++s) {
                    sndbuf[s + 4] = rcvbuf[s + 2];
                }
                seq = 1;
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[1], 64, 2000);
                this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[1]));
                ++seq;
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 35 && rcvbuf[2] == 0 && rcvbuf[3] == 35) {
                for (int s = 0; s < 37; ++s) {
                    sndbuf[s + 4 + 15] = rcvbuf[s + 2];
                }
                this.activity.writeFile("pass firstprocess 67 23 0 bufsend=" + IdcardActivity.printHexString(sndbuf));
                IdcardActivity.DoReadData.sent(sndbuf, 56);
                this.activity.writeFile("pass firstprocess 67 23 1");
                // Bytes 4..18 of the 19-byte reply are wrapped in a packet with header 57,15,0,15
                // and sent back over epIn.
                final byte[] bufrecv = IdcardActivity.DoReadData.receive(19);
                this.activity.writeFile("pass firstprocess 67 23 2");
                // a first byte of 0xFF marks a failed receive
                if (bufrecv[0] != -1) {
                    this.activity.writeFile("pass firstprocess 67 23 3");
                    final byte[] wbuf = new byte[256];
                    for (int s2 = 0; s2 < 15; ++s2) {
                        wbuf[s2 + 4] = bufrecv[s2 + 4];
                    }
                    wbuf[0] = 57;
                    wbuf[1] = 15;
                    wbuf[2] = 0;
                    wbuf[3] = 15;
                    this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, wbuf, 64, 2000);
                    ++seq;
                    this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(wbuf));
                    this.activity.writeFile("pass firstprocess 67 23 4");
                }
                else {
                    // Returning 0 makes handleMessage show the failure text.
                    return 0;
                }
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 11 && rcvbuf[2] == 0 && rcvbuf[3] == 11) {
                if (m == 0) {
                    for (int s = 0; s < 13; ++s) {
                        buf0b[s + 4] = rcvbuf[s + 2];
                    }
                    // Returns 0 once the table is used up instead of indexing past snd1.
                    if (seq >= USBConstants.snd1.length) {
                        return 0;
                    }
                    this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[seq], 64, 2000);
                    this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[seq]));
                    ++seq;
                    ++m;
                }
                else {
                    for (int s = 0; s < 13; ++s) {
                        buf0b[s + 4 + 13] = rcvbuf[s + 2];
                    }
                    buf0b[0] = 18;
                    buf0b[1] = 2;
                    buf0b[2] = 0;
                    buf0b[3] = 26;
                    IdcardActivity.DoReadData.sent(buf0b, 30);
                    this.activity.writeFile("pass firstprocess 67 0b 0 buf670b000bA=" + IdcardActivity.printHexString(buf0b));
                    final byte[] bufrecv = IdcardActivity.DoReadData.receive(19);
                    this.activity.writeFile("pass firstprocess 67 0b 0 bufrecv=" + IdcardActivity.printHexString(bufrecv));
                    if (bufrecv[0] != -1) {
                        this.activity.writeFile("pass firstprocess 67 0b 0 222222222222");
                        final byte[] wbuf = new byte[256];
                        for (int s2 = 0; s2 < 15; ++s2) {
                            wbuf[s2 + 4] = bufrecv[s2 + 4];
                        }
                        wbuf[0] = 57;
                        wbuf[1] = 15;
                        wbuf[2] = 0;
                        wbuf[3] = 15;
                        this.activity.writeFile("pass firstprocess 67 0b 0 33333333333333");
                        this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, wbuf, 64, 2000);
                        this.activity.writeFile("pass firstprocess 67 0b 0 wbuf2=" + IdcardActivity.printHexString(wbuf));
                        ++seq;
                    }
                    else {
                        this.activity.writeFile("pass firstprocess 67 0b 0 111111");
                        return 0;
                    }
                }
            }
            else if (rcvbuf[0] == 103 && rcvbuf[2] == 16) {
                byte[] backbuf = new byte[256];
                for (int s = 0; s < 64; ++s) {
                    backbuf[s] = rcvbuf[s];
                }
                int rf_i = 0;
                while ((ret = this.activity.myDeviceConnection.bulkTransfer(this.activity.epOut, rcvbuf, 64, 2000)) < 0) {
                    if (ret < 0 && ++rf_i > 5) {
                        return 0;
                    }
                }
                this.activity.writeFile("pass firstprocess read usb data=" + IdcardActivity.printHexString(rcvbuf));
                // A following packet with byte 2 equal to 17 stores both packets as adjacent rows
                // i and i+1; the check makes sure both rows fit. Otherwise neither is stored, and
                // the second one is overwritten by the next read.
                if (rcvbuf[0] == 103 && rcvbuf[2] == 17) {
                    if (i + 2 > sndbuf2.length) {
                        return 0;
                    }
                    this.activity.writeFile("pass firstprocess sndbuf AAAAAAAAAAAAAA");
                    this.activity.writeFile("pass firstprocess sndbuf BBBBBBBBBBBBBB");
                    for (int s = 0; s < 64; ++s) {
                        sndbuf2[i][s] = backbuf[s];
                    }
                    ++i;
                    this.activity.writeFile("pass firstprocess sndbuf CCCCCCCCCCCCCC");
                    for (int s = 0; s < 64; ++s) {
                        sndbuf2[i][s] = rcvbuf[s];
                    }
                    ++i;
                    this.activity.writeFile("pass firstprocess sndbuf DDDDDDDDDDDDDD");
                }
                this.activity.writeFile("pass firstprocess sndbuf EEEEEEEEEEEEE, seq=" + seq);
                // Table sends stop at the end of snd1, but seq still increases below.
                if (seq < USBConstants.snd1.length) {
                    this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[seq], 64, 2000);
                    this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[seq]));
                }
                this.activity.writeFile("pass firstprocess sndbuf FFFFFFFFFFFFF");
                ++seq;
                // Collection ends when the newest stored row has bytes 103,67,17. If no pair was
                // stored on this pass, i-1 still names an older row.
                if (i > 0 && sndbuf2[i - 1][0] == 103 && sndbuf2[i - 1][1] == 67 && sndbuf2[i - 1][2] == 17) {
                    final byte[] firmwaredata = new byte[1024];
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11");
                    this.activity.Disable4904();
                    int n = 0;
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 AAAAAAAAAAA");
                    // packets 0..4 form the first block
                    for (int s = 0; s < 5; ++s) {
                        if (sndbuf2[s][2] == 16) {
                            this.activity.writeFile("pass firstprocess sndbuf 67 43 11 sndbuf[k][3]=" + sndbuf2[s][3]);
                        }
                        else {
                            this.activity.writeFile("pass firstprocess sndbuf 67 43 11 sndbuf[k][3]=" + (sndbuf2[s][3] - 3));
                        }
                        n = appendPayload(sndbuf2[s], firmwaredata, n);
                        if (n < 0) {
                            return 0;
                        }
                    }
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 BBBBBBBBBBBBBB");
                    // Block 1 has header 19,2,1,-38 followed by 0,-42 in bytes 4..5; its payload
                    // starts at sndbuf[6]. n is at most 5*61 = 305, so it fits both buffers.
                    sndbuf[0] = 19;
                    sndbuf[1] = 2;
                    sndbuf[2] = 1;
                    sndbuf[3] = -38;
                    sndbuf[4] = 0;
                    sndbuf[5] = -42;
                    for (int s = 0; s < n; ++s) {
                        sndbuf[s + 4 + 2] = firmwaredata[s];
                    }
                    int n2 = 0;
                    // packets 5..11 form the second block
                    for (int s = 5; s < 12; ++s) {
                        n2 = appendPayload(sndbuf2[s], firmwaredata, n2);
                        if (n2 < 0) {
                            return 0;
                        }
                    }
                    // Block 2 follows block 1 in the same buffer: bytes 1,0 at n+6 and n+7, then
                    // its payload from n+8, so the length sent is n+n2+8. For example, n=300 and
                    // n2=420 put the 1,0 at 306..307, the payload at 308..727, and 728 bytes are
                    // sent.
                    sndbuf[n + 4 + 2] = 1;
                    sndbuf[n + 4 + 3] = 0;
                    for (int s = 0; s < n2; ++s) {
                        sndbuf[s + 4 + 3 + n + 1] = firmwaredata[s];
                    }
                    this.activity.writeFile("pass firstprocess bufsend data=" + IdcardActivity.printHexString(sndbuf));
                    IdcardActivity.DoReadData.sent(sndbuf, n + n2 + 6 + 2);
                    // The 2-byte reply is only logged; nothing checks it.
                    final byte[] bufrecv = IdcardActivity.DoReadData.receive(2);
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 GGGGGGGGGGGG, bufrecv=" + IdcardActivity.printHexString(bufrecv));
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 IIIIIIIIIIIIII");
                    int n3 = 0;
                    // the remaining packets form the third block
                    for (int s = 12; s < i; ++s) {
                        n3 = appendPayload(sndbuf2[s], firmwaredata, n3);
                        if (n3 < 0) {
                            return 0;
                        }
                    }
                    // Header 20,1,4,2 then 4,0 in bytes 4..5; n3+6 bytes are sent, and bytes past
                    // that end keep earlier block data.
                    sndbuf[0] = 20;
                    sndbuf[1] = 1;
                    sndbuf[2] = 4;
                    sndbuf[3] = 2;
                    sndbuf[4] = 4;
                    sndbuf[5] = 0;
                    for (int s = 0; s < n3; ++s) {
                        sndbuf[s + 4 + 2] = firmwaredata[s];
                    }
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 SSSSSSSSSSS");
                    IdcardActivity.DoReadData.sent(sndbuf, n3 + 2 + 4);
                    final byte[] bufrecv2 = IdcardActivity.DoReadData.receive(2);
                    this.activity.writeFile("pass firstprocess sndbuf 67 43 11 JJJJJJJJJJJ, bufrecv=" + IdcardActivity.printHexString(bufrecv2));
                    // Success is returned at the top of the next pass.
                    okflag = 1;
                }
            }
            else {
                // Once collection has started, any other packet except one with bytes 103,3,0,3 is
                // stored as the next row; a full sndbuf2 returns 0.
                if (i > 0) {
                    final boolean equaflag = rcvbuf[0] == 103 && rcvbuf[1] == 3 && rcvbuf[2] == 0 && rcvbuf[3] == 3;
                    if (!equaflag) {
                        if (i >= sndbuf2.length) {
                            return 0;
                        }
                        for (int s = 0; s < 64; ++s) {
                            sndbuf2[i][s] = rcvbuf[s];
                        }
                        ++i;
                    }
                }
                // Every unmatched packet is answered with the next table entry; when the table
                // runs out, firstprocess returns 0.
                if (seq >= USBConstants.snd1.length) {
                    return 0;
                }
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[seq], 64, 2000);
                this.activity.writeFile("pass firstprocess 2 seq=" + seq);
                this.activity.writeFile("pass firstprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[seq]));
                ++seq;
            }
        }
        return 0;
    }
    
    private int secondprocess() {
        int ret = 0;
        int seq = 1;
        int m = 0;
        int okflag = 0;
        final byte[] rcvbuf = new byte[256];
        final byte[] sndbuf = new byte[1200];
        // Holds the 19-byte reply rebuilt from a 4-byte header and a 15-byte body.
        final byte[] bufrecv = new byte[65];
        final byte[] buf0b = new byte[256];
        final long sendsntime = System.currentTimeMillis();
        try {
            Thread.sleep(50L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.activity.Enable4904();
        try {
            Thread.sleep(50L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[0], 64, 2000);
        this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[0]));
        while (System.currentTimeMillis() - sendsntime <= 25000L) {
            if (okflag > 0) {
                // Sets quitflag to 1 and disables before waiting for the final 65-byte reply; a
                // failed receive is retried once.
                this.activity.quitflag = 1;
                this.activity.Disable4904();
                // a first byte of 0xFF marks a failed receive; retry once
                byte[] rcvdata = IdcardActivity.DoReadData.receive(65);
                if (rcvdata[0] == -1) {
                    rcvdata = IdcardActivity.DoReadData.receive(65);
                }
                if (rcvdata[0] == -1) {
                    this.activity.mHandler.sendEmptyMessageDelayed(7, 0L);
                    return 0;
                }
                // A first byte of 1 means bytes 1..30 are decoded as UTF-8 into recvfilename. Zero
                // bytes after the text stay in the string as NUL characters. If decoding throws,
                // recvfilename keeps its old value but message 8 is still posted.
                if (rcvdata[0] == 1) {
                    final byte[] recvfilebyte = new byte[30];
                    for (int index = 0; index < 30; ++index) {
                        recvfilebyte[index] = rcvdata[index + 1];
                    }
                    String recvfile;
                    try {
                        recvfile = new String(recvfilebyte, "UTF8");
                        Log.e("ERROR", "Socket recvmesg:" + recvfile);
                        IdcardActivity.recvfilename = recvfile;
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    this.activity.mHandler.sendEmptyMessageDelayed(8, 0L);
                    return 0;
                }
                else if (rcvdata[0] == 2) {
                    this.activity.mHandler.sendEmptyMessageDelayed(7, 0L);
                }
                else {
                    this.activity.mHandler.sendEmptyMessageDelayed(7, 0L);
                }
                return 0;
            }
            ret = this.activity.myDeviceConnection.bulkTransfer(this.activity.epOut, rcvbuf, 64, 2000);
            this.activity.writeFile("pass secondprocess read usb data=" + IdcardActivity.printHexString(rcvbuf));
            if (ret < 0) {
                continue;
            }
            // As in firstprocess, but with a 50 ms pause both between disable and enable and after
            // enable.
            if (rcvbuf[0] == 103 && rcvbuf[1] == 3 && rcvbuf[2] == 0 && rcvbuf[3] == 3 && rcvbuf[4] == 109) {
                this.activity.Disable4904();
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                this.activity.Enable4904();
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[0], 64, 2000);
                this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[0]));
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 2 && rcvbuf[2] == 0 && rcvbuf[3] == 2 && rcvbuf[4] == 8) {
                seq = 2;
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[2], 64, 2000);
                this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[2]));
                ++seq;
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 13 && rcvbuf[2] == 0 && rcvbuf[3] == 13 && rcvbuf[4] == 80) {
                sndbuf[0] = 17;
                sndbuf[1] = 2;
                sndbuf[2] = 0;
                sndbuf[3] = 52;
                for (int s = 0; s < 15; ++s) {
                    sndbuf[s + 4] = rcvbuf[s + 2];
                }
                seq = 1;
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[1], 64, 2000);
                this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[1]));
                ++seq;
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 35 && rcvbuf[2] == 0 && rcvbuf[3] == 35) {
                for (int s = 0; s < 37; ++s) {
                    sndbuf[s + 4 + 15] = rcvbuf[s + 2];
                }
                IdcardActivity.DoReadData.sent(sndbuf, 56);
                this.activity.writeFile("pass secondprocess bufsend data=" + IdcardActivity.printHexString(sndbuf));
                byte[] bufrecv2;
                // wait for the 00 01 00 00 header
                while (true) {
                    bufrecv2 = IdcardActivity.DoReadData.receive(4);
                    this.activity.writeFile("pass secondprocess bufrecv data=" + IdcardActivity.printHexString(bufrecv2));
                    if (bufrecv2[0] == -1) {
                        return 0;
                    }
                    if (bufrecv2[0] == 0 && bufrecv2[1] == 1 && bufrecv2[2] == 0 && bufrecv2[3] == 0) {
                        break;
                    }
                }
                // 15 more bytes complete the 19-byte reply, whose bytes 4..18 are sent back under
                // the 57,15,0,15 header as in firstprocess.
                final byte[] bufrecv3 = IdcardActivity.DoReadData.receive(15);
                this.activity.writeFile("pass secondprocess bufrecv1 data=" + IdcardActivity.printHexString(bufrecv3));
                if (bufrecv3[0] == -1) {
                    this.activity.mHandler.sendEmptyMessageDelayed(7, 0L);
                    return 0;
                }
                // bufrecv[0..3] come from the header and bufrecv[4..18] from bufrecv3[0..14].
                for (int s2 = 0; s2 < 19; ++s2) {
                    if (s2 < 4) {
                        bufrecv[s2] = bufrecv2[s2];
                    }
                    else {
                        bufrecv[s2] = bufrecv3[s2 - 4];
                    }
                }
                this.activity.writeFile("pass secondprocess bufrecv88 data=" + IdcardActivity.printHexString(bufrecv));
                final byte[] wbuf = new byte[256];
                for (int s3 = 0; s3 < 15; ++s3) {
                    wbuf[s3 + 4] = bufrecv[s3 + 4];
                }
                wbuf[0] = 57;
                wbuf[1] = 15;
                wbuf[2] = 0;
                wbuf[3] = 15;
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, wbuf, 64, 2000);
                this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(wbuf));
                ++seq;
            }
            else if (rcvbuf[0] == 103 && rcvbuf[1] == 11 && rcvbuf[2] == 0 && rcvbuf[3] == 11) {
                if (m == 0) {
                    for (int s = 0; s < 13; ++s) {
                        buf0b[s + 4] = rcvbuf[s + 2];
                    }
                    if (seq >= USBConstants.snd1.length) {
                        return 0;
                    }
                    this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[seq], 64, 2000);
                    this.activity.writeFile("pass secondprocess write usb data=" + IdcardActivity.printHexString(USBConstants.snd1[seq]));
                    ++seq;
                    ++m;
                }
                else {
                    for (int s = 0; s < 13; ++s) {
                        buf0b[s + 4 + 13] = rcvbuf[s + 2];
                    }
                    buf0b[0] = 18;
                    buf0b[1] = 2;
                    buf0b[2] = 0;
                    buf0b[3] = 26;
                    IdcardActivity.DoReadData.sent(buf0b, 30);
                    this.activity.writeFile("pass secondprocess buf670b000bA data=" + IdcardActivity.printHexString(buf0b));
                    okflag = 1;
                }
            }
            else if (rcvbuf[0] == 103 && rcvbuf[2] == 16) {
                // Reads the following packet and ends with 0 when it is the pair (byte 0 is 103 and
                // byte 2 is 17), as in firstprocess. Otherwise the loop goes on without a table send.
                if (this.activity.myDeviceConnection.bulkTransfer(this.activity.epOut, rcvbuf, 64, 2000) < 0) {
                    return 0;
                }
                if (rcvbuf[0] == 103 && rcvbuf[2] == 17) {
                    return 0;
                }
                continue;
            }
            else {
                if (seq >= USBConstants.snd1.length) {
                    return 0;
                }
                this.activity.myDeviceConnection.bulkTransfer(this.activity.epIn, USBConstants.snd1[seq], 64, 2000);
                ++seq;
            }
        }
        // Running out of the 25000 ms budget returns 0 without posting a result message.
        return 0;
    }
}
