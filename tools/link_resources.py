#!/usr/bin/env python3
"""Build helper called by Maven (generate-sources).

1. Unpacks the classes of every AAR into target/classes (main) or target/test-classes (test),
   because Maven puts no AAR on a class path.
2. Links the app's res/ and every AAR's res/ with Debian's aapt (v1) into
   target/resources.ap_ and writes the R classes of the AAR packages to
   target/generated-sources/r. The app keeps its hand-written R.java; every id that aapt gives
   one of its names must equal the hand-written value.

Usage: link_resources.py <basedir> <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

basedir, target, framework = sys.argv[1:4]
APP_PACKAGE = "eu.dorretix.advertisingtv"
work = os.path.join(target, "aar-unpacked")
gen = os.path.join(target, "generated-sources", "r")


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as inner:
                    for entry in inner.namelist():
                        if not entry.endswith("/") and not entry.startswith("META-INF/versions/"):
                            inner.extract(entry, into)


def fixed_xml(text):
    # aapt v1 reads no <id name="x"/> and no attributes the API 29 framework lacks.
    text = re.sub(r"<id(\s+name=\"[^\"]+\"\s*)/>", r'<item type="id"\1/>', text)
    text = re.sub(r"<id(\s+name=\"[^\"]+\"\s*)>\s*</id>", r'<item type="id"\1/>', text)
    text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
    text = re.sub(r"<item name=\"android:lStar\"[^<]*</item>", "", text)
    text = re.sub(r"<attr name=\"android:lStar\"\s*/>", "", text)
    return text


def unpack_res(aar, name):
    """Copies the AAR's res/ (fixed for aapt v1); returns (res dir or None, package or None)."""
    dest = os.path.join(work, name)
    shutil.rmtree(dest, ignore_errors=True)
    package, has_r = None, False
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "AndroidManifest.xml":
                m = re.search(r'package="([^"]+)"', z.read(entry).decode("utf-8"))
                package = m.group(1) if m else None
            elif entry == "R.txt":
                has_r = bool(z.read(entry).strip())
            elif entry.startswith("res/") and not entry.endswith("/"):
                out = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = fixed_xml(data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
    res = os.path.join(dest, "res")
    return (res if os.path.isdir(res) else None), (package if has_r else None)


def hand_written_ids():
    text = open(os.path.join(basedir, "src/main/java/eu/dorretix/advertisingtv/R.java")).read()
    ids = {}
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for field, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
            ids[(block.group(1), field)] = int(value)
    return ids


def main():
    res_dirs, packages = [], []
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        folder = os.path.join(target, "aar", scope)
        for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            path = os.path.join(folder, aar)
            unpack_classes(path, os.path.join(target, classes))
            if scope == "main":
                res, package = unpack_res(path, aar[:-4])
                if res:
                    res_dirs.append(res)
                if package and package not in packages and package != APP_PACKAGE:
                    packages.append(package)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # The API 29 framework lacks android:dataExtractionRules (API 31): aapt links a copy without it.
    manifest = os.path.join(work, "AndroidManifest.xml")
    with open(os.path.join(basedir, "src/main/AndroidManifest.xml")) as f:
        text = re.sub(r"\s+android:dataExtractionRules=\"[^\"]*\"", "", f.read())
    with open(manifest, "w") as f:
        f.write(text)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework,
           "-S", os.path.join(basedir, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages),
            "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)

    # The app keeps its own R.java; aapt's copy only serves the check below.
    app_r = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    linked = open(app_r).read()
    os.remove(app_r)
    assigned = {}
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", linked, re.S):
        for field, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", block.group(2)):
            assigned[(block.group(1), field)] = int(value, 16)
    wrong = [f"{t}.{n}: aapt {assigned[(t, n)]:#x}, R.java {v:#x}"
             for (t, n), v in hand_written_ids().items() if (t, n) in assigned and assigned[(t, n)] != v]
    if wrong:
        sys.exit("Resource ids differ from R.java:\n" + "\n".join(wrong))


main()
