// Stand-in for part of the Fleet host: the JPS build (jps-wrapper) that Fleet downloads;
// here it compiles a module of an IntelliJ project with the JDK's compiler.
package jps.wrapper

import java.io.File
import java.util.Locale
import javax.tools.Diagnostic
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import kotlin.system.exitProcess

private class Module(val name: String) {
  val sources = mutableListOf<File>()
  val tests = mutableListOf<File>()
  val resources = mutableListOf<File>()
  val testResources = mutableListOf<File>()
  val deps = mutableListOf<String>()
}

private val logFile = System.getProperty("build.buildLogPath")?.takeIf { it.isNotBlank() }?.let(::File)

private fun say(line: String) {
  println(line)
  logFile?.runCatching { appendText(line + "\n") }
}

private fun fail(message: String): Nothing {
  say(message)
  exitProcess(1)
}

private val compiler by lazy { ToolProvider.getSystemJavaCompiler() ?: fail("No Java compiler in ${System.getProperty("java.home")}") }

private fun progress(value: Float, message: String) = say("[Progress = $value] $message")

private fun children(parent: Element, tag: String): List<Element> =
  parent.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

private fun component(file: File, name: String): Element? {
  val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
  return children(root, "component").firstOrNull { it.getAttribute("name") == name }
}

// "file://$PROJECT_DIR$/x" -> <projectDir>/x
private fun urlToFile(url: String, vars: Map<String, String>): File {
  var path = url.removePrefix("file://")
  vars.forEach { (key, value) -> path = path.replace(key, value) }
  return File(path).absoluteFile.normalize()
}

private fun readModule(name: String, iml: File, projectDir: File): Module {
  val module = Module(name)
  val vars = mapOf("\$MODULE_DIR\$" to iml.absoluteFile.parent, "\$PROJECT_DIR\$" to projectDir.path)
  val manager = component(iml, "NewModuleRootManager") ?: return module
  for (folder in children(manager, "sourceFolder")) {
    val dir = urlToFile(folder.getAttribute("url"), vars)
    val test = folder.getAttribute("isTestSource") == "true"
    when (folder.getAttribute("type")) {
      "java-resource" -> module.resources += dir
      "java-test-resource" -> module.testResources += dir
      else -> if (test) module.tests += dir else module.sources += dir
    }
  }
  for (entry in children(manager, "orderEntry")) {
    // Library order entries are dropped, so no jars go on the classpath, unlike JPS, which puts a
    // module's libraries on it.
    if (entry.getAttribute("type") == "module") module.deps += entry.getAttribute("module-name")
  }
  return module
}

private fun compile(sourceRoots: List<File>, resourceRoots: List<File>, out: File, classpath: List<File>): Boolean {
  // The output is wiped and every source recompiled on each build, unlike JPS, which builds
  // incrementally.
  out.deleteRecursively()
  out.mkdirs()
  resourceRoots.filter { it.isDirectory }.forEach { it.copyRecursively(out, overwrite = true) }
  // Only .java files are compiled here, so Kotlin sources in the same roots are skipped, unlike
  // JPS with its Kotlin plugin, which compiles them too.
  val files = sourceRoots.flatMap { root -> root.walk().filter { it.isFile && it.extension == "java" }.toList() }
  if (files.isEmpty()) return true
  val diagnostics = DiagnosticCollector<JavaFileObject>()
  val fileManager = compiler.getStandardFileManager(diagnostics, Locale.ROOT, Charsets.UTF_8)
  val options = listOf("-g", "-d", out.path, "-classpath", classpath.joinToString(File.pathSeparator))
  val ok = fileManager.use {
    compiler.getTask(null, it, diagnostics, options, null, it.getJavaFileObjectsFromFiles(files)).call()
  }
  for (d in diagnostics.diagnostics) {
    val kind = when (d.kind) {
      Diagnostic.Kind.ERROR -> "error"
      Diagnostic.Kind.WARNING, Diagnostic.Kind.MANDATORY_WARNING -> "warning"
      else -> "note"
    }
    val message = d.getMessage(Locale.ROOT).lines().joinToString(" ") { it.trim() }.trim()
    val source = d.source?.let { File(it.toUri()).path }
    val where = listOfNotNull(source, d.lineNumber.takeIf { it > 0 && source != null }).joinToString(":")
    say(if (where.isEmpty()) "$kind: $message" else "$where: $kind: $message")
  }
  return ok
}

