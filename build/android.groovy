// The Android build, run by gmavenplus in the process-test-resources phase (see pom.xml):
// 1. resolves the libraries below and their POM graph (AndroidX POMs do not resolve in plain
//    Maven), one version per artifact, with the versions of some groups pinned; each AAR is unpacked
//    so that its classes.jar goes on the class path and its res/ into aapt;
// 2. links the resources with aapt into target/resources.ap_ and makes the libraries' R classes;
// 3. compiles src/main with kotlinc (Compose and serialization plugins) and javac;
// 4. compiles src/test the same way, writes Robolectric's test_config.properties and hands the
//    class path to surefire through the property android.testClasspath.
import groovy.xml.XmlSlurper
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

KOTLIN = project.properties['kotlin.version']
MAIN = [
    "org.jetbrains.kotlin:kotlin-stdlib:$KOTLIN",
    'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2',
    'org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.9.0',
    'androidx.core:core-ktx:1.16.0',
    'androidx.core:core-splashscreen:1.0.1',
    'androidx.activity:activity-compose:1.10.1',
    'androidx.navigation:navigation-compose:2.9.0',
    'androidx.lifecycle:lifecycle-viewmodel-compose:2.9.4',
    'androidx.lifecycle:lifecycle-runtime-compose:2.9.4',
    'androidx.datastore:datastore-preferences:1.1.7',
    'androidx.compose.ui:ui:1.9.3',
    'androidx.compose.foundation:foundation:1.9.0',
    'androidx.compose.material3:material3:1.4.0',
    'androidx.compose.material:material-icons-extended:1.7.8',
    'com.squareup.retrofit2:retrofit:2.11.0',
    'com.squareup.retrofit2:converter-gson:2.11.0',
    'com.squareup.okhttp3:okhttp:4.12.0',
    'com.squareup.okhttp3:okhttp-tls:4.12.0',
    'com.google.code.gson:gson:2.10.1',
    'com.caverock:androidsvg-aar:1.4',
    'com.github.mhiew:android-pdf-viewer:3.2.0-beta.3',
]
TEST = [
    'androidx.compose.ui:ui-test-junit4-android:1.9.3',
    'androidx.test:monitor:1.7.2',
    'com.squareup.okhttp3:mockwebserver:4.12.0',
]
// One version for the artifacts whose group:artifact starts with one of these, whatever a POM asks
// for, where the registry serves it.
PINS = [
    'androidx.compose.ui:': '1.9.3', 'androidx.compose.runtime:': '1.9.3',
    'androidx.compose.animation:': '1.9.3', 'androidx.compose.foundation:': '1.9.0',
    'androidx.compose.material3:': '1.4.0', 'androidx.compose.material:material-icons': '1.7.8',
    'androidx.lifecycle:': '2.9.4', 'androidx.navigation:': '2.9.0',
    'com.squareup.okhttp3:': '4.12.0', 'com.squareup.okio:': '3.9.1',
    'org.jetbrains.kotlin:': KOTLIN, 'org.jetbrains.kotlinx:kotlinx-coroutines': '1.10.2',
    'org.jetbrains.kotlinx:kotlinx-serialization': '1.9.0',
]

target = new File(project.build.directory)
repoSystem = session.container.lookup(RepositorySystem)
repoSession = session.repositorySession
repos = project.remoteProjectRepositories
poms = [:]

File fetch(String coords) {
    try {
        return repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
    } catch (Exception ignored) {
        return null
    }
}

int compareVersions(String a, String b) {
    def pa = a.split(/[.\-]/), pb = b.split(/[.\-]/)
    for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
        if (pa[i] == pb[i]) continue
        if (pa[i].isInteger() && pb[i].isInteger()) return pa[i].toInteger() <=> pb[i].toInteger()
        return pa[i] <=> pb[i]
    }
    return pa.length <=> pb.length
}

