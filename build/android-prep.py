#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by build/android-prep.sh
in the generate-sources phase):

1. unpack every AAR on the class path (lists written by maven-dependency-plugin)
   and copy its classes.jar and libs/*.jar into target/classes (main scope) or
   target/test-classes (test-only AARs), because Maven puts no AAR on a class path;
2. merge the app manifest with the AAR manifests (application components only);
3. copy the AARs' res/ folders, dropping -v30+ folders and android: attributes
   that the API-29 framework-res.apk of Debian's aapt does not know;
4. run aapt (aapt1) once: resources.ap_ for Robolectric and R.java for the app
   package and every library package (library R classes are not in AARs);
5. check that the app's R ids equal the ones in src/main/java/.../R.java
   (pinned through res/values/public.xml) and drop the generated copy;
6. write com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(os.path.join(os.path.dirname(__file__), ".."))
T = os.path.join(BASE, "target")
A = os.path.join(T, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # what Debian's framework-res.apk knows
APP_MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
APP_R = os.path.join(BASE, "src/main/java")
GEN_R = os.path.join(T, "generated-sources/r")


def log(*a):
    print("[android-prep]", *a, flush=True)


def read_list(name):
    p = os.path.join(A, name)
    if not os.path.exists(p):
        return []
    txt = open(p).read().strip()
    return [x for x in txt.split(os.pathsep) if x.endswith(".aar")] if txt else []


def extract_jar(jar_bytes_or_path, dest, services):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n == "META-INF/MANIFEST.MF" or n.endswith("module-info.class"):
                continue
            if n.startswith("META-INF/services/"):
                services.setdefault(n, []).extend(
                    l for l in z.read(n).decode().splitlines() if l.strip() and not l.startswith("#"))
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(info))


def unpack_aars(main_aars, all_aars):
    libs = []
    main_names = {os.path.basename(p) for p in main_aars}
    svc = {"main": {}, "test": {}}
    for path in all_aars:
        name = os.path.basename(path)[:-4]
        d = os.path.join(A, "aar", name)
        if not os.path.exists(os.path.join(d, ".done")):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(path) as z:
                z.extractall(d)
            open(os.path.join(d, ".done"), "w").close()
        scope = "main" if os.path.basename(path) in main_names else "test"
        dest = os.path.join(T, "classes" if scope == "main" else "test-classes")
        jars = [os.path.join(d, "classes.jar")]
        libdir = os.path.join(d, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
        for j in jars:
            if os.path.exists(j):
                extract_jar(j, dest, svc[scope])
        pkg = None
        man = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read())
            pkg = m.group(1) if m else None
        libs.append({"name": name, "dir": d, "pkg": pkg, "scope": scope})
    for scope, services in svc.items():
        dest = os.path.join(T, "classes" if scope == "main" else "test-classes")
        for n, lines in services.items():
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            seen = []
            for l in lines:
                if l not in seen:
                    seen.append(l)
            open(out, "w").write("\n".join(seen) + "\n")
    return libs


def framework_symbols():
    cache = os.path.join(A, "framework-symbols.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        syms = sorted(set(re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z\-]+/[A-Za-z0-9_.]+):", out)))
        open(cache, "w").write("\n".join(syms) + "\n")
    return set(open(cache).read().split())


STRIPPED_STYLEABLE = set()  # (styleable, attr) pairs whose android:attr was dropped
QUAL_V = re.compile(r"-v(\d+)(?:$|-)")


def filter_xml(text, known, in_values):
    """Drop what the API-29 framework does not know."""
    attrs = {s.split("/", 1)[1] for s in known if s.startswith("attr/")}

    def unknown_ref(s):
        for m in re.finditer(r"[@?]android:(?:([a-z\-]+)/)?([A-Za-z0-9_.]+)", s):
            typ = m.group(1) or "attr"
            if f"{typ}/{m.group(2)}" not in known:
                return True
        return False

    if in_values:
        for s in re.finditer(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', text, re.S):
            for a in re.findall(r'<attr name="android:([A-Za-z0-9_]+)"', s.group(2)):
                if a not in attrs:
                    STRIPPED_STYLEABLE.add((s.group(1).replace(".", "_"), a))
        # aapt1 wants <item type="id" name=".."/> instead of <id name=".."/>
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        # <attr name="android:X"/> in declare-styleable, <item name="android:X">..</item> in styles
        text = re.sub(r'\s*<attr name="android:([A-Za-z0-9_]+)"\s*/>',
                      lambda m: "" if m.group(1) not in attrs else m.group(0), text)
        text = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)"[^>]*>.*?</item>',
                      lambda m: "" if m.group(1) not in attrs else m.group(0), text, flags=re.S)
        # any item whose value refers to an unknown framework resource
        text = re.sub(r'\s*<item\b[^>]*>[^<]*</item>',
                      lambda m: "" if unknown_ref(m.group(0)) else m.group(0), text)
        text = re.sub(r'\s*<(color|dimen|string|integer|bool|drawable|style)\b([^>]*)>([^<]*)</\1>',
                      lambda m: "" if unknown_ref(m.group(3)) else m.group(0), text)
        text = re.sub(r'\s*<style\b[^>]*parent="([^"]*)"[^>]*>.*?</style>',
                      lambda m: "" if unknown_ref(m.group(1)) else m.group(0), text, flags=re.S)
    # android:X="..." attributes (not xmlns:android)
    def attr_sub(m):
        if m.group(1) not in attrs or unknown_ref(m.group(2)):
            return ""
        return m.group(0)
    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="([^"]*)"', attr_sub, text)
    return text


