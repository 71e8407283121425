#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
links the resources with Debian's aapt and checks that aapt's ids match the hand-written R.java.

Usage: python3 build/android.py TARGET_DIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = "src/main/java/com/obrira/airemindercall/R.java"


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(into, "_jar")
                os.makedirs(jar, exist_ok=True)
                path = z.extract(name, jar)
                with zipfile.ZipFile(path) as j:
                    j.extractall(into, [n for n in j.namelist() if not n.startswith("META-INF/")])
                shutil.rmtree(jar)


def unpack_res(aar, target):
    """Returns (res dir, manifest package) when the AAR has resources, else None."""
    out = os.path.join(target, "aar-res", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        z.extractall(out, [n for n in names if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
    r_txt = os.path.join(out, "R.txt")
    if not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
        return None
    # aapt 1 knows no <id name="x"/>, the short form aapt2 accepts.
    for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    return os.path.join(out, "res"), package


def _walk(text):
    """Yields (inner class, field, value) for each int field of an R.java."""
    cls = ""
    for m in re.finditer(r"class (\w+)|int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", text):
        if m.group(1):
            cls = m.group(1)
        else:
            yield cls, m.group(2), m.group(3)


def main(target):
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        unpack_classes(aar, classes)
        found = unpack_res(aar, target)
        if found:
            res_dirs.append(found[0])
            packages.append(found[1])
    # AARs that only the tests bring (androidx.test:monitor and friends).
    for aar in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, test_classes)

    gen = os.path.join(target, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for res in res_dirs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))),
            "-m", "-J", gen, "-F", os.path.join(target, "app.ap_")]
    subprocess.run(cmd, check=True)

    # The hand-written R.java stays the app's R; aapt's must give every shared name the same id.
    linked = os.path.join(gen, "com", "obrira", "airemindercall", "R.java")
    ours = {(c, n): v for c, n, v in _walk(open(APP_R).read())}
    drift = [f"R.{c}.{n}: R.java {ours[(c, n)]}, aapt {v}"
             for c, n, v in _walk(open(linked).read()) if (c, n) in ours and int(ours[(c, n)], 16) != int(v, 16)]
    if drift:
        sys.exit("resource ids drifted from R.java:\n" + "\n".join(drift))
    shutil.rmtree(os.path.dirname(linked))


if __name__ == "__main__":
    main(sys.argv[1])
