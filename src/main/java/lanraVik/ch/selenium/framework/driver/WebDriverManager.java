/*
 * Wraps the driver from WebDriverFactory in an EventFiringWebDriver with the Allure event listener
 * registered, and keeps the wrapper per thread. getWebdriver then returns the last driver created
 * on the calling thread, or null before any.
 */
package lanraVik.ch.selenium.framework.driver;

import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.events.EventFiringWebDriver;

import lanraVik.ch.selenium.framework.listeners.webdriver.WebDriverEventListener;

import vendors.grid.TestInfo;

/**
 * Creates a session through WebDriverFactory with the Allure listener registered, and keeps it
 * for the calling thread.
 */
public class WebDriverManager {

    private static final ThreadLocal<WebDriver> WEBDRIVER = new ThreadLocal<>();

    public static WebDriver createWebdriver(String browserName, String browserVersion, Map<String, String> capibilitiesMetadata, TestInfo testInfo) {
        EventFiringWebDriver driver = new EventFiringWebDriver(
                WebDriverFactory.createDriver(browserName, browserVersion, capibilitiesMetadata, testInfo));
        driver.register(new WebDriverEventListener());
        // Storing the wrapper, not the raw driver, keeps later lookups reporting events; a second
        // call replaces the stored driver without quitting it.
        WEBDRIVER.set(driver);
        return driver;
    }

    public static WebDriver getWebdriver() {
        return WEBDRIVER.get();
    }
}
