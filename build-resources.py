#!/usr/bin/env python3
"""Build step run by Maven before compiling (the Android Gradle plugin's part, done by hand).

Fetches the AndroidX and Material libraries of android-libs.txt, unpacks their classes into
target/classes, links their resources with src/main/res through Debian's aapt2 (the ids that
R.java gives stay pinned), writes each library package's R class, and points Robolectric at the
linked resources through com/android/tools/test_config.properties."""
import os, re, subprocess, zipfile

ROOT = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(ROOT, 'target')
LIBS, CLASSES, BUILD = f'{T}/libs', f'{T}/classes', f'{T}/res-build'
APK, MANIFEST = f'{T}/resources.ap_', f'{ROOT}/src/main/AndroidManifest.xml'
LINK_SDK = 'org.robolectric:android-all:14-robolectric-10818077:jar'
SDK_JAR = f'{LIBS}/android-all-14-robolectric-10818077.jar'
EXCLUDE_ALL = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'


def run(*cmd):
    subprocess.run(cmd, check=True)


def fetch_libraries():
    """Google's POMs name their AARs without a type, so the whole closure is listed and copied."""
    deps = ''.join('<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
                   '<type>%s</type>%s</dependency>' % (*line.split(':'), EXCLUDE_ALL)
                   for line in open(f'{ROOT}/android-libs.txt').read().split() + [LINK_SDK])
    os.makedirs(LIBS, exist_ok=True)
    with open(f'{LIBS}/pom.xml', 'w') as pom:
        pom.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs'
                  f'</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    run('mvn', '-q', '-B', '-f', f'{LIBS}/pom.xml', 'dependency:copy-dependencies', f'-DoutputDirectory={LIBS}')
    return sorted(f for f in os.listdir(LIBS) if f.endswith(('.aar', '.jar')) and f'{LIBS}/{f}' != SDK_JAR)


def inline_macros(res_dir):
    """aapt2 2.19 predates <macro>: put each macro's value where @macro/NAME stands."""
    values = [os.path.join(d, f) for d, _, files in os.walk(res_dir) for f in files if f.endswith('.xml')]
    macro = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
    macros = {}
    for path in values:
        macros.update(macro.findall(open(path, encoding='utf-8').read()))
    if not macros:
        return
    for path in values:
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], macro.sub('', text))
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def unpack(libraries):
    """Classes go to target/classes; each AAR's res/ is compiled to one flat archive."""
    compiled, symbols = [], []
    for name in libraries:
        with zipfile.ZipFile(f'{LIBS}/{name}') as archive:
            if name.endswith('.jar'):
                archive.extractall(CLASSES)
                continue
            if 'classes.jar' in archive.namelist():
                with archive.open('classes.jar') as jar, zipfile.ZipFile(jar) as classes:
                    classes.extractall(CLASSES)
            res = [n for n in archive.namelist() if n.startswith('res/') and not n.endswith('/')]
            if not res:
                continue
            out = f'{BUILD}/{name[:-4]}'
            archive.extractall(out, res + ['AndroidManifest.xml', 'R.txt'])
        inline_macros(f'{out}/res')
        run('aapt2', 'compile', '--dir', f'{out}/res', '-o', f'{out}.zip')
        compiled.append(f'{out}.zip')
        package = re.search(r'package="([^"]+)"', open(f'{out}/AndroidManifest.xml').read()).group(1)
        symbols.append((package, f'{out}/R.txt'))
    return compiled, symbols


def stable_ids():
    """Every resource keeps the id that R.java gives it."""
    path, kind = f'{BUILD}/stable-ids.txt', None
    with open(path, 'w') as out:
        for line in open(f'{ROOT}/src/main/java/com/sellanor/nfc/R.java'):
            if m := re.search(r'class (\w+) \{', line):
                kind = m.group(1)
            elif m := re.search(r'int (\w+) = (\d+);', line):
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                out.write(f'com.sellanor.nfc:{kind}/{name} = 0x{int(m.group(2)):08x}\n')
    return path


def write_library_r(symbols, merged_txt):
    """Each library's R holds its own R.txt names with the values of the merged table."""
    merged = {}
    for line in open(merged_txt):
        kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
        merged[rtype, name] = (kind, value)
    sources = []
    for package, txt in symbols:
        classes = {}
        for line in open(txt):
            _, rtype, name, _ = line.split(' ', 3)
            if (rtype, name) in merged:
                kind, value = merged[rtype, name]
                classes.setdefault(rtype, []).append(f'        public static {kind} {name} = {value};')
        body = ''.join(f'    public static final class {rtype} {{\n' + '\n'.join(fields) + '\n    }\n'
                       for rtype, fields in classes.items())
        path = f'{T}/generated-r/{package.replace(".", "/")}/R.java'
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write(f'package {package};\n\npublic final class R {{\n{body}}}\n')
        sources.append(path)
    run('javac', '-nowarn', '-encoding', 'UTF-8', '-d', CLASSES, *sources)


def main():
    os.makedirs(BUILD, exist_ok=True)
    compiled, symbols = unpack(fetch_libraries())
    run('aapt2', 'compile', '--dir', f'{ROOT}/src/main/res', '-o', f'{BUILD}/app.zip')
    if os.path.exists(APK):
        os.remove(APK)
    overlays = [arg for path in compiled + [f'{BUILD}/app.zip'] for arg in ('-R', path)]
    run('aapt2', 'link', '-o', APK, '-I', SDK_JAR, '--manifest', MANIFEST, '--auto-add-overlay',
        '--stable-ids', stable_ids(), '--output-text-symbols', f'{BUILD}/R.txt', *overlays)
    write_library_r(symbols, f'{BUILD}/R.txt')
    os.makedirs(f'{T}/assets', exist_ok=True)
    os.makedirs(f'{CLASSES}/com/android/tools', exist_ok=True)
    with open(f'{CLASSES}/com/android/tools/test_config.properties', 'w') as config:
        config.write(f'android_merged_manifest={MANIFEST}\nandroid_merged_assets={T}/assets\n'
                     f'android_resource_apk={APK}\nandroid_custom_package=com.sellanor.nfc\n')


if __name__ == '__main__':
    main()
