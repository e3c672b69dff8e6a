/*
 * Builds IdcardActivity under Robolectric, with CardReader shadowing UsbDeviceConnection, and
 * checks the text in the result view after setup. The three screen tests differ only in whether a
 * reader is attached and whether DecodeServer listens. The last test calls IdcardHandler's private
 * static appendPayload by reflection.
 */
package com.lanvovel.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import reader.CardReader;
import server.DecodeServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReader.class)
public class IdcardActivityTest
{
    private static IdcardActivity start() {
        return Robolectric.buildActivity(IdcardActivity.class).setup().get();
    }

    private static String screen(final IdcardActivity activity) {
        return ((TextView)activity.findViewById(R.id.result)).getText().toString().trim();
    }

    @Test
    public void readsTheCardAndShowsTheNameThatTheServerReturns() throws Exception {
        // The port comes from the app's server_port resource, and try-with-resources closes the
        // server when the test ends.
        try (DecodeServer server = DecodeServer.start(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port))) {
            CardReader.attach("LI SI");
            final IdcardActivity activity = start();
            assertEquals("LI SI", screen(activity));
            final String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "idcard.log").toPath()));
            // The first packet written must be USBConstants.snd1[0], which starts 38 01 00 01 00
            // 00 00.
            assertTrue(log.contains("pass firstprocess write usb data=38 01 00 01 00 00 00"));
        }
    }

    @Test
    public void showsReadFailedWhenTheServerIsDown() {
        CardReader.attach("LI SI");
        // No DecodeServer is started here, so nothing answers on the server port.
        assertEquals("Read failed", screen(start()));
    }

    @Test
    public void showsNoReaderWhenNoneIsAttached() {
        assertEquals("No reader attached", screen(start()));
    }

    @Test
    public void appendPayloadTakesTheLengthByRowKindAndRejectsWhatDoesNotFit() throws Exception {
        // setAccessible lets invoke reach the private method, and the null receiver works because
        // it is static.
        final Method append = IdcardHandler.class.getDeclaredMethod("appendPayload", byte[].class, byte[].class, int.class);
        append.setAccessible(true);
        final byte[] dest = new byte[8];
        // byte 2 = 16: byte 3 bytes
        assertEquals(5, append.invoke(null, new byte[] {0x67, 0x40, 16, 3, 1, 2, 3, 0}, dest, 2));
        // Bytes 1, 2, 3 land at dest[2..4], so the result is 2 + 3 = 5.
        assertEquals(3, dest[4]);
        // any other row: three fewer
        assertEquals(2, append.invoke(null, new byte[] {0x67, 0x42, 17, 5, 9, 8, 7}, dest, 0));
        // 5 - 3 = 2 bytes (9 and 8) go to dest[0..1], and the result is 0 + 2.
        assertEquals(8, dest[1]);
        // A length of 200 cannot fit in the 8-byte dest.
        assertEquals(-1, append.invoke(null, new byte[] {0x67, 0x40, 16, (byte)200, 0, 0}, dest, 0));
        // The length is 3, but only two bytes follow the 4-byte header.
        assertEquals(-1, append.invoke(null, new byte[] {0x67, 0x40, 16, 3, 0, 0}, dest, 0));
        // Offset 6 plus 3 bytes runs past the end of dest.
        assertEquals(-1, append.invoke(null, new byte[] {0x67, 0x40, 16, 3, 0, 0, 0}, dest, 6));
    }
}
