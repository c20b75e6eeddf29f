// Run by gmavenplus at generate-sources (binding: project). Does, in order:
//  1) unpack every resolved .aar once into target/aars/<g>_<a>-<v>/, rewrite aapt2-only syntax in its res/,
//     and put its classes.jar on Maven's classpaths (javac, kotlinc, surefire);
//  2) build target/android-stub.apk: an "android" package (aapt -x => id 0x01) that defines, at their REAL ids,
//     every framework resource the res/ trees refer to but API 29 framework-res lacks (ids, attr formats and
//     enum/flag values read from the resources.arsc in android-all, i.e. the very table Robolectric loads);
//  3) aapt (v1) -> R.java + target/resources.ap_, then each library's R.java from its R.txt;
//  4) Robolectric's test_config.properties.
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/r')
def frameworkRes = project.properties['framework.res']
def res = [new File(project.basedir, 'src/main/res')]
def symbols = [:].withDefault { [] as Set }   // library package -> resource names it uses (its R.txt)
def run = { String what, List cmd ->   // -> the tool's output (stdout + stderr)
  def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
  def out = p.inputStream.text
  if (p.waitFor() != 0) throw new RuntimeException("$what failed:\n" + out)
  out
}

// ---- 1) AARs ---------------------------------------------------------------------------------------------
// aapt2-only syntax -> aapt v1. `macros` (name -> value) come from the same AAR's <macro> tags.
def rewrite = { String s, Map macros ->
  s = s.replaceAll(/<id name=/, '<item type="id" name=')                     // <id name="x"/> (aapt2 shorthand)
       .replaceAll(/="@id\//, '="@+id/')                                      // forward @id/ refs in layouts
       .replaceAll(/(<attr )format="[^"]*" (name="android:)/, '$1$2')         // re-declared format on android: attrs
       .replaceAll(/<dimen name="([^"]+)">([^<]*%p?)<\/dimen>/,              // fraction-valued dimens (30%)
                   '<item type="dimen" name="$1" format="fraction">$2</item>')
       .replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')            // <macro>: drop the definitions ...
  macros ? s.replaceAll(/@macro\/(\w+)/) { all, n -> macros[n] ?: all } : s  // ... and inline their values
}
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(target, "aars/${a.groupId}_${a.artifactId}-${a.version}")
  if (!dir.exists()) {
    def xml = []
    new ZipFile(a.file).withCloseable { z ->
      z.entries().findAll { !it.directory }.each { e ->
        def f = new File(dir, e.name); f.parentFile.mkdirs(); f.bytes = z.getInputStream(e).bytes
        if (e.name ==~ /res\/.*\.xml/) xml << f } }
    def macros = [:]
    xml.findAll { it.parentFile.name.startsWith('values') }.each { f ->
      (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { all, n, v -> macros[n] = v.trim() } }
    xml.each { f -> def t = f.text; def r = rewrite(t, macros); if (r != t) f.text = r }
    // jars an aar keeps in libs/ (support-v4's internal_impl) go into its classes.jar
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (libs) {
      def jar = new File(dir, 'classes.jar'), all = new File(dir, 'classes-all.jar'), seen = [] as Set
      new java.util.zip.ZipOutputStream(all.newOutputStream()).withCloseable { out ->
        ([jar] + libs).each { j -> new ZipFile(j).withCloseable { z -> z.entries().each { e ->
          if (!e.directory && seen.add(e.name)) { out.putNextEntry(new java.util.zip.ZipEntry(e.name)); out << z.getInputStream(e) } } } } }
      jar.delete(); all.renameTo(jar)
    }
  }
  a.file = new File(dir, 'classes.jar')
  a.artifactHandler.addedToClasspath = true
  if (new File(dir, 'res').list()) res << new File(dir, 'res')
  def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  def rtxt = new File(dir, 'R.txt')
  if (rtxt.length() > 0) symbols[pkg].addAll(rtxt.readLines().collect { it.split(' ')[1..2].join(' ') })
}