def copy_res(libs, known):
    out_root = os.path.join(A, "res")
    shutil.rmtree(out_root, ignore_errors=True)
    res_dirs = []
    for lib in libs:
        src = os.path.join(lib["dir"], "res")
        if not os.path.isdir(src) or not os.listdir(src):
            continue
        dst = os.path.join(out_root, lib["name"])
        for sub in sorted(os.listdir(src)):
            m = QUAL_V.search(sub)
            if m and int(m.group(1)) > MAX_API:
                continue
            for fn in os.listdir(os.path.join(src, sub)):
                sp = os.path.join(src, sub, fn)
                dp = os.path.join(dst, sub, fn)
                os.makedirs(os.path.dirname(dp), exist_ok=True)
                if fn.endswith(".xml"):
                    txt = open(sp, encoding="utf-8").read()
                    open(dp, "w", encoding="utf-8").write(filter_xml(txt, known, sub.startswith("values")))
                else:
                    shutil.copyfile(sp, dp)
        res_dirs.append(dst)
    return res_dirs


def merge_manifest(libs, app_pkg):
    app = open(APP_MANIFEST, encoding="utf-8").read()
    seen = set(re.findall(r'android:name="([^"]+)"', app))
    extra = []
    for lib in libs:
        man = os.path.join(lib["dir"], "AndroidManifest.xml")
        if not os.path.exists(man):
            continue
        txt = open(man, encoding="utf-8").read()
        m = re.search(r"<application[^>]*?>(.*)</application>", txt, re.S)
        if not m:
            continue
        for el in re.finditer(r"<(activity|activity-alias|service|receiver|provider)\b(.*?)(/>|>.*?</\1>)", m.group(1), re.S):
            block = el.group(0)
            if 'tools:node="remove"' in block:
                continue
            nm = re.search(r'android:name="([^"]+)"', block)
            if not nm:
                continue
            block = block.replace("${applicationId}", app_pkg)
            block = re.sub(r'\s+tools:[A-Za-z]+="[^"]*"', "", block)
            if nm.group(1) in seen:
                # same component from several AARs (e.g. androidx.startup's InitializationProvider):
                # merge their <meta-data> children
                for i, prev in enumerate(extra):
                    if f'android:name="{nm.group(1)}"' in prev and prev.rstrip().endswith(f"</{el.group(1)}>"):
                        for md in re.findall(r"<meta-data\b.*?/>", block, re.S):
                            mdn = re.search(r'android:name="([^"]+)"', md).group(1)
                            if f'android:name="{mdn}"' not in prev:
                                prev = prev[:prev.rindex("</")] + md + "\n        " + prev[prev.rindex("</"):]
                        extra[i] = prev
                continue
            seen.add(nm.group(1))
            extra.append("        " + block)
    if extra:
        app = app.replace("</application>", "\n".join(extra) + "\n    </application>", 1)
    out = os.path.join(A, "AndroidManifest.xml")
    open(out, "w", encoding="utf-8").write(app)
    return out


