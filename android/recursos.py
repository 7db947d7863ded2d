#!/usr/bin/env python3
"""Paso de compilación (fase generate-sources de Maven).

- Desempaca los AAR que copió maven-dependency-plugin: sus clases van a target/classes
  (las de prueba a target/test-classes) y sus res/ se adaptan al aapt de Debian (API 29).
- aapt genera R (app + librerías) y el apk de recursos que lee Robolectric.
- BuildConfig.kt sale de android/config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(RAIZ, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP = "pe.talvelix.app"


def desempacar(aar, destino_clases):
    nombre = os.path.basename(aar)[:-4]
    d = os.path.join(T, "aar-x", nombre)
    shutil.rmtree(d, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") or n.endswith(".kotlin_module"):
                        z.extract(n, destino_clases)
    return d


def paquete(d):
    with open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def adaptar(res, ids):
    """Lleva los res de una librería a lo que el aapt de API 29 acepta."""
    for carpeta in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)", os.path.basename(carpeta))
        if m and int(m.group(1)) > 29:
            shutil.rmtree(carpeta)
    macros = {}
    archivos = glob.glob(os.path.join(res, "*", "*.xml"))
    for a in archivos:
        with open(a, encoding="utf-8") as f:
            for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[n] = v
    for a in archivos:
        with open(a, encoding="utf-8") as f:
            x = f.read()
        y = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", x)
        y = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], y)
        y = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', y)
        y = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', y)
        y = re.sub(r'<attr (?:format="[^"]*" )?(name="android:\w+")(?: format="[^"]*")?', r"<attr \1", y)
        y = y.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        y = re.sub(r'\s+android:lStar="[^"]*"', "", y)
        if os.path.basename(os.path.dirname(a)).startswith(("layout", "menu", "xml", "drawable", "anim", "animator")):
            ids.update(re.findall(r"@\+id/([\w.]+)", y))
        if y != x:
            with open(a, "w", encoding="utf-8") as f:
                f.write(y)


def main():
    clases = os.path.join(T, "classes")
    pruebas = os.path.join(T, "test-classes")
    gen = os.path.join(T, "generated-sources")
    for d in (clases, pruebas):
        os.makedirs(d, exist_ok=True)
    libs, ids = [], set()
    for aar in sorted(glob.glob(os.path.join(T, "aar", "test", "*.aar"))):
        desempacar(aar, pruebas)
    for aar in sorted(glob.glob(os.path.join(T, "aar", "main", "*.aar"))):
        d = desempacar(aar, clases)
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            adaptar(res, ids)
            libs.append((d, res))
    # Los @+id de las librerías se declaran aparte para que sus referencias hacia adelante resuelvan.
    extra = os.path.join(T, "res-ids", "values")
    os.makedirs(extra, exist_ok=True)
    with open(os.path.join(extra, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join(f'<item name="{i}" type="id"/>\n' for i in sorted(ids)) + "</resources>\n")
    extras = sorted({paquete(d) for d, _ in libs if os.path.getsize(os.path.join(d, "R.txt")) > 0})
    rdir = os.path.join(gen, "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(RAIZ, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(RAIZ, "src/main/res"), "-S", os.path.dirname(extra)]
    for _, res in libs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(extras), "-J", rdir, "-F", os.path.join(T, "recursos.apk")]
    subprocess.run(cmd, check=True)
    subprocess.run(["javac", "-nowarn", "-d", clases] + glob.glob(os.path.join(rdir, "**", "R.java"), recursive=True),
                   check=True)

    props = {}
    with open(os.path.join(RAIZ, "android", "config.properties"), encoding="utf-8") as f:
        for linea in f:
            if "=" in linea and not linea.lstrip().startswith("#"):
                k, v = linea.split("=", 1)
                props[k.strip()] = v.strip()
    bc = os.path.join(gen, "buildconfig", *APP.split("."))
    os.makedirs(bc, exist_ok=True)
    with open(os.path.join(bc, "BuildConfig.kt"), "w", encoding="utf-8") as f:
        f.write(f"package {APP}\n\n/** Generado desde android/config.properties. */\nobject BuildConfig {{\n")
        for k in ("SUPABASE_URL", "SUPABASE_ANON_KEY", "WEB_URL"):
            f.write(f'    const val {k} = "{props.get(k, "")}"\n')
        f.write("}\n")

    # Robolectric halla los recursos de la app por este archivo en el class path de las pruebas.
    cfg = os.path.join(pruebas, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.join(RAIZ, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(T, 'recursos.apk')}\n"
                f"android_custom_package={APP}\n")


if __name__ == "__main__":
    main()
