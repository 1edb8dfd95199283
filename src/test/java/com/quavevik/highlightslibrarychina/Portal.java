package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertFalse;

import com.quavevik.portalstub.PortalServer;

import org.json.JSONObject;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.util.List;

/**
 * The portal stand-in as a JUnit rule. As a {@code @ClassRule} it runs for the whole class; as a
 * {@code @Rule} it points the app at the portal before each test (AShared is a process singleton),
 * starting a portal of the test's own when no class rule started one. A class-wide portal the app is
 * pointed at before each test: {@code @ClassRule @Rule public static final Portal portal = new Portal();}
 */
public final class Portal implements TestRule {
    private PortalServer server;

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                boolean own = server == null;
                if (own) server = PortalServer.start(0);
                try {
                    if (description.isTest()) server.pointApp();
                    base.evaluate();
                } finally {
                    if (own) {
                        server.stop();
                        server = null;
                    }
                }
            }
        };
    }

    public String base() {
        return server.base();
    }

    public void pointApp() {
        server.pointApp();
    }

    public List<JSONObject> logs(String path) {
        return server.logs(path);
    }

    /** The latest request received at /api/app/path. */
    public JSONObject last(String path) {
        List<JSONObject> logs = logs(path);
        assertFalse(path + " got nothing", logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    /** The first item of the latest request received at /api/app/path. */
    public JSONObject lastItem(String path) throws Exception {
        return last(path).getJSONArray("item").getJSONObject(0);
    }

    public void setVersion(String version) {
        server.setVersion(version);
    }

    public void withdraw(String code) {
        server.withdraw(code);
    }

    public void halfZips(boolean on) {
        server.halfZips(on);
    }

    public void stall(String file, int seconds) {
        server.stall(file, seconds);
    }

    public void setBookField(String code, String key, String value) throws Exception {
        server.setBookField(code, key, value);
    }

    public void setUpdateDate(String code, String date) throws Exception {
        server.setUpdateDate(code, date);
    }
}