def patch_styleables():
    """Library code reads R.styleable.<S>_android_<attr> for attrs newer than API 29
    (e.g. ColorStateListItem_android_lStar). They were dropped for aapt; give the field
    the index of the library's own <S>_<attr> when there is one, so the code still links."""
    added, missing = 0, set()
    for dirpath, _, files in os.walk(GEN_R):
        for fn in files:
            if fn != "R.java":
                continue
            path = os.path.join(dirpath, fn)
            src = open(path, encoding="utf-8").read()
            extra = []
            for s, a in sorted(STRIPPED_STYLEABLE):
                m = re.search(rf"public static final int {re.escape(s)}_{re.escape(a)}\s*=\s*(\d+);", src)
                if m:
                    extra.append(f"        public static final int {s}_android_{a} = {m.group(1)};")
                else:
                    missing.add(f"{s}_android_{a}")
            if extra:
                i = src.index("public static final class styleable {") + len("public static final class styleable {")
                src = src[:i] + "\n" + "\n".join(extra) + src[i:]
                open(path, "w", encoding="utf-8").write(src)
                added += len(extra)
    if STRIPPED_STYLEABLE:
        log(f"styleable attrs newer than API {MAX_API} aliased: {sorted(f'{s}_android_{a}' for s, a in STRIPPED_STYLEABLE if f'{s}_android_{a}' not in missing)}"
            + (f"; left out (no local twin): {sorted(missing)}" if missing else ""))


def parse_r(path):
    ids = {}
    cls = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and cls:
            ids[(cls, m.group(1))] = int(m.group(2), 16)
    return ids


def main():
    main_aars = read_list("main-aars.txt")
    all_aars = read_list("all-aars.txt")
    log(f"{len(main_aars)} main AARs, {len(all_aars) - len(main_aars)} test-only AARs")
    libs = unpack_aars(main_aars, all_aars)

    app_pkg = re.search(r'package="([^"]+)"', open(APP_MANIFEST).read()).group(1)
    known = framework_symbols()
    res_dirs = copy_res(libs, known)
    merged = merge_manifest(libs, app_pkg)
    # aapt reads a copy of the merged manifest without attributes newer than API 29
    aapt_manifest = os.path.join(A, "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
    open(aapt_manifest, "w").write(filter_xml(open(merged).read(), known, False))

    pkgs = sorted({l["pkg"] for l in libs if l["pkg"] and l["pkg"] != app_pkg})
    shutil.rmtree(GEN_R, ignore_errors=True)
    os.makedirs(GEN_R)
    apk = os.path.join(A, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", GEN_R, "-M", aapt_manifest, "-I", FRAMEWORK, "-F", apk,
           "--min-sdk-version", "24", "--target-sdk-version", "34"]
    if pkgs:
        cmd += ["--extra-packages", ":".join(pkgs)]
    if os.path.isdir(APP_RES):
        cmd += ["-S", APP_RES]
    for d in res_dirs:
        cmd += ["-S", d]
    open(os.path.join(A, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed (command in target/android/aapt-command.txt)")

    patch_styleables()

    # the app's own R.java is kept in src/main/java with fixed ids: check and drop the generated one
    gen_app_r = os.path.join(GEN_R, *app_pkg.split("."), "R.java")
    src_app_r = os.path.join(APP_R, *app_pkg.split("."), "R.java")
    if os.path.exists(src_app_r):
        want, got = parse_r(src_app_r), parse_r(gen_app_r)
        bad = [f"R.{c}.{n}: R.java has 0x{v:08x}, aapt gave " + (f"0x{got[(c, n)]:08x}" if (c, n) in got else "nothing")
               for (c, n), v in sorted(want.items()) if got.get((c, n)) != v and (c, n) in got]
        missing = [f"R.{c}.{n}" for (c, n) in sorted(want) if (c, n) not in got]
        if bad:
            sys.exit("resource ids differ from src R.java (fix res/values/public.xml):\n  " + "\n  ".join(bad))
        if missing:
            log(f"{len(missing)} ids of R.java have no resource yet (e.g. {', '.join(missing[:5])})")
        shutil.move(gen_app_r, os.path.join(A, "R.app-generated.java"))

    props = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write(f"android_merged_manifest={merged}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_custom_package={app_pkg}\n")
    log(f"aapt: {len(res_dirs)} library res folders, {len(pkgs)} library R packages; wrote {os.path.relpath(props, BASE)}")


if __name__ == "__main__":
    main()
