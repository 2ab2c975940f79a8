#!/usr/bin/env python3
"""Build step: puts the library AARs' classes on the class paths and links the resources.

Maven puts no AAR on a class path, so each main AAR's classes.jar (and libs/*.jar) is unpacked
into target/classes and each test-only AAR's into target/test-classes. Debian's aapt then links
src/main/res with the AARs' res/ into target/resources.ap_ and writes the libraries' R classes;
the app's own R is the committed src/main/java/com/lorsalin/tv/R.java. Robolectric finds the
linked resources through com/android/tools/test_config.properties.
Usage: android_prep.py <target dir>
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = "com.lorsalin.tv"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# The activity that createComposeRule launches, as ui-test-manifest's manifest adds it.
TEST_ACTIVITY = '<activity android:name="androidx.activity.ComponentActivity" android:exported="true" />'


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry != "META-INF/MANIFEST.MF" and not entry.endswith((".SF", ".RSA", ".DSA")):
                            jar.extract(entry, dest)


def unpack_res(aar, dest):
    """Copies res/ for aapt 1 and returns the AAR's manifest package when it has resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        has_r = "R.txt" in names and z.read("R.txt").strip()
        for n in res:
            z.extract(n, dest)
    for xml in glob.glob(os.path.join(dest, "res", "values*", "*.xml")):
        text = open(xml, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = fixed.replace('name="android:lStar"', 'name="android_lStar" format="float"')
        if fixed != text:
            open(xml, "w", encoding="utf-8").write(fixed)
    if res or has_r:
        return package, (os.path.join(dest, "res") if res else None)
    return None, None


def main():
    target = os.path.abspath(sys.argv[1])
    root = os.path.dirname(target)
    main_aars = sorted(glob.glob(os.path.join(target, "libs", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "libs", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    stamp = os.path.join(target, "aar", ".unpacked")
    if not os.path.exists(stamp):
        shutil.rmtree(os.path.join(target, "aar"), ignore_errors=True)
        for aar in main_aars:
            unpack_classes(aar, os.path.join(target, "classes"))
        for aar in test_aars:
            unpack_classes(aar, os.path.join(target, "test-classes"))
        packages, res_dirs = [], []
        for aar in main_aars:
            package, res = unpack_res(aar, os.path.join(target, "aar", os.path.basename(aar)))
            if package and package != APP_PACKAGE:
                packages.append(package)
            if res:
                res_dirs.append(res)
        with open(os.path.join(target, "aar", "libraries.txt"), "w") as f:
            f.write(":".join(sorted(set(packages))) + "\n" + "\n".join(res_dirs) + "\n")
        open(stamp, "w").close()
    packages, *res_dirs = open(os.path.join(target, "aar", "libraries.txt")).read().split("\n")
    res_dirs = [r for r in res_dirs if r]

    manifest = open(os.path.join(root, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    merged = os.path.join(target, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as f:
        f.write(manifest.replace("</application>", "    " + TEST_ACTIVITY + "\n    </application>"))
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, "-I", FRAMEWORK,
           "-S", os.path.join(root, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["--extra-packages", packages, "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    # The app's R is the committed one.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={merged}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