// Reads a POM with its parents' properties and dependency management; answers [packaging, deps].
Map pom(String g, String a, String v) {
    String key = "$g:$a:$v"
    if (poms.containsKey(key)) return poms[key]
    File f = fetch("$g:$a:pom:$v")
    if (f == null) { poms[key] = null; return null }
    def xml = new XmlSlurper().parse(f)
    Map props = [:], managed = [:]
    if (xml.parent.artifactId.text()) {
        Map parent = pom(xml.parent.groupId.text(), xml.parent.artifactId.text(), xml.parent.version.text())
        if (parent) { props.putAll(parent.props); managed.putAll(parent.managed) }
    }
    String gid = xml.groupId.text() ?: xml.parent.groupId.text()
    String ver = xml.version.text() ?: xml.parent.version.text()
    props.putAll(['project.version': ver, 'project.groupId': gid, version: ver])
    xml.properties.'*'.each { props[it.name()] = it.text() }
    def expand = { String s -> s?.replaceAll(/\$\{([^}]+)}/) { all, name -> props[name] ?: all } }
    xml.dependencyManagement.dependencies.dependency.each {
        managed["${expand(it.groupId.text())}:${it.artifactId.text()}"] = expand(it.version.text())
    }
    def deps = []
    xml.dependencies.dependency.each {
        String scope = it.scope.text() ?: 'compile'
        if (!(scope in ['compile', 'runtime']) || it.optional.text() == 'true') return
        String dg = expand(it.groupId.text()), da = expand(it.artifactId.text())
        String dv = expand(it.version.text()) ?: managed["$dg:$da"]
        if (dv) deps << [dg, da, dv.replaceAll(/^[\[(]([^,\])]*).*$/, '$1')]
    }
    poms[key] = [packaging: xml.packaging.text() ?: 'jar', deps: deps, props: props, managed: managed]
    return poms[key]
}

// The graph: one version per group:artifact, the newest asked for unless its group is pinned.
Map resolve(List roots) {
    Map chosen = [:]
    def queue = roots.collect { it.split(':') as List }
    while (queue) {
        def (g, a, v) = queue.remove(0)
        String ga = "$g:$a"
        String pin = PINS.find { ga.startsWith(it.key) }?.value
        if (pin && pom(g, a, pin)) v = pin
        if (chosen[ga] && compareVersions(chosen[ga], v) >= 0) continue
        chosen[ga] = v
        Map p = pom(g, a, v)
        if (p == null) { log.warn("no POM for $ga:$v"); continue }
        queue.addAll(p.deps)
    }
    return chosen
}

