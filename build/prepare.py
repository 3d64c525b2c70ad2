#!/usr/bin/env python3
"""Turns the AARs/JARs fetched into target/deps into class files and linked resources for Robolectric."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
T = os.path.join(ROOT, 'target')
DEPS, AARS, CLASSES = os.path.join(T, 'deps'), os.path.join(T, 'aar'), os.path.join(T, 'classes')
FRAMEWORK = 'android-all-12.1-robolectric-8229987.jar'
APP_PACKAGE = 'de.fentanor.multiampel'


def unzip_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not (n.endswith('module-info.class') or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n)):
                z.extract(n, CLASSES)


def edit_res(res_dirs):
    # The libraries' res/ is written for aapt2; these edits let Debian's aapt 1 link it.
    macros, files = {}, []
    for res in res_dirs:
        for d in os.listdir(res):
            if any(int(m) >= 30 for m in re.findall(r'-v(\d+)(?=-|$)', d)):
                shutil.rmtree(os.path.join(res, d))
                continue
            files += [os.path.join(res, d, f) for f in os.listdir(os.path.join(res, d)) if f.endswith('.xml')]
    orig = {f: open(f, encoding='utf-8').read() for f in files}
    texts = dict(orig)
    macro_re = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
    for f, s in texts.items():
        macros.update(macro_re.findall(s))
        texts[f] = macro_re.sub('', s)
    for f, s in texts.items():
        old = None
        while old != s:
            old, s = s, re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)].strip(), s)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), s)
            s = re.sub(r'<dimen name="([^"]+)">\s*([-\d.]+%)\s*</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
        elif os.path.basename(os.path.dirname(f)).startswith('layout'):
            s = s.replace('"@id/', '"@+id/')
        if s != orig[f]:
            open(f, 'w', encoding='utf-8').write(s)


def main():
    deps = sorted(f for f in os.listdir(DEPS) if f != FRAMEWORK)
    stamp = os.path.join(T, 'libs.stamp')
    if not os.path.exists(stamp) or open(stamp).read() != '\n'.join(deps):
        shutil.rmtree(AARS, ignore_errors=True)
        for f in deps:
            if f.endswith('.jar'):
                unzip_classes(os.path.join(DEPS, f))
            else:
                out = os.path.join(AARS, f[:-4])
                zipfile.ZipFile(os.path.join(DEPS, f)).extractall(out)
                libs = os.path.join(out, 'libs')
                jars = [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
                for jar in [os.path.join(out, 'classes.jar')] + jars:
                    if os.path.exists(jar):
                        unzip_classes(jar)
        edit_res([os.path.join(AARS, a, 'res') for a in os.listdir(AARS) if os.path.isdir(os.path.join(AARS, a, 'res'))])
        open(stamp, 'w').write('\n'.join(deps))

    res_args, packages = [], []
    for a in sorted(os.listdir(AARS)):
        d = os.path.join(AARS, a)
        if os.path.isdir(os.path.join(d, 'res')):
            res_args += ['-S', os.path.join(d, 'res')]
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
            if pkg != APP_PACKAGE and pkg not in packages:
                packages.append(pkg)

    # Debian's framework-res (API 29) lacks android:lStar and aapt cannot read android-all 15's table.
    framework = os.path.join(T, 'framework-res.zip')
    if not os.path.exists(framework):
        with zipfile.ZipFile(os.path.join(DEPS, FRAMEWORK)) as src, zipfile.ZipFile(framework, 'w') as dst:
            for n in ('resources.arsc', 'AndroidManifest.xml'):
                dst.writestr(n, src.read(n))

    manifest = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
    apk = os.path.join(T, 'multiampel.ap_')
    gen = os.path.join(T, 'generated-sources/r')
    os.makedirs(gen, exist_ok=True)
    if shutil.which('aapt') is None:
        sys.exit('aapt not found: apt-get install -y aapt')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
                    '-S', os.path.join(ROOT, 'src/main/res'), *res_args, '-I', framework, '-J', gen,
                    '-F', apk, '--extra-packages', ':'.join(packages)], check=True)

    assets = os.path.join(T, 'merged-assets')
    os.makedirs(assets, exist_ok=True)
    conf = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                f'android_merged_assets={assets}\nandroid_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
