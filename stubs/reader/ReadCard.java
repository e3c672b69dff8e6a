/*
 * The start run: builds IdcardActivity under Robolectric, with a CardReader holding a card named by
 * -Dcard=NAME (none given: no reader), and prints what the screen shows and how many lines the log
 * file holds. Run it with `mvn -q test -Dtest=ReadCard -Dcard=NAME`, the decoding server (or
 * DecodeServer) listening on the server_port setting.
 */
package reader;

import android.widget.TextView;
import com.lanvovel.idcard.IdcardActivity;
import com.lanvovel.idcard.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReader.class)
public class ReadCard
{
    @Test
    public void read() throws Exception {
        final String card = System.getProperty("card");
        if (card != null) {
            CardReader.attach(card);
        }
        final IdcardActivity activity = Robolectric.buildActivity(IdcardActivity.class).setup().get();
        System.out.println("Screen: " + ((TextView)activity.findViewById(R.id.result)).getText().toString().trim());
        final File log = new File(activity.getFilesDir(), "idcard.log");
        System.out.println("Log lines: " + (log.exists() ? Files.readAllLines(log.toPath()).size() : 0));
    }
}
