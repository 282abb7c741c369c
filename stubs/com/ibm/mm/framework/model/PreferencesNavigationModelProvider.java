/*
 * Stand-in for the mashup server's navigation model. Each login (the request's remote user) gets a
 * model whose root node has one root fragment; that fragment's metadata is the user's preferences,
 * read from preferences/<login>.properties under the platform's space root (empty when missing).
 */
package com.ibm.mm.framework.model;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.fragment.FragmentNode;
import com.ibm.mashups.model.FragmentModel;
import com.ibm.mashups.model.NavigationModel;
import com.ibm.mashups.model.provider.NavigationModelProvider;
import com.ibm.mashups.navigation.NavigationNode;
import com.ibm.mm.framework.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class PreferencesNavigationModelProvider implements NavigationModelProvider {

    public NavigationModel getNavigationModel(HttpServletRequest request) {
        final String login = request.getRemoteUser();
        if (login == null) {
            return null;
        }
        final ObjectID rootID = new ObjectID() {
            public String getIdentifier() {
                return login + "_root";
            }

            public String getUniqueName() {
                return login + "_root";
            }
        };
        final NavigationNode root = () -> rootID;
        return new NavigationModel() {
            public Object getRoot() {
                return root;
            }

            public FragmentModel getFragmentModel(ObjectID nodeID) {
                if (!rootID.getIdentifier().equals(nodeID.getIdentifier())) {
                    return null;
                }
                final MetaData preferences = readPreferences(login);
                final FragmentNode fragment = () -> preferences;
                return () -> fragment;
            }
        };
    }

    private static MetaData readPreferences(String login) {
        final Properties values = new Properties();
        File file = new File(new File(Platform.getInstance().getSpaceRootDir(), "preferences"), login + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new MetaData() {
            public Collection<String> getNames() {
                return values.stringPropertyNames();
            }

            public String getValue(String name) {
                return values.getProperty(name);
            }
        };
    }
}
