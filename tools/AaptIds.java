/*
 * Keeps the resource type ids of an aapt2-style layout usable with aapt1, in three steps run
 * around the resource build. stage reads each public entry's type byte. When a type other than
 * attr holds 0x01, it swaps that type with attr in a staged public.xml and saves the swap as a
 * permutation file. remap loads that file into the shared MAP table and moves every 0x7f id
 * through it, in resources.arsc, the apk's binary XML, R.txt and the generated R.java sources.
 * check compares a hand-written R.java against R.txt.
 */
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * aapt1 always puts type "attr" at type id 0x01 (LOG_ALWAYS_FATAL "First type is not attr!").
 * An aapt2-style R.java may have another type there (e.g. anim = 0x7f01....).
 *
 *   stage <public.xml> <staged public.xml> <map file>
 *       rewrites public.xml so that attr sits at 0x01 and the type pinned at 0x01 sits at a free id;
 *       writes the type permutation (staged -> final) to <map file>.
 *   remap <map file> <resources.ap_> <R.txt> <generated R dir>
 *       applies the permutation in place to resources.arsc, every binary XML in the apk,
 *       R.txt and the aapt-generated R.java files.
 *   check <R.txt> <hand-written R.java>
 *       fails if any int field of the hand-written R.java differs from the compiled table.
 * Run with: java tools/AaptIds.java ...   (single-file source launch, JDK 11+)
 */