// ---- 2) the "android" stub -----------------------------------------------------------------------------------
// framework resources referred to by any res/ tree: type/name
def refs = [] as TreeSet
res.each { r -> r.eachFileRecurse { f ->
  if (!f.name.endsWith('.xml')) return
  def t = f.text
  (t =~ /@android:(\w+)\/([\w.]+)/).each { all, ty, n -> refs << "$ty/$n" }
  (t =~ /\?android:(?:attr\/)?(\w+)/).each { all, n -> refs << "attr/$n" }
  (t =~ /\sandroid:(\w+)\s*=/).each { all, n -> refs << "attr/$n" }
  (t =~ /name="android:(\w+)"/).each { all, n -> refs << "attr/$n" }
  (t =~ /parent="android:([\w.]+)"/).each { all, n -> refs << "style/$n" }
} }
// what API 29 framework-res has (public), and its type ids
def fw29 = [] as Set, fw29Types = [:]
def m29 = run('aapt dump framework-res', ['aapt', 'dump', 'resources', frameworkRes]) =~ /spec resource 0x01(\p{XDigit}{2})\p{XDigit}{4} android:([^\/]+)\/(\S+): flags=0x(\p{XDigit}+)/
while (m29.find()) {
  fw29Types[m29.group(2)] = m29.group(1)
  if ((Long.parseLong(m29.group(4), 16) & 0x40000000L) != 0) fw29 << "${m29.group(2)}/${m29.group(3)}"
}
def missing = refs.findAll { !fw29.contains(it) }
// the real table: resources.arsc of the android-all jar (default config only is enough for names and attrs)
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def arsc = new ZipFile(androidAll).withCloseable { z -> z.getInputStream(z.getEntry('resources.arsc')).bytes }
def b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN)
def pool = { int off ->   // ResStringPool_header at off -> List<String>
  int n = b.getInt(off + 8), start = off + b.getInt(off + 20), hs = b.getShort(off + 2)
  boolean utf8 = (b.getInt(off + 16) & 0x100) != 0
  (0..<n).collect { i ->
    int p = start + b.getInt(off + hs + 4 * i)
    if (utf8) {
      p += (b.get(p) & 0x80) ? 2 : 1
      int len = b.get(p) & 0xff
      if (len & 0x80) { len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff); p += 2 } else p += 1
      new String(arsc, p, len, 'UTF-8')
    } else {
      int len = b.getShort(p) & 0xffff
      if (len & 0x8000) { len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff); p += 4 } else p += 2
      new String(arsc, p, len * 2, 'UTF-16LE')
    }
  }
}
def real = [:], names = [:], bags = [:]   // "type/name" -> id, id -> "type/name", attr id -> [[key, data]]
// only the first package: the later "android" packages hold the staged (pre-finalisation) aliases, e.g. 0x01c9....
int fwPkg = b.getShort(2); while (b.getShort(fwPkg) != 0x0200) fwPkg += b.getInt(fwPkg + 4)
fwPkg.with { int pkg ->
  int pkgId = b.getInt(pkg + 8)
  def typeNames = pool(pkg + b.getInt(pkg + 268)), keys = pool(pkg + b.getInt(pkg + 276))
  for (int c = pkg + b.getShort(pkg + 2); c < pkg + b.getInt(pkg + 4); c += b.getInt(c + 4)) {
    if (b.getShort(c) != 0x0201) continue                                   // ResTable_type
    int cfg = c + 20, cfgSize = b.getInt(cfg)
    if (!Arrays.equals(arsc, cfg + 4, cfg + cfgSize, new byte[cfgSize - 4], 0, cfgSize - 4)) continue  // default config only
    int typeId = b.get(c + 8) & 0xff, flags = b.get(c + 9) & 0xff, count = b.getInt(c + 12)
    int entries = c + b.getInt(c + 16), offs = c + b.getShort(c + 2)
    String typeName = typeNames[typeId - 1]
    for (int i = 0; i < count; i++) {
      int idx, off
      if (flags & 1) { idx = b.getShort(offs + 4 * i) & 0xffff; off = (b.getShort(offs + 4 * i + 2) & 0xffff) * 4 }  // sparse
      else if (flags & 2) { idx = i; off = b.getShort(offs + 2 * i) & 0xffff; if (off == 0xffff) continue; off *= 4 } // offset16
      else { idx = i; off = b.getInt(offs + 4 * i); if (off == -1) continue }
      int e = entries + off, eflags = b.getShort(e + 2) & 0xffff
      int key = (eflags & 8) ? (b.getShort(e) & 0xffff) : b.getInt(e + 4)  // compact entries keep the key in 'size'
      int id = (pkgId << 24) | (typeId << 16) | idx
      real["$typeName/${keys[key]}"] = id; names[id] = "$typeName/${keys[key]}"
      if (typeName == 'attr' && (eflags & 1))
        bags[id] = (0..<b.getInt(e + 12)).collect { int m = e + (b.getShort(e) & 0xffff) + 12 * it; [b.getInt(m), b.getInt(m + 8)] }
    }
  }
}
def formats = [reference: 1, string: 2, integer: 4, boolean: 8, color: 0x10, float: 0x20, dimension: 0x40, fraction: 0x80]
def stubRes = new File(target, 'android-stub/res/values'); stubRes.mkdirs()
def unknown = []
def stubXml = new StringBuilder('<resources>\n')
missing.each { ref ->
  def (ty, n) = ref.split('/', 2)
  Integer id = real[ref]
  if (id == null) { unknown << ref; return }
  def realType = String.format('%02x', (id >> 16) & 0xff)
  if (fw29Types[ty] && fw29Types[ty] != realType) throw new RuntimeException("type id of $ty differs: API 29 ${fw29Types[ty]}, real $realType")
  switch (ty) {
    case 'attr':
      def bag = bags[id] ?: []
      int fmt = bag.find { it[0] == 0x01000000 }?.getAt(1) ?: 0xffff
      def f = formats.findAll { k, v -> fmt & v }.keySet().join('|')
      def kind = (fmt & 0x10000) ? 'enum' : (fmt & 0x20000) ? 'flag' : null
      // enum/flag symbols are the bag's android:id/<sym> keys; aapt v1 rejects Java keywords there ("default")
      def syms = kind ? bag.collect { [names[it[0]], it[1]] }.findAll { it[0]?.startsWith('id/') }
                           .collect { [it[0].substring(3), it[1]] }.findAll { !javax.lang.model.SourceVersion.isKeyword(it[0]) }
                           .collect { "    <$kind name=\"${it[0]}\" value=\"${it[1]}\"/>\n" }.join('') : ''
      stubXml << "  <attr name=\"$n\"${f && fmt != 0xffff ? " format=\"$f\"" : ''}>\n$syms  </attr>\n"; break
    case 'style': stubXml << "  <style name=\"$n\" parent=\"\"/>\n"; break
    case 'id': stubXml << "  <item type=\"id\" name=\"$n\"/>\n"; break
    case 'color': stubXml << "  <color name=\"$n\">#00000000</color>\n"; break
    case 'dimen': stubXml << "  <dimen name=\"$n\">0dp</dimen>\n"; break
    case 'string': stubXml << "  <string name=\"$n\"></string>\n"; break
    case 'integer': stubXml << "  <integer name=\"$n\">0</integer>\n"; break
    case 'bool': stubXml << "  <bool name=\"$n\">false</bool>\n"; break
    default: stubXml << "  <item type=\"$ty\" name=\"$n\">#00000000</item>\n"   // drawable, anim, layout...: any value will do
  }
  stubXml << "  <public type=\"$ty\" name=\"$n\" id=\"${String.format('0x%08x', id)}\"/>\n"
}
stubXml << '</resources>\n'
if (unknown) println "[android-stub] not in the real framework table either (left to aapt): ${unknown.join(' ')}"
println "[android-stub] framework resources newer than API 29, by type: ${(missing - unknown).countBy { it.split('/')[0] }}"
new File(stubRes, 'public.xml').text = stubXml.toString()
new File(target, 'android-stub/AndroidManifest.xml').text = '<manifest package="android"/>\n'
def stub = new File(target, 'android-stub.apk')
run('aapt (android stub)', ['aapt', 'package', '-f', '-x', '-M', "${target}/android-stub/AndroidManifest.xml", '-S', "${target}/android-stub/res", '-F', stub])

