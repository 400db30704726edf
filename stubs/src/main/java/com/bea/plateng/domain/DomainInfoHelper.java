/* Stand-in, not WebLogic: reads a stand-in domain's admin credentials from its stand-in.properties. */
package com.bea.plateng.domain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public final class DomainInfoHelper {

    private DomainInfoHelper() {
    }

    public static String getAdminUser(String domainPath, String serverName) throws IOException {
        return settings(domainPath, serverName).getProperty("admin.user");
    }

    public static String getAdminPassword(String domainPath, String serverName) throws IOException {
        return settings(domainPath, serverName).getProperty("admin.password");
    }

    private static Properties settings(String domainPath, String serverName) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(domainPath, "stand-in.properties"))) {
            settings.load(in);
        }
        if (!Objects.equals(settings.getProperty("server.name"), serverName)) {
            throw new IllegalArgumentException("No server " + serverName + " in domain " + domainPath);
        }
        return settings;
    }
}