fun main(args: Array<String>) {
  val projectDir = File(System.getProperty("build.projectPath") ?: fail("build.projectPath is not set")).absoluteFile
  val moduleName = System.getProperty("build.moduleName") ?: fail("build.moduleName is not set")
  val includeTests = System.getProperty("build.includeTests").toBoolean()
  val projectVars = mapOf("\$PROJECT_DIR\$" to projectDir.path)

  val modulesXml = File(projectDir, ".idea/modules.xml")
  if (!modulesXml.isFile) fail("No .idea/modules.xml in $projectDir")
  val imlFiles = component(modulesXml, "ProjectModuleManager")?.let { children(it, "module") }.orEmpty()
    .map { urlToFile(it.getAttribute("filepath"), projectVars) }
    .associateBy { it.name.removeSuffix(".iml") }

  val outDir = File(projectDir, ".idea/misc.xml").takeIf { it.isFile }
    ?.let { component(it, "ProjectRootManager") }
    ?.let { children(it, "output").firstOrNull()?.getAttribute("url") }
    ?.let { urlToFile(it, projectVars) } ?: File(projectDir, "out")
  fun production(name: String) = File(outDir, "production/$name")
  fun test(name: String) = File(outDir, "test/$name")

  // The module and its dependencies: `modules` dependencies first, `seen` in declaration order (each once, cycles cut).
  val modules = LinkedHashMap<String, Module>()
  val seen = mutableSetOf<String>()
  fun visit(name: String) {
    if (!seen.add(name)) return
    val iml = imlFiles[name]?.takeIf { it.isFile } ?: fail("Module '$name' is not found in $projectDir")
    val module = readModule(name, iml, projectDir)
    module.deps.forEach { visit(it) }
    modules[name] = module
  }
  visit(moduleName)
  val module = modules.getValue(moduleName)
  val deps = modules.values.filter { it !== module }
  val depOutputs = seen.filter { it != moduleName }.map { production(it) } // in declaration (pre-)order

  if ("buildOnlyClasspathFile" in args) {
    val target = System.getProperty("build.classpathOutputFilePath") ?: fail("build.classpathOutputFilePath is not set")
    val classpath = listOfNotNull(test(moduleName).takeIf { includeTests }, production(moduleName)) + depOutputs
    File(target).apply { absoluteFile.parentFile?.mkdirs() }.writeText(classpath.joinToString(File.pathSeparator) { it.path })
    return
  }

  compiler // fails early when this JVM has no compiler
  val steps = deps.size + 1 + (if (includeTests) 1 else 0)
  var step = 0
  fun run(message: String, ok: () -> Boolean) {
    progress(step++.toFloat() / steps, message)
    if (!ok()) fail("Build failed")
  }
  for (dep in deps) {
    // Every module here compiles against the outputs of all dependencies of the built module,
    // whereas JPS gives each module the classpath of its own dependencies.
    run("Compiling module ${dep.name}") { compile(dep.sources, dep.resources, production(dep.name), depOutputs) }
  }
  run("Compiling module $moduleName") { compile(module.sources, module.resources, production(moduleName), depOutputs) }
  if (includeTests) {
    run("Compiling tests of module $moduleName") {
      compile(module.tests, module.testResources, test(moduleName), listOf(production(moduleName)) + depOutputs)
    }
  }

  System.getProperty("build.generatedFilesFilePath")?.takeIf { it.isNotBlank() }?.let { target ->
    val outputs = modules.keys.map { production(it) } + listOfNotNull(test(moduleName).takeIf { includeTests })
    val classes = outputs.flatMap { dir -> dir.walk().filter { it.isFile && it.extension == "class" }.map { it.absolutePath }.toList() }
    File(target).apply { absoluteFile.parentFile?.mkdirs() }.writeText(classes.joinToString("") { "$it\n" })
  }
  progress(1.0f, "Build finished")
}
