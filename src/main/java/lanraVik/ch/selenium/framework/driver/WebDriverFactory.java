/*
 * Builds a WebDriver, either a local browser driver or a RemoteWebDriver against a grid, chosen by
 * the env system property. On the remote path, capabilities are layered in order: browser
 * defaults, vendor additions, comma-separated config from test data, then per-test metadata, so
 * later layers overwrite earlier keys. Both paths print the capabilities, then move the window to
 * the origin and maximize it.
 */
package lanraVik.ch.selenium.framework.driver;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import lanraVik.ch.selenium.framework.dataLoader.TestDataProvider;

import vendors.grid.TestInfo;
import vendors.grid.VendorProvider;

/**
 * WebDriver initialization logic is encapsulated in this class.
 */
public class WebDriverFactory {

    /**
     * System property holding the grid base address; WD_HUB is appended to it to form the
     * endpoint.
     */
    public static final String REMOTE_GRID_URL = "remote.grid.url";
    public static final String CAPABILITIES = "capabilities";
    public static final String ENV = "env";

    public static final String WD_HUB = "/wd/hub";
    public static final String EDGE = "edge";

    public static final String CHROME_BINARY = "chromeBinary";

    /**
     * Compared ignoring case with the env property; any other value, including an unset property,
     * selects the remote grid path.
     */
    public static String ENV_LOCAL = "local";

    public final static String FIREFOX = "firefox";
    public final static String CHROME = "chrome";
    /**
     * Browser names are matched by a case-sensitive switch, so callers must pass these exact
     * strings, including the space here.
     */
    public final static String INTERNET_EXPLORER = "internet explorer";

    /**
     * browserVersion, testInfo and capibilitiesMetadata are used only on the remote path, where
     * metadata is applied last and wins on equal keys. A null browserName throws
     * NullPointerException in the string switch.
     */
    public static WebDriver createDriver(String browserName, String browserVersion, Map<String, String> capibilitiesMetadata, TestInfo testInfo) {
        String env  = System.getProperty(ENV);
        final WebDriver driver;

        // equalsIgnoreCase returns false for null, so env=LOCAL runs locally but an absent env
        // goes to the grid.
        if(ENV_LOCAL.equalsIgnoreCase(env)){

            switch (browserName) {
                case FIREFOX:
                    FirefoxOptions firefoxOptions = new FirefoxOptions();
                    firefoxOptions.setCapability("acceptInsecureCerts", true);
                    firefoxOptions.setCapability("marionette", true);
                    driver = new FirefoxDriver(firefoxOptions);
                    break;
                case CHROME:
                    ChromeOptions chromeOptions = new ChromeOptions();
                    chromeOptions.setExperimentalOption("useAutomationExtension", false);
                    // The binary path is set only when test data supplies a non-empty value;
                    // otherwise no binary is set on the options.
                    if (!Strings.isNullOrEmpty(TestDataProvider.getTestData(CHROME_BINARY))) {
                        chromeOptions.setBinary(TestDataProvider.getTestData(CHROME_BINARY));
                    }
                    driver = new ChromeDriver(chromeOptions);
                    break;
                case INTERNET_EXPLORER:
                    DesiredCapabilities desiredCapabilities = DesiredCapabilities.internetExplorer();
                    desiredCapabilities.setCapability("ignoreProtectedModeSettings", true);
                    desiredCapabilities.setCapability("ignoreZoomSetting", true);
                    desiredCapabilities.setCapability("elementScrollBehavior", 1);
                    desiredCapabilities.setCapability("nativeEvents", false);
                    // The IE settings are collected in DesiredCapabilities first and passed to the
                    // options constructor so they carry over to the driver.
                    InternetExplorerOptions internetExplorerOptions = new InternetExplorerOptions(desiredCapabilities);
                    driver = new InternetExplorerDriver(internetExplorerOptions);
                    break;
                case EDGE:
                    DesiredCapabilities desiredCapabilitiesEdge = DesiredCapabilities.edge();
                    desiredCapabilitiesEdge.setCapability("ignoreProtectedModeSettings", true);
                    EdgeOptions edgeOptions = new EdgeOptions();
                    edgeOptions.merge(desiredCapabilitiesEdge);
                    driver = new EdgeDriver(edgeOptions);
                    break;
                default:
                    throw new RuntimeException("Browser " + browserName + " is not available on local platform ");
            }
        } else {
            final MutableCapabilities options;

            switch (browserName) {
                case CHROME:
                    options = new ChromeOptions();
                    break;
                case FIREFOX:
                    options = new FirefoxOptions();
                    break;
                case EDGE:
                    options = new EdgeOptions();
                    break;
                case INTERNET_EXPLORER:
                    options = new InternetExplorerOptions();
                    break;
                default:
                    throw new RuntimeException("Browser " + browserName + " is not supported in the Selenium toolkit");
            }

            // A null or empty version leaves the capability unset, so no version constraint is
            // sent.
            if (!Strings.isNullOrEmpty(browserVersion)) {
                options.setCapability("browserVersion", browserVersion);
            }
            options.setCapability("acceptInsecureCerts", true);

            // Vendor capabilities go in before the config and metadata layers, so those layers can
            // overwrite any key the vendor sets.
            VendorProvider.getVendor().addCapibilities(testInfo, options);

            setConfigCapibilities(options);
            setWebTestAnnotationCapibilities(options, capibilitiesMetadata);

            // The endpoint is the property value plus /wd/hub; if the property is unset the string
            // starts with null, which has no protocol, so createRemoteDriver throws a
            // RuntimeException.
            driver = createRemoteDriver(System.getProperty(REMOTE_GRID_URL) + WD_HUB, options);
        }

        // The cast holds on both paths because the local Firefox, Chrome, IE and Edge drivers are
        // RemoteWebDriver subclasses; the capabilities go to standard output.
        System.out.println(((RemoteWebDriver) driver).getCapabilities().toString());
        setWindowSizeFullscreen(driver);

        return driver;
    }

