/*
 * Opens OpenPackage with view intents and checks which file names get a notice. A driver package
 * name matching OpenPackage's first pattern and a vendor driver file each show their own text.
 * Other names, a non-file scheme or an intent without data make the activity finish at once.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import eu.bellator.pro.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPackageTest {
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(OpenPackage.class, intent).setup().get();
    }

    private static Activity open(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** A name the first pattern matches: the pattern's literal prefix, read from the compiled class, and ".zip". */
    private static String driverPackageName() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the class file's constant strings appear
        // verbatim and string offsets match byte offsets.
        String text = new String(OpenPackage.class.getResourceAsStream("OpenPackage.class").readAllBytes(),
                StandardCharsets.ISO_8859_1);
        int end = text.indexOf("(\\.(exe|zip)|");
        int start = end;
        // Walks back from the start of the pattern's alternation group over letters, to where the
        // literal prefix begins.
        while (Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        return text.substring(start, end) + ".zip";
    }

    @Test
    public void matchingFileNamesShowTheirNotice() throws Exception {
        Activity driver = open("file:///sdcard/Download/" + driverPackageName());
        assertEquals(driver.getString(R.string.open_package),
                ((TextView) driver.findViewById(R.id.open_package)).getText().toString());
        Activity vendor = open("file:///sdcard/Download/SAMSUNG_USB_Driver_for_Mobile_Phones.exe");
        assertEquals(vendor.getString(R.string.open_package_vendor),
                ((TextView) vendor.findViewById(R.id.open_package)).getText().toString());
    }

    @Test
    public void otherNameSchemeOrNoDataClosesWithNoScreen() throws Exception {
        assertTrue(open("file:///sdcard/Download/other.zip").isFinishing());
        // The same matching name, under a content: URI, is refused as well.
        assertTrue(open("content://downloads/" + driverPackageName()).isFinishing());
        // An intent with no data also closes the activity.
        assertTrue(open(new Intent(Intent.ACTION_VIEW)).isFinishing());
    }
}