void unzip(File zip, File dir) {
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            File out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// Each chosen artifact's classes: a jar, or an AAR unpacked under target/aars.
List jars(Map chosen, List resDirs, List manifests) {
    def result = []
    chosen.each { ga, v ->
        def (g, a) = ga.split(':')
        Map p = pom(g, a, v)
        if (p == null || p.packaging == 'pom') return
        File aar = fetch("$ga:aar:$v")
        if (aar != null) {
            File dir = new File(target, "aars/$a-$v")
            if (!dir.exists()) unzip(aar, dir)
            if (new File(dir, 'classes.jar').exists()) result << new File(dir, 'classes.jar')
            if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
            manifests << new File(dir, 'AndroidManifest.xml')
        } else {
            File jar = fetch("$ga:jar:$v")
            if (jar != null) result << jar else log.warn("no classes for $ga:$v")
        }
    }
    return result
}

// Copies an AAR's res/ for aapt, which knows API 29: folders for newer APIs go, and so do the
// attributes and forms that it can't read.
File cleanRes(File res) {
    File out = new File(target, "res-libs/${res.parentFile.name}")
    if (out.exists()) return out
    res.eachDir { dir ->
        def api = (dir.name =~ /-v(\d+)/)
        if (api.find() && api.group(1).toInteger() > 29) return
        dir.eachFile { f ->
            File copy = new File(out, "$dir.name/$f.name")
            copy.parentFile.mkdirs()
            if (dir.name.startsWith('values')) {
                copy.text = f.getText('UTF-8').replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            } else {
                copy.bytes = f.bytes
            }
        }
    }
    return out
}

void run(List command) {
    def process = new ProcessBuilder(command.collect { it.toString() }).inheritIO().start()
    if (process.waitFor() != 0) throw new RuntimeException("failed: ${command.take(3).join(' ')} ...")
}

// Whether any file under the sources is newer than the stamp of the last compilation.
boolean stale(File stamp, List sources) {
    !stamp.exists() || sources.any { File src ->
        src.isFile() ? src.lastModified() > stamp.lastModified() : src.listFiles()?.any { stale(stamp, [it]) }
    }
}

void kotlinc(List sources, List classpath, File out, File stamp) {
    List compiler = jars(resolve(["org.jetbrains.kotlin:kotlin-compiler-embeddable:$KOTLIN"]), [], [])
    File compose = fetch("org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:$KOTLIN")
    File serialization = fetch("org.jetbrains.kotlin:kotlin-serialization-compiler-plugin-embeddable:$KOTLIN")
    out.mkdirs()
    run([System.getProperty('java.home') + '/bin/java', '-Xmx3g', '-cp', compiler.join(File.pathSeparator),
         'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect', '-jvm-target', '17',
         "-Xplugin=$compose", "-Xplugin=$serialization",
         '-opt-in=androidx.compose.material3.ExperimentalMaterial3Api',
         '-nowarn', '-d', out, '-cp', classpath.join(File.pathSeparator)] + sources)
    def javaSources = []
    sources.each { File dir -> dir.eachFileRecurse { if (it.name.endsWith('.java')) javaSources << it } }
    if (javaSources) {
        int status = javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null,
                (['-nowarn', '-d', out, '-cp', ([out] + classpath).join(File.pathSeparator)] + javaSources)*.toString() as String[])
        if (status != 0) throw new RuntimeException('javac failed')
    }
    stamp.text = ''
}

def resDirs = [], manifests = []
Map chosen = resolve(MAIN)
def mainJars = jars(chosen, resDirs, manifests)
def testJars = jars(resolve(MAIN + TEST), resDirs, manifests).findAll { !(it in mainJars) }
def android = project.testClasspathElements.find { it.contains('android-all') }

// Resources: the app's, then the libraries'; R classes for each library package.
File base = project.basedir
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File apk = new File(target, 'resources.ap_'), rDir = new File(target, 'generated-r')
if (stale(apk, [new File(base, 'src/main/res'), manifest])) {
    rDir.deleteDir()
    rDir.mkdirs()
    def packages = manifests.findAll { it.exists() }.collect { new XmlSlurper().parse(it).@package.text() }.unique() - ['ru.jalnezo.simed.edoc']
    def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
                   '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir, '-F', apk,
                   '-S', new File(base, 'src/main/res')]
    resDirs.unique().each { command += ['-S', cleanRes(it)] }
    run(command + ['--extra-packages', packages.join(':')])
    // The app's own R.java is committed.
    new File(rDir, 'ru/jalnezo/simed/edoc/R.java').delete()
}

File classes = new File(target, 'classes'), testClasses = new File(target, 'test-classes')
def mainClasspath = [android] + mainJars
if (stale(new File(target, 'main.stamp'), [new File(base, 'src/main'), apk])) {
    kotlinc([new File(base, 'src/main/java'), rDir], mainClasspath, classes, new File(target, 'main.stamp'))
}
def testClasspath = [classes] + testJars + project.testClasspathElements + mainJars
if (stale(new File(target, 'test.stamp'), [new File(base, 'src/test/java'), new File(target, 'main.stamp')])) {
    kotlinc([new File(base, 'src/test/java')], testClasspath, testClasses, new File(target, 'test.stamp'))
}

// Robolectric finds the manifest and the resources through this file on the class path.
File config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
new File(target, 'assets').mkdirs()
config.text = """android_merged_manifest=$manifest
android_resource_apk=$apk
android_merged_assets=${new File(target, 'assets')}
android_custom_package=ru.jalnezo.simed.edoc
"""
project.properties['android.testClasspath'] = (mainJars + testJars).join(',')
