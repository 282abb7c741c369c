/*
 * Stand-in for the application server's security configuration: the active user registry's type
 * is the setting was.userRegistryType of the platform's settings (for example WIMUserRegistry or
 * LDAPUserRegistry).
 */
package com.ibm.ws.security.config;

import com.ibm.mm.framework.Platform;

public final class SecurityObjectLocator {
    private SecurityObjectLocator() {
    }

    public static SecurityConfig getSecurityConfig() {
        return new SecurityConfig();
    }

    public static final class SecurityConfig {
        public UserRegistryConfig getActiveUserRegistry() {
            return new UserRegistryConfig(Platform.getInstance().getConfigService().getString("was.userRegistryType"));
        }
    }

    public static final class UserRegistryConfig {
        private final String type;

        UserRegistryConfig(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
