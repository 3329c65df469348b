/*
 * Looks up test data strings by key: a system property with that key wins, otherwise the entry
 * from testdata.properties, which is read once when the class initialises. Enum keys are looked up
 * by their constant name, so AllureTextEnum.Click reads the key Click.
 */
package lanraVik.ch.selenium.framework.dataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import lanraVik.ch.selenium.framework.allure.AllureTextEnum;

/**
 * Test data read once from testdata.properties on the classpath. A system property of the same
 * name overrides an entry.
 */
public class TestDataProvider {

    public static final String TEST_DATA_FILE = "/testdata.properties";

    private static final Properties TEST_DATA = loadTestData();

    public static String getTestData(String key) {
        // Returns null when neither source has the key.
        return System.getProperty(key, TEST_DATA.getProperty(key));
    }

    public static String getTestData(AllureTextEnum allureText) {
        return getTestData(allureText.name());
    }

    private static Properties loadTestData() {
        Properties properties = new Properties();
        try (InputStream inputStream = TestDataProvider.class.getResourceAsStream(TEST_DATA_FILE)) {
            properties.load(inputStream);
        } catch (IOException e) {
            // A read failure fails class initialisation, so every later lookup fails too.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