// ---- 3) aapt: the stub is included FIRST, so aapt reads its attr formats (an include's type takes its entry count
//         from the first package, and API 29's attr type is too short for the newer attr ids); app res first (first -S wins)
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
  '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-I', stub, '-I', frameworkRes,
  '-J', gen, '-F', "${target}/resources.ap_", '--output-text-symbols', target,
  '--extra-packages', 'com.seltabex.smartmerchcameracore']
res.each { cmd += ['-S', it] }
new File(target, 'aapt.log').text = run('aapt', cmd)   // only warnings; ~30 harmless 'entry index ... beyond type entryCount'
// each library's R.java: only the names in its own R.txt, with the app's final ids
def all = new File(target, 'R.txt').readLines().groupBy { it.split(' ')[1..2].join(' ') }   // "type name" -> [line]
symbols.each { pkg, ns ->
  def types = ns.collectMany { all[it] ?: [] }.groupBy { it.split(' ')[1] }
  def f = new File(gen, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.text = "package ${pkg};\npublic final class R {\n" + types.collect { t, ls -> "  public static final class ${t} {\n" +
    ls.collect { def q = it.split(' ', 4); "    public static final ${q[0]} ${q[2]} = ${q[3].replace('{', 'new int[] {')};\n" }.join('') +
    "  }\n" }.join('') + "}\n"
}
// the sources that compile: src/main/java less the left-out list (build-leftout.txt; a line is a path under
// src/main/java, one ending in '/' a whole folder), copied into target/src, which Kotlin and javac both compile
def leftFile = new File(project.properties['leftout.file'])
def left = leftFile.exists() ? leftFile.readLines()*.trim().findAll { it && !it.startsWith('#') } : []
def src = new File(project.basedir, 'src/main/java'), mirror = new File(target, 'src')
mirror.deleteDir()
src.eachFileRecurse { f ->
  def rel = src.toPath().relativize(f.toPath()).toString()
  if (f.file && !left.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) {
    def m = new File(mirror, rel); m.parentFile.mkdirs(); m.bytes = f.bytes }
}
project.compileSourceRoots.clear()
[mirror, gen, new File(project.basedir, 'stubs/android')].each { project.addCompileSourceRoot(it.path) }
project.addTestCompileSourceRoot("${project.basedir}/stubs/server")

// ---- 4) Robolectric (binary resources mode): where the resources and manifest are
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
  "android_resource_apk=${target}/resources.ap_\nandroid_custom_package=com.teltaren.client\n"
