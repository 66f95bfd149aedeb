#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources).
Unpacks the AARs that Maven lists (classes into target/classes), compiles their res and the app's
with aapt2, links them against Debian's framework-res.apk with ids fixed by the committed R.java,
fails if a linked id differs from R.java, writes each library's R class and Robolectric's config."""
import os, re, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PKG = "com.valtavo.esgard"
RJAVA = os.path.join(root, "src/main/java/com/valtavo/esgard/R.java")
work = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
for d in (work, classes, gen):
    os.makedirs(d, exist_ok=True)


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), r.stdout, r.stderr))


aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]
libs = []  # (package, R.txt text, compiled res zip or None)
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    stamp = os.path.join(out, ".done")
    with zipfile.ZipFile(aar) as z:
        if not os.path.exists(stamp):
            z.extractall(out)
            for jar in [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with zipfile.ZipFile(os.path.join(out, jar)) as j:
                    for n in j.namelist():
                        if n.endswith(".class") or n.endswith(".kotlin_module") or (n.startswith("META-INF/services/")):
                            j.extract(n, classes)
    res = os.path.join(out, "res")
    rzip = None
    if os.path.isdir(res) and any(os.scandir(res)):
        rzip = out + ".zip"
        if not os.path.exists(stamp):
            run("aapt2", "compile", "--dir", res, "-o", rzip)
    open(stamp, "w").close()
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    pkg = re.search(r'package="([^"]+)"', manifest).group(1)
    rtxt = os.path.join(out, "R.txt")
    libs.append((pkg, open(rtxt).read() if os.path.exists(rtxt) else "", rzip))

# Ids fixed by the committed R.java (a style field A_B is the style A.B).
rjava = open(RJAVA).read()
fixed = {}
for cls, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    if cls == "styleable":
        continue
    for name, val in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        fixed[(cls, name)] = val
ids = os.path.join(target, "stable-ids.txt")
with open(ids, "w") as f:
    for (cls, name), val in sorted(fixed.items()):
        f.write("%s:%s/%s = %s\n" % (APP_PKG, cls, name.replace("_", ".") if cls == "style" else name, val))

app_zip = os.path.join(target, "res-app.zip")
run("aapt2", "compile", "--dir", os.path.join(root, "src/main/res"), "-o", app_zip)
apk = os.path.join(target, "resources.apk")
symbols = os.path.join(target, "R.txt")
cmd = ["aapt2", "link", "-o", apk, "-I", FRAMEWORK, "--manifest", os.path.join(root, "src/main/AndroidManifest.xml"),
       "--auto-add-overlay", "--stable-ids", ids, "--output-text-symbols", symbols]
assets = os.path.join(root, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
for _, _, rzip in reversed(libs):
    if rzip:
        cmd += ["-R", rzip]
run(*cmd, "-R", app_zip)

# The linked table: "int type name value" and "int[] styleable name { ... }".
table = {}
for line in open(symbols):
    kind, cls, name, val = line.rstrip("\n").split(" ", 3)
    table[(cls, name)] = (kind, val)

bad = []
for (cls, name), val in fixed.items():
    got = table.get((cls, name))
    if got and int(got[1], 16) != int(val, 16):
        bad.append("R.%s.%s: R.java %s, linked %s" % (cls, name, val, got[1]))
sty = rjava[rjava.index("class styleable"):]
for name, vals in re.findall(r"int\[\] (\w+) = \{(.*?)\};", sty, re.S):
    got = table.get(("styleable", name))
    want = [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", vals)]
    if got and [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", got[1])] != want:
        bad.append("R.styleable.%s differs" % name)
for name, val in re.findall(r"public static int (\w+) = (\d+);", sty):
    got = table.get(("styleable", name))
    if got and int(got[1]) != int(val):
        bad.append("R.styleable.%s: R.java %s, linked %s" % (name, val, got[1]))
if bad:
    sys.exit("linked ids differ from R.java:\n" + "\n".join(bad))

# Each library's R class, from its own symbols with the linked values.
per_pkg = {}
for pkg, rtxt, _ in libs:
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in table:
            per_pkg.setdefault(pkg, {}).setdefault(parts[1], {})[parts[2]] = table[(parts[1], parts[2])]
for pkg, types in per_pkg.items():
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % pkg)
        for cls, fields in sorted(types.items()):
            f.write("  public static final class %s {\n" % cls)
            for name, (kind, val) in sorted(fields.items()):
                f.write("    public static %s %s = %s;\n" % (kind, name, val))
            f.write("  }\n")
        f.write("}\n")

cfg = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (os.path.join(root, "src/main/AndroidManifest.xml"), apk, APP_PKG))
