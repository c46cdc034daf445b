/*
 * Drives Chrome running on an Android device through Selenium's ChromeDriver, implementing the
 * browser operations on one driver session held in a field. The constructor points Selenium at a
 * chromedriver executable through a system property and opens the session. close quits that
 * session and clears the field. Two static helpers, independent of any instance, start a
 * standalone chromedriver service on a free port and kill chromedriver processes by name.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.ProcessRunner;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeBrowserDriver implements BrowserDriver {
    private static Logger _log = LoggerFactory.getLogger(ChromeBrowserDriver.class);
    private ChromeDriver driver;


    public ChromeBrowserDriver(String deviceSerial,String driverPath) {
        try {
            _log.info("init chrome driver for device " + deviceSerial);
            // The system property is JVM-wide, so it stays set for any driver created later in
            // this process.
            System.setProperty("webdriver.chrome.driver", driverPath);

            ChromeOptions options = new ChromeOptions();
            // These chromedriver options make the session attach to the Chrome app on the device
            // with this serial instead of a desktop browser.
            options.setExperimentalOption("androidPackage", "com.android.chrome");
            options.setExperimentalOption("androidDeviceSerial", deviceSerial);

            driver = new ChromeDriver(options);
        } catch (Exception e) {
            // close does nothing while driver is still null, so a failure inside the ChromeDriver
            // constructor is simply rethrown unchanged.
            close();
            throw e;
        }
    }

    public static ChromeDriverService startChromeDriverService(String chromeDriverPath) {
        _log.info("create and start chrome driver service");
        ChromeDriverService service = null;
        try {
            service = new ChromeDriverService.Builder()
                    .usingDriverExecutable(new File(chromeDriverPath))
                    .usingAnyFreePort()
                    .build();
            service.start();
        } catch (Exception e) {
            String msg = "Unable to start chrome driver service";
            _log.error(msg, e);
            // The cause is logged here but not passed into the InternalException.
            throw new InternalException(null, msg, "OPERATION_FAILURE");
        }
        return service;
    }

    public static void killChromeDriver() {
        // Processes are matched by name, so any process with that name is killed, not only ones
        // started by this class.
        if (OsUtils2.isMacOs()) {
            ProcessRunner.execute(null, "killall", "-v", "experi_chromedriver");
        } else {
            ProcessRunner.execute(null, "taskkill", "/F", "/im", "experi_chromedriver.exe");
        }
    }

    @Override
    public void close() {
        if (driver != null) {
            driver.quit();
            driver = null;
        }
    }

    @Override
    public String executeScript(String javaScriptCode, long timeout) {
        // The script timeout is set on the session and stays in effect for later calls until
        // changed.
        driver.manage().timeouts().setScriptTimeout(timeout, TimeUnit.MILLISECONDS);
        Gson gson = new Gson();
        // ' return result;' is appended, so the script must assign a variable named result;
        // whatever it returns is serialized to JSON with Gson.
        String json = gson.toJson(driver.executeScript(javaScriptCode+" return result;"));
        // An empty string serializes as two quote characters and is turned back into an empty
        // string; other strings keep their quotes, e.g. abc comes back as "abc".
        return "\"\"".equals(json) ? "" : json;
    }

    @Override
    public void navigate(String url) {
        driver.navigate().to(url);
    }

    @Override
    public void get(String url) {
        driver.get(url);
    }


    @Override
    public String getActiveTabId() {
        return driver.getWindowHandle();
    }

    @Override
    public List<String> getTabIdList() {
        // Copies the driver's set of window handles into a list; the order is the set's iteration
        // order.
        return new ArrayList<>(driver.getWindowHandles());
    }

    @Override
    public boolean switchToTab(String id) {
        try {
            // Any exception, such as an unknown handle, is logged without its stack trace and
            // reported as false.
            driver.switchTo().window(id);
        } catch (Exception e) {
            _log.error("Chrome driver failed to switch to tab " + id);
            return false;
        }
        return true;
    }
}
