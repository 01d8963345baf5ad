/*
 * Checks that loading the webapp version list installs packages and matches page URLs to them. A
 * load with false installs nothing, so no page matches. A load with true writes each package under
 * the app's files folder. After that, a URL resolves to the package whose path it falls under, and
 * an unknown path resolves to null. A later load rewrites only a package whose stored version was
 * lowered and leaves the other package's files alone.
 */
package com.webapp.core;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WebappContextTest {

    @Test
    public void installsNewerPackagesOnlyAndMatchesPagesToThem() throws Exception {
        TestEnv.server();
        Context c = RuntimeEnvironment.getApplication();
        String car = "https://www.shop.example/webapp/site-app/index.html#/car";
        WebappContext.loadVersionList(c, false);
        assertNull(WebappManager.getWebappInfo(c, car));

        WebappContext.loadVersionList(c, true);
        File site = new File(c.getFilesDir(), "webapp/site/index.html");
        File app = new File(c.getFilesDir(), "webapp/site-app/index.html");
        assertTrue(new String(Files.readAllBytes(app.toPath()), "UTF-8").contains("<h1>site-app</h1>"));
        assertEquals("site-app", WebappManager.getWebappInfo(c, car).getString("name"));
        assertEquals("site", WebappManager.getWebappInfo(c, "https://www.shop.example/webapp/site/index.html#/signup").getString("name"));
        assertNull(WebappManager.getWebappInfo(c, "https://www.shop.example/webapp/other/index.html"));

        // Both files are overwritten as markers, and only site-app's stored version is lowered, so
        // only site-app should be restored.
        Files.write(site.toPath(), "kept".getBytes());
        Files.write(app.toPath(), "old".getBytes());
        KeyValueUtil.put("webapp_version_site-app", 4);
        WebappContext.loadVersionList(c, true);
        assertEquals("kept", new String(Files.readAllBytes(site.toPath())));
        assertTrue(new String(Files.readAllBytes(app.toPath()), "UTF-8").contains("<h1>site-app</h1>"));
    }
}
