/*
 * Stand-in for the application server's WIM repository: one in-memory directory of PersonAccount
 * and Group entities, loaded from the SDO XML data file that the setting wim.dataFile names, and
 * saved back to it on create. A group lists its members (users or groups) by identifier. One
 * directory lives as long as the platform set up by the host.
 */
package com.ibm.websphere.wim.client;

import com.ibm.mm.framework.Platform;
import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Directory {
    /** The realm of the entities that create adds. */
    public static final String REALM = "o=defaultWIMFileBasedRealm";

    private static Directory current;

    private final Platform platform;
    private final File file;
    private final DataObject data;

    private Directory(Platform platform, File file) throws WIMException {
        this.platform = platform;
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            this.data = LocalServiceProvider.CONTEXT.getXMLHelper().load(in).getRootObject();
        } catch (IOException | RuntimeException e) {
            throw new WIMException("Cannot load the directory data " + file, e);
        }
    }

    /** The directory of the current platform, loaded on first use. */
    public static synchronized Directory current() throws WIMException {
        Platform p = Platform.getInstance();
        if (current == null || current.platform != p) {
            String path = p.getConfigService().getString("wim.dataFile");
            if (path == null) {
                throw new WIMException("No directory data file is set (wim.dataFile)");
            }
            current = new Directory(p, new File(path));
        }
        return current;
    }

    /** Every PersonAccount and Group, in file order. */
    public synchronized List<DataObject> entities() {
        return new ArrayList<DataObject>(data.getList("entities"));
    }

    public static String uniqueName(DataObject entity) {
        DataObject identifier = entity.getDataObject("identifier");
        return identifier == null ? null : identifier.getString("uniqueName");
    }

    public static String uniqueId(DataObject entity) {
        DataObject identifier = entity.getDataObject("identifier");
        return identifier == null ? null : identifier.getString("uniqueId");
    }

    /** The entity that the identifier names by uniqueId, else by uniqueName (case ignored), or null. */
    public synchronized DataObject find(DataObject identifier) {
        String id = identifier == null ? null : identifier.getString("uniqueId");
        String name = identifier == null ? null : identifier.getString("uniqueName");
        for (DataObject entity : entities()) {
            if (id != null ? id.equals(uniqueId(entity)) : name != null && name.equalsIgnoreCase(uniqueName(entity))) {
                return entity;
            }
        }
        return null;
    }

    /** The groups holding the entity: directly for level 1, through nested groups too for level 0. */
    public synchronized Set<DataObject> groupsOf(DataObject entity, int level) {
        Set<DataObject> found = new LinkedHashSet<DataObject>();
        List<DataObject> next = List.of(entity);
        for (int depth = 1; !next.isEmpty() && (level == 0 || depth <= level); depth++) {
            List<DataObject> holders = new ArrayList<DataObject>();
            for (DataObject group : entities()) {
                if (!"Group".equals(group.getType().getName()) || found.contains(group)) {
                    continue;
                }
                for (Object member : group.getList("members")) {
                    if (next.contains(find(((DataObject) member).getDataObject("identifier")))) {
                        holders.add(group);
                        break;
                    }
                }
            }
            found.addAll(holders);
            next = holders;
        }
        return found;
    }

    /** The members of the group: direct ones for level 1, those of nested groups too for level 0. */
    public synchronized Set<DataObject> membersOf(DataObject group, int level) {
        Set<DataObject> found = new LinkedHashSet<DataObject>();
        List<DataObject> next = List.of(group);
        for (int depth = 1; !next.isEmpty() && (level == 0 || depth <= level); depth++) {
            List<DataObject> added = new ArrayList<DataObject>();
            for (DataObject holder : next) {
                if (!"Group".equals(holder.getType().getName())) {
                    continue;
                }
                for (Object member : holder.getList("members")) {
                    DataObject entity = find(((DataObject) member).getDataObject("identifier"));
                    if (entity != null && entity != group && found.add(entity)) {
                        added.add(entity);
                    }
                }
            }
            next = added;
        }
        return found;
    }

    /** The first control of exactly that type in the request, or null. */
    static DataObject control(DataObject request, String typeName) {
        for (Object control : request.getList("controls")) {
            if (typeName.equals(((DataObject) control).getType().getName())) {
                return (DataObject) control;
            }
        }
        return null;
    }

    synchronized DataObject get(DataObject request) throws WIMException {
        DataObject properties = control(request, "PropertyControl");
        DataObject membership = control(request, "GroupMembershipControl");
        DataObject members = control(request, "GroupMemberControl");
        DataObject answer = LocalServiceProvider.newRoot();
        for (Object o : request.getList("entities")) {
            DataObject identifier = ((DataObject) o).getDataObject("identifier");
            DataObject entity = find(identifier);
            if (entity == null) {
                // A missing entity gives a plain WIMException here, where WIM throws its
                // EntityNotFoundException subclass.
                throw new WIMException("EntityNotFound: "
                        + (identifier == null ? null : identifier.getString("uniqueId") + " " + identifier.getString("uniqueName")));
            }
            DataObject copy = copy(answer, "entities", entity, properties);
            if (membership != null) {
                for (DataObject group : groupsOf(entity, level(membership))) {
                    copy(copy, "groups", group, membership);
                }
            }
            if (members != null) {
                for (DataObject member : membersOf(entity, level(members))) {
                    copy(copy, "members", member, members);
                }
            }
        }
        return answer;
    }

    synchronized DataObject search(DataObject request) throws WIMException {
        DataObject control = control(request, "SearchControl");
        if (control == null) {
            throw new WIMException("A search needs a SearchControl");
        }
        SearchExpression expression = new SearchExpression(control.getString("expression"));
        List bases = control.getList("searchBases");
        List<DataObject> found = new ArrayList<DataObject>();
        for (DataObject entity : entities()) {
            if (expression.matches(entity) && inBases(entity, bases)) {
                found.add(entity);
            }
        }
        DataObject sort = control(request, "SortControl");
        if (sort != null) {
            for (Object key : sort.getList("sortKeys")) {
                final String name = ((DataObject) key).getString("propertyName");
                Comparator<DataObject> order = Comparator.comparing(e -> text(e, name),
                        Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                found.sort(((DataObject) key).getBoolean("ascendingOrder") ? order : order.reversed());
                // Only the first sort key orders the result in this stub, while WIM's SortControl
                // orders by each of its sortKeys in turn.
                break;
            }
        }
        int countLimit = control.getInt("countLimit");
        if (countLimit > 0 && found.size() > countLimit) {
            found = found.subList(0, countLimit);
        }
        DataObject answer = LocalServiceProvider.newRoot();
        for (DataObject entity : found) {
            copy(answer, "entities", entity, control);
        }
        return answer;
    }

    synchronized DataObject create(DataObject request) throws WIMException {
        DataObject answer = LocalServiceProvider.newRoot();
        for (Object o : request.getList("entities")) {
            DataObject given = (DataObject) o;
            String type = given.getType().getName();
            String rdn = "Group".equals(type) ? "cn=" + given.getString("cn") : "uid=" + given.getString("uid");
            DataObject entity = data.createDataObject("entities", LocalServiceProvider.WIM_NS, type);
            DataObject identifier = entity.createDataObject("identifier");
            identifier.setString("uniqueId", UUID.randomUUID().toString());
            identifier.setString("uniqueName", rdn + "," + REALM);
            copyProperties(given, entity, null);
            if ("Group".equals(type)) {
                for (Object m : given.getList("members")) {
                    DataObject memberID = ((DataObject) m).getDataObject("identifier");
                    DataObject ref = entity.createDataObject("members").createDataObject("identifier");
                    ref.setString("uniqueId", memberID.getString("uniqueId"));
                    ref.setString("uniqueName", memberID.getString("uniqueName"));
                }
            }
            DataObject created = answer.createDataObject("entities", LocalServiceProvider.WIM_NS, type);
            created.setDataObject("identifier", LocalServiceProvider.CONTEXT.getCopyHelper().copy(identifier));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            LocalServiceProvider.CONTEXT.getXMLHelper().save(data, LocalServiceProvider.WIM_NS, "Root", out);
        } catch (IOException e) {
            throw new WIMException("Cannot save the directory data " + file, e);
        }
        return answer;
    }

    /** A pattern for a value in which '*' matches any text; case is ignored. */
    public static Pattern wildcard(String value) {
        StringBuilder regex = new StringBuilder();
        String[] parts = value.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static int level(DataObject control) {
        return control.isSet("level") ? control.getInt("level") : 1;
    }

    private static boolean inBases(DataObject entity, List bases) {
        if (bases == null || bases.isEmpty()) {
            return true;
        }
        String name = uniqueName(entity);
        for (Object base : bases) {
            if (name != null && name.toLowerCase().endsWith(((String) base).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static String text(DataObject entity, String propertyName) {
        Property p = entity.getType().getProperty(propertyName);
        if (p == null || !entity.isSet(p)) {
            return null;
        }
        Object value = p.isMany() ? entity.getList(p).get(0) : entity.get(p);
        return value == null ? null : value.toString();
    }

    /** Adds a copy of the entity under the parent's property, with the properties the control asks for. */
    private static DataObject copy(DataObject parent, String property, DataObject entity, DataObject control) {
        String type = entity.getType().getName();
        DataObject copy = parent.createDataObject(property, LocalServiceProvider.WIM_NS, type);
        DataObject identifier = copy.createDataObject("identifier");
        identifier.setString("uniqueId", uniqueId(entity));
        identifier.setString("uniqueName", uniqueName(entity));
        copyProperties(entity, copy, control == null ? List.of() : control.getList("properties"));
        return copy;
    }

    /** Copies the set plain properties that are wanted (all when wanted is null or holds "*"). */
    private static void copyProperties(DataObject from, DataObject to, List wanted) {
        for (Object o : from.getType().getProperties()) {
            Property p = (Property) o;
            if (p.isContainment() || !from.isSet(p)
                    || (wanted != null && !wanted.contains("*") && !wanted.contains(p.getName()))) {
                continue;
            }
            if (p.isMany()) {
                to.getList(p).addAll(from.getList(p));
            } else {
                to.set(p, from.get(p));
            }
        }
    }
}
