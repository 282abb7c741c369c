/*
 * Stand-in for the mashup server's platform. The host calls setup with a properties file before it
 * starts the bundle; every setting, the platform's own and the com.ibm.mashups.* ones, comes from
 * that file. The platform's own keys:
 *   platform.spaceRoot        folder of the space data (markers, accounts, user preferences)
 *   platform.securityEnabled  security on or off (the application server reads it as well)
 *   platform.anonymousAccess  whether requests are served anonymously
 *   platform.wasBased         whether the platform runs inside the application server (default true)
 */
package com.ibm.mm.framework;

import com.ibm.mm.framework.services.IConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class Platform {

    private static Platform instance = new Platform(null);

    private final IConfigService configService;

    private final boolean valid;

    private Platform(Properties settings) {
        this.valid = settings != null;
        this.configService = new PropertiesConfigService(settings == null ? new Properties() : settings);
    }

    /** Reads the settings and makes a new platform the current one. */
    public static synchronized Platform setup(File propertiesFile) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            settings.load(in);
        }
        instance = new Platform(settings);
        return instance;
    }

    public static synchronized Platform getInstance() {
        return instance;
    }

    /** True once the platform has been set up from its settings. */
    public boolean isValid() {
        return valid;
    }

    public IConfigService getConfigService() {
        return configService;
    }

    public String getSpaceRootDir() {
        return configService.getString("platform.spaceRoot");
    }

    public boolean isWASBased() {
        return configService.getBoolean("platform.wasBased", true);
    }

    public boolean isSecurityEnabled() {
        return configService.getBoolean("platform.securityEnabled", false);
    }

    /** "true" or "false". */
    public String isAnonymousAccess(HttpServletRequest request) {
        return String.valueOf(configService.getBoolean("platform.anonymousAccess", false));
    }

    private static final class PropertiesConfigService implements IConfigService {
        private final Properties settings;

        PropertiesConfigService(Properties settings) {
            this.settings = settings;
        }

        public String getString(String key) {
            return settings.getProperty(key);
        }

        public String getString(String key, String defaultValue) {
            return settings.getProperty(key, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            String value = settings.getProperty(key);
            return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        }

        public int getInteger(String key, int defaultValue) {
            String value = settings.getProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }

        public String[] getStrings(String key) {
            String value = settings.getProperty(key);
            if (value == null) {
                return null;
            }
            String[] values = value.split(",");
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].trim();
            }
            return values;
        }
    }
}
