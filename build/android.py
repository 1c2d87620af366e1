#!/usr/bin/env python3
"""Android part of the Maven build (Maven has no Android plugin here).

Reads the AARs that `mvn dependency:copy-dependencies -DincludeTypes=aar` put in target/android/aar and
 - merges their classes.jar (and libs/*.jar) into target/android/android-libs.jar,
 - packages src/main/res with every library's res/ through Debian's aapt (-I framework-res.apk), giving
   target/android/resources.ap_ and R.java for the app and each library package,
 - compiles those R classes into the same jar (Compose, lifecycle and savedstate read their R at run time),
 - merges the libraries' activities (ui-test-manifest's ComponentActivity) into a copy of the app manifest
   and writes com/android/tools/test_config.properties for Robolectric under target/android/config.
"""
import os, re, shutil, subprocess, sys, zipfile, glob

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'target', 'android')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.example.rlgram'


def aapt1_res(z, names, dst):
    """Writes a library's res/ entries to dst, rewriting the two things aapt 1 can't read."""
    for entry in names:
        target = os.path.join(dst, entry[len('res/'):])
        os.makedirs(os.path.dirname(target), exist_ok=True)
        data = z.read(entry)
        if entry.endswith('.xml'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', data.decode('utf-8'))
            data = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l).encode('utf-8')
        with open(target, 'wb') as f:
            f.write(data)


def main():
    aars = sorted(glob.glob(os.path.join(OUT, 'aar', '*.aar')))
    if not aars:
        sys.exit('android.py: no AARs in target/android/aar; run mvn dependency:copy-dependencies first')
    for d in ('res', 'gen', 'classes'):
        shutil.rmtree(os.path.join(OUT, d), ignore_errors=True)
    merged = {}
    res_dirs, packages, activities = [], [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                with zipfile.ZipFile(z.open(jar)) as inner:
                    for entry in inner.namelist():
                        if not entry.endswith('/') and entry not in merged:
                            merged[entry] = inner.read(entry)
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            activities += re.findall(r'<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>', manifest, re.S)
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res and 'play-services' not in name:
                fixed = os.path.join(OUT, 'res', name)
                aapt1_res(z, res, fixed)
                res_dirs.append(fixed)
                if package not in packages:
                    packages.append(package)
    with open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8') as f:
        manifest = f.read()
    merged_manifest = os.path.join(OUT, 'AndroidManifest.xml')
    with open(merged_manifest, 'w', encoding='utf-8') as f:
        f.write(manifest.replace('</application>', ''.join(a + '\n' for a in activities) + '</application>'))
    gen = os.path.join(OUT, 'gen')
    os.makedirs(gen)
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged_manifest, '-I', FRAMEWORK,
           '-J', gen, '-F', os.path.join(OUT, 'resources.ap_'), '--extra-packages', ':'.join(packages),
           '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    classes = os.path.join(OUT, 'classes')
    sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources, check=True)
    for base, _, files in os.walk(classes):
        for name in files:
            path = os.path.join(base, name)
            with open(path, 'rb') as f:
                merged[os.path.relpath(path, classes).replace(os.sep, '/')] = f.read()
    with zipfile.ZipFile(os.path.join(OUT, 'android-libs.jar'), 'w', zipfile.ZIP_DEFLATED) as z:
        for entry in sorted(merged):
            z.writestr(entry, merged[entry])
    config = os.path.join(OUT, 'config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % merged_manifest)
        f.write('android_resource_apk=%s\n' % os.path.join(OUT, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
