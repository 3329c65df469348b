/*
 * Checks that values come from testdata.properties on the test classpath and that a system
 * property with the same key takes over.
 */
package lanraVik.ch.selenium.framework.dataLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lanraVik.ch.selenium.framework.allure.AllureTextEnum;
import lanraVik.ch.selenium.framework.driver.WebDriverFactory;

class TestDataProviderTest {

    @Test
    void readsTheTestDataFileAndASystemPropertyOverridesAnEntry() {
        assertEquals("Click on {0}", TestDataProvider.getTestData(AllureTextEnum.Click));
        assertEquals("", TestDataProvider.getTestData(WebDriverFactory.CAPABILITIES));
        System.setProperty(WebDriverFactory.CAPABILITIES, "build=local");
        try {
            assertEquals("build=local", TestDataProvider.getTestData(WebDriverFactory.CAPABILITIES));
        } finally {
            // Cleared in finally because every lookup reads system properties again, so the
            // override would leak into other tests.
            System.clearProperty(WebDriverFactory.CAPABILITIES);
        }
    }
}
