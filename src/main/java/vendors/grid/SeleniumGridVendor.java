package vendors.grid;

import org.openqa.selenium.MutableCapabilities;

/**
 * Vendor for a plain Selenium grid: the session is named after the test.
 */
public class SeleniumGridVendor {

    public static final String NAME = "name";

    public void addCapibilities(TestInfo testInfo, MutableCapabilities capabilities) {
        capabilities.setCapability(NAME, testInfo.getTestname());
    }
}
