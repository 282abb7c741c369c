/*
 * Tests how the admin group is created at bundle start in the file-based WIM realm. It checks two
 * things: how many group entries appear in the copied directory data file, and whether a marker
 * file sits under the space root. Every start uses settings(), which turns security on, selects
 * the WIM registry and names the admin group, the internal admin and the directory root. A test
 * that starts twice must call host.close() between the starts. The reset flag and the marker share
 * one file name but live in different folders, the directory root and the space root.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mashups.user.AdminUser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The default admin group, created at start in the WIM file-based realm. */
public class AdminGroupTest extends BundleTestSupport {

    /**
     * JUnit makes a new instance per test, so this is null at the start of each test. Caching it
     * means the data file is copied once per test, and a second start in the same test sees the
     * groups the first start wrote.
     */
    private String data;

    private List<String> settings(String adminGroup, String... more) throws Exception {
        if (data == null) {
            data = wimData();
        }
        // The caller's extra lines go after these fixed ones. The last test depends on a repeated
        // key such as was.userRegistryType taking the later value.
        List<String> settings = new ArrayList<String>(List.of("platform.securityEnabled=true",
                "was.userRegistryType=WIMUserRegistry", data, "com.ibm.mashups.adminGroupName=" + adminGroup,
                "noSecurityAdminInternalUserOnly=admin",
                "com.ibm.mashups.directory.root=" + directoryRoot().getPath().replace('\\', '/')));
        settings.addAll(List.of(more));
        return settings;
    }

    private File directoryRoot() {
        return new File(folder.getRoot(), "directory-root");
    }

    private File marker() {
        return new File(spaceRoot(), "createdAdminGroup.lm");
    }

    /**
     * The directory root is created first, because File.createNewFile throws IOException when the
     * parent folder is missing.
     */
    private File resetFlag() {
        directoryRoot().mkdirs();
        return new File(directoryRoot(), "createdAdminGroup.lm");
    }

    /** How many groups of that cn the data file holds in the file-based realm. */
    private int groupsInData(String cn) throws Exception {
        // Counts uniqueName attributes of the form cn=<cn>,o=defaultWIMFileBasedRealm in the data
        // file. cn is put into the pattern unquoted, so it must hold no regex metacharacters. For
        // example, after one start with mashupadmins the count is 1.
        String text = new String(Files.readAllBytes(new File(folder.getRoot(), "directory.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("uniqueName=\"cn=" + cn + ",o=defaultWIMFileBasedRealm\"").matcher(text);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    @Test
    public void theFirstStartCreatesTheGroupWithTheAdminAndALaterStartDoesNothing() throws Exception {
        spaceRoot().mkdirs();
        start(settings("mashupadmins").toArray(new String[0]));
        assertEquals(1, groupsInData("mashupadmins"));
        assertTrue(marker().exists());
        // The internal admin, now a member of the new group, is expected to resolve as an
        // AdminUser.
        assertTrue(host.userService().findUserByUniqueName("uid=admin,o=defaultWIMFileBasedRealm", null) instanceof AdminUser);
        host.close();

        // The second start finds the marker and the same data file, so the count staying at 1
        // shows no duplicate group was written.
        start(settings("mashupadmins").toArray(new String[0]));
        assertEquals(1, groupsInData("mashupadmins"));
    }

    @Test
    public void aResetFlagIsDeletedAndAnExistingGroupOnlyGetsTheMarker() throws Exception {
        spaceRoot().mkdirs();
        // The flag and the marker both exist before start: the flag must be removed, and since the
        // marker stands, no group is created.
        resetFlag().createNewFile();
        marker().createNewFile();
        start(settings("mashupadmins").toArray(new String[0]));
        assertFalse(resetFlag().exists());
        assertEquals(0, groupsInData("mashupadmins"));
        host.close();

        // Second round: the marker is gone and the flag is set again, with a group name the data
        // file already holds. The marker is expected back with still exactly one admins entry.
        marker().delete();
        resetFlag().createNewFile();
        start(settings("admins").toArray(new String[0]));
        assertFalse(resetFlag().exists());
        assertTrue(marker().exists());
        assertEquals(1, groupsInData("admins"));
    }

    @Test
    public void nothingIsCreatedInAClusterOrWithoutAWIMRegistry() throws Exception {
        spaceRoot().mkdirs();
        start(settings("mashupadmins", "com.ibm.mashups.cluster=cluster1").toArray(new String[0]));
        host.close();
        // Both starts share one data file and space root, so the checks after the second start
        // cover the cluster run too.
        start(settings("mashupadmins", "was.userRegistryType=LDAPUserRegistry").toArray(new String[0]));
        assertEquals(0, groupsInData("mashupadmins"));
        assertFalse(marker().exists());
    }
}
