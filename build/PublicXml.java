/*
 * Copies every regular file under the res folder into the output folder, then writes
 * values/public.xml and values/ids_made.xml there. main first turns R.java into a map from nested
 * class name to field name to hex value, using readR. It then walks res and collects, per resource
 * type in the sorted map defined, the names that each file defines: tags for values folders, and
 * the file name for other folders. It also collects every @+id name found in XML text. define both
 * fills these sets and reports whether a name is new, which is how newIds gathers ids. Last, each
 * collected name is matched against R.java's numbers to build the two output files.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: copies res/ to the output folder and writes values/public.xml there, pinning every
 * resource that res/ defines, and every id, to the number that R.java gives it, so that aapt's ids
 * match R.java.
 * Usage: java build/PublicXml.java R.java src/main/res target/res
 */
public class PublicXml {
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
    /**
     * Only fields with a hex literal value match, so int[] styleable arrays and any decimal fields
     * of R.java are never read.
     */
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");
    /**
     * Group 2 is the attribute text and is null for a bare tag; nameless tags such as the item
     * entries of an array also match here but are dropped in main because NAME finds nothing.
     */
    static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|array|string|color|dimen|style|attr|bool|integer|item)(\\s[^>]*)?>");
    /**
     * Dots and colons are accepted so that a style name like Theme.App, and a prefixed name like
     * android:textColor, are captured whole; main skips the prefixed ones.
     */
    static final Pattern NAME = Pattern.compile("\\bname=\"([\\w.:]+)\"");
    static final Pattern TYPE = Pattern.compile("\\btype=\"(\\w+)\"");

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, String>> ids = readR(Files.readString(Path.of(args[0])));
        Path res = Path.of(args[1]), out = Path.of(args[2]);
        Map<String, TreeSet<String>> defined = new TreeMap<>();
        TreeSet<String> newIds = new TreeSet<>();
        try (Stream<Path> files = Files.walk(res)) {
            // The stream's iterator is cast to Iterable so that the loop body may throw
            // IOException, which a forEach lambda could not.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Each file keeps its path below res under out, e.g. res/layout/a.xml becomes
                // out/layout/a.xml; public.xml is copied as well before it is skipped below.
                Path dest = out.resolve(res.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                String dir = f.getParent().getFileName().toString();
                // The resource type is the folder name before its first dash: drawable-hdpi gives
                // drawable, values-zh gives values.
                String type = dir.split("-")[0];
                String name = f.getFileName().toString();
                if (name.equals("public.xml")) continue;
                // Files that are not XML yield empty text, so they define only their file name and
                // supply no ids.
                String text = name.endsWith(".xml") ? Files.readString(f) : "";
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        Matcher n = NAME.matcher(m.group(2) == null ? "" : m.group(2));
                        // A tag without a name, or with a name holding a colon (a prefixed
                        // attribute set inside a style), defines nothing.
                        if (!n.find() || n.group(1).contains(":")) continue;
                        String t = m.group(1);
                        // An item tag takes its type from its type attribute; an item without one,
                        // such as a plain style entry, is skipped.
                        if (t.equals("item")) {
                            Matcher tm = TYPE.matcher(m.group(2));
                            if (!tm.find()) continue;
                            t = tm.group(1);
                        }
                        // string-array, integer-array and array all share the single array class
                        // of R.java.
                        if (t.endsWith("array")) t = "array";
                        define(defined, t, n.group(1));
                    }
                } else {
                    // The name stops at the first dot, so icon.9.png defines drawable icon.
                    define(defined, type, name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.')));
                }
                // Every XML file, values files included, is scanned for @+id names.
                Matcher m = NEW_ID.matcher(text);
                while (m.find()) {
                    // define returns true only for an id not seen before, so newIds keeps just ids
                    // first met here; one already defined earlier in the walk, for example by an
                    // item tag, is left out.
                    if (define(defined, "id", m.group(1))) newIds.add(m.group(1));
                }
            }
        }
        // every id of R.java is pinned, so that an id made only by a layout gets a number of its own
        for (String name : ids.getOrDefault("id", Map.of()).keySet())
            if (define(defined, "id", name)) newIds.add(name);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, TreeSet<String>> e : defined.entrySet()) {
            Map<String, String> known = ids.getOrDefault(e.getKey(), Map.of());
            for (String name : e.getValue()) {
                // R.java writes the dots of a name as underscores, so the style Theme.App is
                // looked up as Theme_App.
                String id = known.get(name.replace('.', '_'));
                if (id == null) {
                    // A name that R.java does not list is reported and written to neither file, so
                    // it gets no pin.
                    System.err.println("PublicXml: " + e.getKey() + "/" + name + " is not in R.java");
                    continue;
                }
                xml.append("  <public type=\"").append(e.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(id).append("\"/>\n");
            }
        }
        xml.append("</resources>\n");
        // aapt wants each pinned id declared as a value too, not only made by @+id in a layout
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String name : newIds)
            idXml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        // The values folder is created in case res had none.
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/ids_made.xml"), idXml.append("</resources>\n").toString());
        Files.writeString(out.resolve("values/public.xml"), xml.toString());
    }

    /**
     * Adds name to the set for type, creating the sorted set on first use, and returns whether the
     * name was new.
     */
    static boolean define(Map<String, TreeSet<String>> defined, String type, String name) {
        return defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
    }

    /**
     * Reads R.java line by line and files each hex int field under the last nested class declared
     * above it, e.g. tv_name under id. Fields before any class are dropped, and a repeated field
     * keeps its last value. The outer class line lacks static, so it never becomes current.
     */
    static Map<String, Map<String, String>> readR(String r) {
        Map<String, Map<String, String>> ids = new LinkedHashMap<>();
        String current = null;
        for (String line : r.split("\n")) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) current = c.group(1);
            Matcher f = FIELD.matcher(line);
            if (current != null && f.find())
                ids.computeIfAbsent(current, k -> new LinkedHashMap<>()).put(f.group(1), f.group(2));
        }
        return ids;
    }
}