    /**
     * Only the exact lowercase strings true and false become Boolean capabilities; anything else,
     * such as TRUE or 30, is set as a String. A null or empty map leaves the capabilities
     * unchanged.
     */
    private static void setWebTestAnnotationCapibilities(MutableCapabilities capabilities, Map<String, String> capibilitiesMetadata) {
        if (capibilitiesMetadata != null && !capibilitiesMetadata.isEmpty()) {
            capibilitiesMetadata.forEach((key, value) -> {
                if (value.equals("true") || value.equals("false")) {
                    capabilities.setCapability(key, Boolean.parseBoolean(value));
                } else {
                    capabilities.setCapability(key, value);
                }
            });
        }
    }


    /**
     * Parses the test data value with Guava's map splitter, e.g. a=true,b=smoke sets a Boolean
     * true and the String smoke. Nothing is trimmed, and an entry without = or a repeated key
     * makes the splitter throw IllegalArgumentException. Nothing is set when the value is null or
     * empty.
     */
    private static void setConfigCapibilities(MutableCapabilities capabilities) {
        if(!Strings.isNullOrEmpty(TestDataProvider.getTestData(CAPABILITIES))) {
            Map<String, String> map = ImmutableMap.copyOf(Splitter.on(",").withKeyValueSeparator("=").split(TestDataProvider.getTestData(CAPABILITIES)));
            map.forEach((key, value) -> {
                if (value.equals("true") || value.equals("false")) {
                    capabilities.setCapability(key, Boolean.parseBoolean(value));
                } else {
                    capabilities.setCapability(key, value);
                }
            });
        }
    }

    /**
     * Wraps the checked MalformedURLException in a RuntimeException carrying the url and the cause
     * message, so createDriver needs no throws clause.
     */
    private static RemoteWebDriver createRemoteDriver(String url, MutableCapabilities desiredCapabilities) {
        try {
            return new RemoteWebDriver(new URL(url), desiredCapabilities);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to create Remotewebdriver for grid url:" + url + " message:"
                    + e.getMessage());
        }
    }

    private static void setWindowSizeFullscreen(WebDriver driver) {

        // first move the window to x = 0, y = 0, then maximize it
        driver.manage().window().setPosition(new Point(0, 0));
        driver.manage().window().maximize();
    }

}
