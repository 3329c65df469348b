/*
 * Drives WebDriverFactory and WebDriverManager through the system properties they read. The tests
 * cover a local Chrome run whose binary is a wrapper script, a remote run against an in-process
 * standalone Selenium grid whose log lines are captured, and the exception messages for an
 * unsupported browser and an unset grid URL. clearProperties removes every property these tests
 * set after each one, so no test sees another's configuration.
 */
package lanraVik.ch.selenium.framework.driver;

import static lanraVik.ch.selenium.framework.driver.WebDriverFactory.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.grid.selenium.GridLauncherV3;
import org.openqa.grid.shared.Stoppable;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;

import vendors.grid.TestInfo;

class WebDriverFactoryTest {

    /**
     * Stub whose test name is expected to show up as the grid session's name capability.
     */
    static final TestInfo TEST_INFO = new TestInfo() {
        public String getTestname() {
            return "gridTest";
        }

        public Object getMetaKey() {
            return null;
        }
    };

    @AfterEach
    void clearProperties() {
        System.clearProperty(ENV);
        System.clearProperty(REMOTE_GRID_URL);
        System.clearProperty(CHROME_BINARY);
        System.clearProperty(CAPABILITIES);
    }

    @Test
    void localChromeStartsTheChromeBinaryAtTopLeft(@TempDir Path dir) throws IOException {
        Path started = dir.resolve("started");
        // The script touches a marker file and then runs headless chromium with the arguments it
        // was given, so the marker proves that the configured binary, not a default one, was
        // launched.
        Path binary = Files.write(dir.resolve("chromium"),
                ("#!/bin/sh\ntouch " + started + "\nexec chromium --headless --no-sandbox \"$@\"\n").getBytes());
        assertTrue(binary.toFile().setExecutable(true));
        System.setProperty(ENV, ENV_LOCAL);
        System.setProperty(CHROME_BINARY, binary.toString());

        WebDriver driver = WebDriverManager.createWebdriver(CHROME, null, null, null);
        try {
            assertSame(driver, WebDriverManager.getWebdriver());
            // The local window is expected at the top left.
            assertEquals(new Point(0, 0), driver.manage().window().getPosition());
            assertTrue(Files.exists(started));
        } finally {
            driver.quit();
        }
    }

    @Test
    void gridChromeCarriesVendorConfigAndMetadataCapabilities() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed so the grid can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(String.valueOf(record.getMessage()));
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Stoppable grid = new GridLauncherV3().launch(new String[] {"-role", "standalone", "-port", String.valueOf(port)});
        // Attached to the root logger to capture the grid's log messages, where the requested
        // capabilities appear.
        Logger.getLogger("").addHandler(handler);
        System.setProperty(REMOTE_GRID_URL, "http://localhost:" + port);
        // Comma-separated key=value pairs. The assertion expects tags to stay the string TRUE,
        // video to become boolean true, build to be overridden by the metadata value, and the
        // metadata string false to arrive as boolean false.
        System.setProperty(CAPABILITIES, "build=config,tags=TRUE,video=true");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("build", "metadata");
        metadata.put("acceptInsecureCerts", "false");
        try {
            // The standalone grid logs the requested version and does not match on it.
            WebDriverManager.createWebdriver(CHROME, "1", metadata, TEST_INFO).quit();
            assertTrue(logged.stream().anyMatch(message -> message.contains("\"browserVersion\": \"1\"")
                    && message.contains("\"acceptInsecureCerts\": false") && message.contains("\"build\": \"metadata\"")
                    && message.contains("\"name\": \"gridTest\"") && message.contains("\"tags\": \"TRUE\"")
                    && message.contains("\"video\": true")), logged::toString);
        } finally {
            // Removed in finally so the root logger stops collecting after this test.
            Logger.getLogger("").removeHandler(handler);
            grid.stop();
        }
    }

    @Test
    void unknownBrowsersAndAnUnsetGridUrlEndInRuntimeExceptions() {
        System.setProperty(ENV, ENV_LOCAL);
        // In the local environment the expected message ends with a space after "platform".
        assertEquals("Browser opera is not available on local platform ",
                assertThrows(RuntimeException.class, () -> createDriver("opera", null, null, null)).getMessage());
        // With ENV cleared, the same browser gets the toolkit-wide message instead.
        System.clearProperty(ENV);
        assertEquals("Browser opera is not supported in the Selenium toolkit",
                assertThrows(RuntimeException.class, () -> createDriver("opera", null, null, TEST_INFO)).getMessage());
        // No grid URL is set, so the message shows null joined to /wd/hub.
        assertTrue(assertThrows(RuntimeException.class, () -> createDriver(CHROME, null, null, TEST_INFO)).getMessage()
                .startsWith("Unable to create Remotewebdriver for grid url:null/wd/hub"));
    }
}
