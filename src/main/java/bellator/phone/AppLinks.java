package bellator.phone;

import android.net.Uri;

/**
 * Web page addresses used by the application.
 */
final class AppLinks {
    /** Home page URL of this application. */
    static final Uri HOME_URL = Uri.parse("http://www.vendor.example/bellator/android.html");

    /** FAQ page URL of this application. */
    static final Uri FAQ_URL = Uri.parse("http://www.vendor.example/bellator/android_faq.html");

    /** Drivers page URL of this application. */
    static final Uri DRIVERS_URL = Uri.parse("http://www.vendor.example/bellator/drivers.html");
}
