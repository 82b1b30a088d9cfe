#!/usr/bin/env python3
"""Android build step that Maven has no plug-in for (run by the pom in generate-sources).

- unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} and merges their
  classes.jar and libs/*.jar into target/classes (target/test-classes for test AARs);
- merges the libraries' permissions, components and meta-data into the app's manifest
  (target/AndroidManifest.xml, read by aapt and Robolectric);
- runs Debian's aapt over src/main/res and every library's res: R.java for the app and each library
  package, and the linked resources in target/resources.ap_;
- compiles the R classes into target/classes.
Usage: android.py <project dir> <build dir>
"""
import os
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

project, target = sys.argv[1], sys.argv[2]
aar_dir = os.path.join(target, "aars")
unpacked = os.path.join(target, "aar-unpacked")
app_manifest = os.path.join(project, "src/main/AndroidManifest.xml")
app_res = os.path.join(project, "src/main/res")
merged_manifest = os.path.join(target, "AndroidManifest.xml")
resources_ap = os.path.join(target, "resources.ap_")
gen = os.path.join(target, "generated-sources/r")


def newest(paths):
    stamp = 0
    for path in paths:
        for root, _, files in os.walk(path):
            for name in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(root, name)))
        if os.path.isfile(path):
            stamp = max(stamp, os.path.getmtime(path))
    return stamp


if os.path.exists(resources_ap) and os.path.exists(os.path.join(target, "classes/simon/kaelae/tvrecommendation/R.class")) \
        and newest([app_res, app_manifest, aar_dir, __file__]) < os.path.getmtime(resources_ap):
    sys.exit(0)


def unpack(scope, classes):
    libraries = []
    folder = os.path.join(aar_dir, scope)
    for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        out = os.path.join(unpacked, aar[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") or n.startswith("META-INF/services/")])
        libraries.append(out)
    return libraries


libraries = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"))

ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)
tree = ET.parse(app_manifest)
manifest = tree.getroot()
package = manifest.get("package")
application = manifest.find("application")
permissions = {p.get("{%s}name" % ANDROID) for p in manifest.findall("uses-permission")}
res_dirs, packages = [app_res], []


def qualify(element, library_package):
    for key, value in list(element.attrib.items()):
        if key.startswith("{%s}" % TOOLS):
            del element.attrib[key]
            continue
        value = value.replace("${applicationId}", package)
        if key == "{%s}name" % ANDROID and value.startswith(".") and element.tag != "meta-data":
            value = library_package + value
        element.set(key, value)
    for child in element:
        qualify(child, library_package)


for library in libraries:
    lib_manifest = os.path.join(library, "AndroidManifest.xml")
    if not os.path.exists(lib_manifest):
        continue
    root = ET.parse(lib_manifest).getroot()
    library_package = root.get("package")
    if os.path.isdir(os.path.join(library, "res")) and os.listdir(os.path.join(library, "res")):
        res_dirs.append(os.path.join(library, "res"))
        packages.append(library_package)
    for permission in root.findall("uses-permission"):
        name = permission.get("{%s}name" % ANDROID).replace("${applicationId}", package)
        if name not in permissions:
            permissions.add(name)
            qualify(permission, library_package)
            manifest.insert(0, permission)
    lib_application = root.find("application")
    for component in list(lib_application) if lib_application is not None else []:
        qualify(component, library_package)
        name = component.get("{%s}name" % ANDROID)
        same = [c for c in application if c.tag == component.tag and c.get("{%s}name" % ANDROID) == name]
        if same and component.tag != "meta-data":
            same[0].extend(component)
        elif not same:
            application.append(component)

tree.write(merged_manifest, encoding="utf-8", xml_declaration=True)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_manifest, "-I", FRAMEWORK,
           "-J", gen, "-F", resources_ap, "--extra-packages", ":".join(sorted(set(packages)))]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

sources = [os.path.join(root, f) for root, _, files in os.walk(gen) for f in files if f == "R.java"]
subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", os.path.join(target, "classes")] + sources, check=True)