public class AaptIds {
    static final Pattern PUBLIC = Pattern.compile("<public\\s+([^>]*?)/>");
    static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * The first argument picks the command and the rest are its paths in order; an unknown command
     * throws with its name, and too few arguments throw an index error.
     */
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "stage": stage(Path.of(a[1]), Path.of(a[2]), Path.of(a[3])); break;
            case "remap": remap(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), Path.of(a[4])); break;
            case "check": check(Path.of(a[1]), Path.of(a[2])); break;
            default: throw new IllegalArgumentException(a[0]);
        }
    }

    // ---------------------------------------------------------------- stage
    static void stage(Path in, Path out, Path mapFile) throws IOException {
        String xml = Files.readString(in);
        Map<String, Integer> typeIds = new LinkedHashMap<>();
        Matcher m = PUBLIC.matcher(xml);
        while (m.find()) {
            Map<String, String> at = attrs(m.group(1));
            // The id text after its two-character prefix is parsed as hex through long so that
            // values above 0x7fffffff still parse; bits 16 to 23 give the type id, so 0x7f010005
            // belongs to type 0x01.
            int id = (int) Long.parseLong(at.get("id").substring(2), 16);
            // One type name may be pinned to only one type id; a second, different id for the same
            // type throws.
            Integer prev = typeIds.put(at.get("type"), (id >> 16) & 0xff);
            if (prev != null && prev != ((id >> 16) & 0xff))
                throw new IllegalStateException("type " + at.get("type") + " pinned to two type ids");
        }
        int[] map = new int[256];
        for (int i = 0; i < 256; i++) map[i] = i;
        // atOne is the first listed type pinned at 0x01; if there is none, or it is attr, the map
        // stays the identity and the XML is written out unchanged.
        String atOne = typeIds.entrySet().stream().filter(e -> e.getValue() == 1).map(Map.Entry::getKey).findFirst().orElse(null);
        if (atOne != null && !atOne.equals("attr")) {
            // attr keeps the slot it is already pinned to, else takes the lowest id from 2 up that
            // no pinned type uses: with anim, color and drawable at 1, 2 and 3 and attr unpinned,
            // attrFinal is 4.
            int attrFinal;
            if (typeIds.containsKey("attr")) attrFinal = typeIds.get("attr");
            else {
                attrFinal = 2;
                while (typeIds.containsValue(attrFinal)) attrFinal++;
            }
            // staged: attr at 1, atOne at attrFinal; final = swap
            map[1] = attrFinal;
            map[attrFinal] = 1;
            final int af = attrFinal;
            StringBuilder sb = new StringBuilder();
            m = PUBLIC.matcher(xml);
            int last = 0;
            while (m.find()) {
                Map<String, String> at = attrs(m.group(1));
                String t = at.get("type");
                int id = (int) Long.parseLong(at.get("id").substring(2), 16);
                int tid = (id >> 16) & 0xff;
                // atOne's entries move to attrFinal, attr's move to 0x01 and all others keep their
                // type byte; only bits 16 to 23 change, so 0x7f010005 of atOne becomes 0x7f040005
                // when attrFinal is 4.
                int staged = t.equals(atOne) ? af : t.equals("attr") ? 1 : tid;
                int nid = (id & 0xff00ffff) | (staged << 16);
                sb.append(xml, last, m.start());
                sb.append(m.group(0).replace(at.get("id"), String.format("0x%08x", nid)));
                last = m.end();
            }
            sb.append(xml.substring(last));
            xml = sb.toString();
            System.out.printf("[aapt-ids] aapt1 needs attr at 0x01: staging %s at 0x%02x, swapping back after aapt%n", atOne, af);
        }
        Files.writeString(out, xml);
        StringBuilder ms = new StringBuilder();
        // Only changed slots are written, one "staged final" hex pair per line, so when nothing is
        // swapped the map file is empty.
        for (int i = 0; i < 256; i++) if (map[i] != i) ms.append(String.format("%02x %02x%n", i, map[i]));
        Files.writeString(mapFile, ms.toString());
    }

    static Map<String, String> attrs(String s) {
        Map<String, String> r = new HashMap<>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) r.put(m.group(1), m.group(2));
        return r;
    }

    // ---------------------------------------------------------------- remap
    static int[] MAP;

    /**
     * Only ids of package 0x7f are moved; ids of other packages, such as the framework's 0x01,
     * pass through unchanged.
     */
    static int remapId(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        return (id & 0xff00ffff) | (MAP[t] << 16);
    }

    static void remap(Path mapFile, Path apk, Path rtxt, Path rdir) throws IOException {
        MAP = new int[256];
        for (int i = 0; i < 256; i++) MAP[i] = i;
        boolean any = false;
        for (String line : Files.readAllLines(mapFile)) {
            if (line.isBlank()) continue;
            String[] p = line.trim().split("\\s+");
            MAP[Integer.parseInt(p[0], 16)] = Integer.parseInt(p[1], 16);
            any = true;
        }
        // An empty map means stage swapped nothing, so the apk and the sources are left as they
        // are.
        if (!any) return;
        // apk
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        // Entries are copied one by one into a sibling temp file, which then replaces the apk; the
        // patches edit bytes in place and never change a length.
        try (ZipFile zf = new ZipFile(apk.toFile());
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                byte[] data = zf.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) patchTable(data);
                else if (data.length >= 8 && (data[0] & 0xff) == 3 && data[1] == 0 && e.getName().endsWith(".xml")) patchXml(data);
                ZipEntry ne = new ZipEntry(e.getName());
                ne.setMethod(e.getMethod());
                // ZipOutputStream needs the size and CRC before writing a STORED entry, and the
                // CRC must be recomputed because the bytes changed; for deflated entries these
                // values are computed on write.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ne.setSize(data.length);
                    ne.setCompressedSize(data.length);
                    ne.setCrc(crc.getValue());
                }
                zos.putNextEntry(ne);
                zos.write(data);
                zos.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        // R.txt + R.java
        Pattern hex = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");
        List<Path> files = new ArrayList<>();
        files.add(rtxt);
        try (Stream<Path> s = Files.walk(rdir)) { s.filter(p -> p.toString().endsWith(".java")).forEach(files::add); }
        for (Path f : files) {
            String src = Files.readString(f);
            Matcher m = hex.matcher(src);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                int t = Integer.parseInt(m.group(1), 16);
                // Only the type byte is replaced, and it is written lowercase; the four entry
                // digits after it are kept as matched.
                m.appendReplacement(sb, String.format("0x7f%02x%s", MAP[t], m.group(2)));
            }
            m.appendTail(sb);
            Files.writeString(f, sb.toString());
        }
        System.out.println("[aapt-ids] remapped type ids in resources.arsc, binary XML, R.txt and " + (files.size() - 1) + " R.java files");
    }

    static int u16(ByteBuffer b, int off) { return b.getShort(off) & 0xffff; }

    static void patchValue(ByteBuffer b, int off) { // Res_value at off
        // Byte 3 of a Res_value is its data type; only reference, attribute and their dynamic
        // forms (0x01, 0x02, 0x07, 0x08) carry a resource id in the four data bytes that follow.
        int type = b.get(off + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(off + 4, remapId(b.getInt(off + 4)));
    }

    static void patchTable(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the table header, whose size sits at offset 2; each chunk's size at
        // offset 4 leads to the next one, and only package chunks (0x0200) are patched.
        int pos = u16(b, 2);
        while (pos < data.length) {
            int type = u16(b, pos), size = b.getInt(pos + 4);
            if (type == 0x0200) patchPackage(b, pos, size);
            pos += size;
        }
    }

    static void patchPackage(ByteBuffer b, int pkg, int pkgSize) {
        if (b.getInt(pkg + 8) != 0x7f) return;
        int headerSize = u16(b, pkg + 2);
        // The package id sits at offset 8 and a 256-byte name follows it; the typeStrings offset
        // after the name counts from the package chunk's start.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // swap type names in the type string pool (index = type id - 1)
        int count = b.getInt(typeStrings + 8);
        int flags = b.getInt(typeStrings + 16);
        b.putInt(typeStrings + 16, flags & ~1); // no longer sorted
        // Type names are swapped by moving their entries in the offset array after the pool
        // header, without moving the string data; old is a copy, so the second half of a swap
        // still reads the original offset.
        int offs = typeStrings + u16(b, typeStrings + 2);
        int[] old = new int[count];
        for (int i = 0; i < count; i++) old[i] = b.getInt(offs + 4 * i);
        for (int id = 1; id <= count; id++) {
            int nid = MAP[id];
            if (nid != id) {
                // A target id without a name slot throws, because the pool names exactly count
                // types.
                if (nid > count) throw new IllegalStateException("type id 0x" + Integer.toHexString(nid) + " beyond type pool");
                b.putInt(offs + 4 * (nid - 1), old[id - 1]);
            }
        }
        int pos = pkg + headerSize;
        int end = pkg + pkgSize;
        while (pos < end) {
            int type = u16(b, pos), size = b.getInt(pos + 4);
            if (type == 0x0202) { // typeSpec
                // Type spec and type chunks keep their type id at byte 8, which is rewritten
                // through MAP.
                b.put(pos + 8, (byte) MAP[b.get(pos + 8) & 0xff]);
            } else if (type == 0x0201) { // type
                b.put(pos + 8, (byte) MAP[b.get(pos + 8) & 0xff]);
                int tflags = b.get(pos + 9) & 0xff;
                if (tflags != 0) throw new IllegalStateException("sparse/offset16 type chunks not supported");
                int entryCount = b.getInt(pos + 12);
                int entriesStart = pos + b.getInt(pos + 16);
                int offsets = pos + u16(b, pos + 2);
                for (int i = 0; i < entryCount; i++) {
                    int o = b.getInt(offsets + 4 * i);
                    // An offset of -1 (0xFFFFFFFF) marks an entry that is absent in this
                    // configuration.
                    if (o == -1) continue;
                    int e = entriesStart + o;
                    int esize = u16(b, e), eflags = u16(b, e + 2);
                    if ((eflags & 1) != 0) { // map entry
                        // A map entry holds its parent reference at offset 8 and its item count at
                        // offset 12; each 12-byte item after the entry header is an attribute id
                        // followed by a Res_value, and both are remapped.
                        b.putInt(e + 8, remapId(b.getInt(e + 8)));
                        int n = b.getInt(e + 12);
                        int mp = e + esize;
                        for (int k = 0; k < n; k++, mp += 12) {
                            b.putInt(mp, remapId(b.getInt(mp)));
                            patchValue(b, mp + 4);
                        }
                    } else {
                        // A plain entry has a single Res_value right after its header.
                        patchValue(b, e + esize);
                    }
                }
            }
            pos += size;
        }
    }

    static void patchXml(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int pos = u16(b, 2);
        while (pos < data.length) {
            int type = u16(b, pos), size = b.getInt(pos + 4);
            if (type == 0x0180) { // resource map
                // Attribute ids follow the 8-byte chunk header as four-byte words.
                for (int p = pos + 8; p < pos + size; p += 4) b.putInt(p, remapId(b.getInt(p)));
            } else if (type == 0x0102) { // start element
                // The node header is 16 bytes, so the attribute extension starts there; each
                // attribute's Res_value sits 12 bytes into the attribute.
                int ext = pos + 16;
                int attrStart = u16(b, ext + 8), attrSize = u16(b, ext + 10), attrCount = u16(b, ext + 12);
                for (int i = 0; i < attrCount; i++) patchValue(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) { // cdata
                patchValue(b, pos + 20);
            }
            pos += size;
        }
    }

    // ---------------------------------------------------------------- check
    static void check(Path rtxt, Path rjava) throws IOException {
        Map<String, Long> table = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            // Only "int type name value" lines count, since int[] lines fail the first test and
            // styleable ints are skipped; the rest are keyed as type.name.
            if (p.length == 4 && p[0].equals("int") && !p[1].equals("styleable"))
                table.put(p[1] + "." + p[2], Long.decode(p[3].trim()));
        }
        // private constructors "X() {}" would end a class body early for the pattern below
        String src = Files.readString(rjava).replaceAll("\\(\\)\\s*\\{\\s*\\}", "();");
        // Only a class whose body holds no braces after the rewrite above is read, so the inner R
        // classes match one by one and fields in other bodies are not compared.
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{([^{}]*)\\}");
        Pattern field = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        Matcher cm = cls.matcher(src);
        int n = 0;
        List<String> bad = new ArrayList<>();
        while (cm.find()) {
            String type = cm.group(1);
            Matcher fm = field.matcher(cm.group(2));
            while (fm.find()) {
                n++;
                String key = type + "." + fm.group(1);
                long want = Long.decode(fm.group(2));
                Long got = table.get(key);
                // A field missing from R.txt, or one with another value, is reported, for example
                // anim.fade 0x7f010000 in R.java against 0x7f040000 in the table; all reports are
                // printed before the exit with status 1.
                if (got == null || got != want)
                    bad.add(String.format("%s: R.java 0x%08x, table %s", key, want, got == null ? "missing" : String.format("0x%08x", got)));
            }
        }
        if (!bad.isEmpty()) {
            bad.forEach(s -> System.err.println("[aapt-ids] MISMATCH " + s));
            System.exit(1);
        }
        System.out.println("[aapt-ids] " + n + " ids in " + rjava.getFileName() + " match the compiled resource table");
    }
}
