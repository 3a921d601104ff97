#!/usr/bin/env python3
"""Build step (run by Maven): puts the AndroidX AARs' classes on the class path and builds the
resource table with Debian's aapt.

  prepare-android.py main  - target/aar/main/*.aar -> target/classes, resources.ap_, library R classes
  prepare-android.py test  - target/aar/test/*.aar -> target/test-classes, test resources and Robolectric's config
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "ai.zalberia.app"


def explode(kind, classes_dir):
    """Unzips each AAR; its classes.jar and libs/*.jar go into classes_dir. Returns the exploded dirs."""
    out = []
    src = os.path.join(T, "aar", kind)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith(".aar"):
            continue
        d = os.path.join(T, "aar-exploded", kind, name[:-4])
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(d)
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if info.is_dir():
                        continue
                    target = info.filename
                    if target.startswith("META-INF/") and target.endswith(".kotlin_module"):
                        # two AARs may ship the same module file name: keep both
                        target = "META-INF/%s-%s" % (name[:-4], os.path.basename(target))
                    elif target.startswith("META-INF/"):
                        continue
                    path = os.path.join(classes_dir, target)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with z.open(info) as fin, open(path, "wb") as fout:
                        shutil.copyfileobj(fin, fout)
        out.append(d)
    return out


def framework_names():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:(\w+/\w+)", dump))


def patch_res(res_dir, known):
    """aapt v1 predates some of today's AAR resources: rewrite or drop what it can't read."""
    for base, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(base, f)
            text = open(p, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item name="\1" type="id"/>', new)
            lines = []
            for line in new.split("\n"):
                refs = re.findall(r"@android:(\w+)/(\w+)", line) + [("attr", a) for a in re.findall(r'name="android:(\w+)"', line)]
                if any("%s/%s" % r not in known for r in refs):
                    continue
                lines.append(line)
            new = "\n".join(lines)
            new = re.sub(r'\s+android:(\w+)="[^"]*"',
                         lambda m: m.group(0) if "attr/" + m.group(1) in known else "", new)
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def library_packages(dirs):
    res, pkgs = [], []
    for d in dirs:
        if os.path.isdir(os.path.join(d, "res")):
            res.append(os.path.join(d, "res"))
        manifest = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(os.path.join(d, "R.txt")) and os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m:
                pkgs.append(m.group(1))
    return res, pkgs


def aapt(manifest, res_dirs, pkgs, apk, gen=None):
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
           "-I", FRAMEWORK, "-F", apk]
    if gen:
        os.makedirs(gen, exist_ok=True)
        cmd += ["-m", "-J", gen]
        if pkgs:
            cmd += ["--extra-packages", ":".join(sorted(set(pkgs)))]
    for r in res_dirs:
        cmd += ["-S", r]
    subprocess.run(cmd, check=True)


def ids(java):
    out, cls = {}, None
    for line in open(java, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and cls != "R":
            out["%s/%s" % (cls, m.group(1))] = int(m.group(2), 16)
    return out


def main(kind):
    known = framework_names()
    if kind == "main":
        shutil.rmtree(os.path.join(T, "build-src"), ignore_errors=True)
    main_dirs = explode("main", os.path.join(T, "classes")) if kind == "main" else \
        [os.path.join(T, "aar-exploded", "main", d) for d in sorted(os.listdir(os.path.join(T, "aar-exploded", "main")))]
    for d in main_dirs:
        if kind == "main" and os.path.isdir(os.path.join(d, "res")):
            patch_res(os.path.join(d, "res"), known)
    res, pkgs = library_packages(main_dirs)
    res = [os.path.join(ROOT, "src/main/res")] + res
    if kind == "main":
        tmp = os.path.join(T, "aapt-gen")
        shutil.rmtree(tmp, ignore_errors=True)
        aapt(os.path.join(ROOT, "src/main/AndroidManifest.xml"), res, pkgs, os.path.join(T, "resources.ap_"), tmp)
        app_r = os.path.join(tmp, *APP_PACKAGE.split("."), "R.java")
        given = ids(os.path.join(ROOT, "src/main/java", *APP_PACKAGE.split("."), "R.java"))
        made = ids(app_r)
        wrong = ["%s: R.java 0x%x, aapt 0x%x" % (k, v, made.get(k, 0)) for k, v in sorted(given.items()) if made.get(k) != v]
        if wrong:
            sys.exit("resource ids differ from the given R.java:\n" + "\n".join(wrong))
        os.remove(app_r)  # the given R.java stays the app's R
        gen = os.path.join(T, "generated-sources", "aapt")
        shutil.rmtree(gen, ignore_errors=True)
        shutil.move(tmp, gen)
    else:
        explode("test", os.path.join(T, "test-classes"))
        # the app's manifest plus the activity that Compose's test rules host screens in
        manifest = os.path.join(T, "test-manifest", "AndroidManifest.xml")
        os.makedirs(os.path.dirname(manifest), exist_ok=True)
        text = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
        open(manifest, "w", encoding="utf-8").write(text.replace(
            "</application>", '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>'))
        apk = os.path.join(T, "test-resources.ap_")
        aapt(manifest, res, pkgs, apk)
        cfg = os.path.join(T, "test-classes", "com", "android", "tools")
        os.makedirs(cfg, exist_ok=True)
        with open(os.path.join(cfg, "test_config.properties"), "w") as f:
            f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                    % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main(sys.argv[1])
