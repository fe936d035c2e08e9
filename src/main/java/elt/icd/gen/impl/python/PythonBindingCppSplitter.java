/*
 * Splits a generated Python binding module source into a rewritten main module file plus numbered
 * bind_ files, driven by comment lines that start with "// py-split" and carry ";"-separated
 * directives. split reads the file line by line. Each directive changes a stack of gathering
 * states, and every other line goes where the top state says: the module body, the shared common
 * prelude, the current bind_ file, or nowhere. Each de or rr section opens a new bind_ file that
 * starts with the common lines gathered so far and a function taking the Python module variable
 * from the last pushmod. It also records an extern declaration and a call for the main file, which
 * is rewritten at the end while the original is kept with a .orig suffix.
 */
package elt.icd.gen.impl.python;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Stream;

public final class PythonBindingCppSplitter {
  
  /**
   * Read once when the class loads, so setting the variable later in the same process has no
   * effect.
   */
  private static boolean isDebug = System.getenv("ICD_PYTHON_CPP_SPLITTER_DEBUG") != null;
  private static void debugPrintln(String s) { if (isDebug) System.err.println(s); }
  private static void errorPrintln(String s) { System.err.println(s); }
  
  private final String moduleName;
  private final Path modulePath;
  
  public PythonBindingCppSplitter(String module, Path path) {
    moduleName = module;
    modulePath = path;
    
    debugPrintln("SPLITTER, MODULE NAME: " + module);
    debugPrintln("SPLITTER PATH: " + path.toString());
    
    // reset leaves GM on the state stack, so lines before any directive belong to the module body.
    reset();
  }
  
  private void reset() {
    fileNo = 1;
    lineNo = 0;
    
    pStack = new Stack<>();
    pStack.push("GM");
    pyModStack = new Stack<>();
    
    modLines = new ArrayList<>();
    commonLines = new ArrayList<>();
    externLines = new ArrayList<>();
    once = new HashSet<>();
    
    resetCurrentFile();
  }
  
  /**
   * fileNo numbers bind_ files from 1 and grows by one each time a file is opened. lineNo counts
   * every input line, directives included, and is only used in messages.
   */
  private int fileNo = 1;
  private int lineNo = 0;
  
  /**
   * State codes: GM gathers module lines, GC gathers common lines, CF and CFrr write to the
   * current bind_ file, and CN discards lines. GM sits at the bottom as the starting state.
   */
  private Stack<String> pStack;
  
  /**
   * Names of the Python module variables set by pushmod; the top one becomes the parameter name of
   * each new bind_ function.
   */
  private Stack<String> pyModStack;
  
  private List<String> modLines;
  private List<String> commonLines;
  private List<String> externLines;
  
  /**
   * Ids of once sections already seen, so a repeated id is dropped.
   */
  private Set<String> once;
  
  /**
   * The bind_ file being written; it stays open until the next de or rr section or the end of
   * split.
   */
  private FileWriter currentFile = null;
  
  /**
   * Text that replaces the placeholder pySplitCaptureParamRef in lines written
   * to the current file. If it is an empty string, lines are written unmodified.
   */
  private String pySplitCaptureParam = "";
  private static final String pySplitCaptureParamRef = "/* py-split;capture;executor */";
  
  private void processLine(String line) throws IOException {
    
    ++lineNo;
    
    String currentLine = line.trim();
    
    // Detection uses the trimmed line, so indented directives are recognised, but the gatherers
    // receive the untrimmed line.
    if (currentLine.startsWith("// py-split")) {
      {
        List<String> parts = new ArrayList<>();
        parts.addAll(Arrays.asList(currentLine.split(";")));
        if (parts.size() == 0) {
          errorPrintln(lineStart() + "// py-split directive, no arguments specified");
        } else {
          parts.remove(0); // discard the "// py-split"
          // A directive that updateState rejects, because it is unknown or lacks an argument, is
          // not dropped. It falls through and is gathered like an ordinary line by the current
          // state.
          boolean handled = updateState(parts);
          if (handled) {
            return;
          }
        }
      }
    }
    
    // CF and CFrr both write to the current file; they differ only in what pop does when removing
    // them.
    String state = pStack.peek();
    switch (state) {
      case "GM": gatherModule(line); break;
      case "GC": gatherCommon(line); break;
      
      case "CFrr":
      case "CF": gatherCurrentFile(line); break;
      case "CN": gatherNull(line); break;
      default:
        throw new RuntimeException("Processor " + state + " unknown");
    }
  }
  
  private void gatherModule(String line) {
    modLines.add(line);
  }
  
  private void gatherCommon(String line) {
    commonLines.add(line);
  }
  
  private void gatherCurrentFile(String line) throws IOException {

    if (!pySplitCaptureParam.isEmpty()) {
      int placeholderIdx = line.indexOf(pySplitCaptureParamRef);
      if (placeholderIdx != -1) {
        String leftpart = line.substring(0, placeholderIdx);
        leftpart += pySplitCaptureParam;
        
        String rightpart = line.substring(placeholderIdx + pySplitCaptureParamRef.length());
        
        line = leftpart + rightpart;
      }
    }
    
    // Popping CF does not close the file, so lines gathered after a pop back to GM go to modLines
    // while this file stays open for later CF sections.
    currentFile.write(line + "\n");
  }
  
  private void gatherNull(String line) { }
  
  
  public void split() {
    try {
      try (Stream<String> lines = Files.lines(modulePath)) {
        // processLine throws IOException, which the lambda cannot pass on, so a failing line is
        // logged and reading continues with the next one.
        lines.forEach(line -> {
          try {
            processLine(line);
          } catch (IOException ex) {
            errorPrintln(lineStart() + "IOException: " + ex.getMessage());
          }
        });
      }
      
      debugPrintln(lineStart() + "EOF splt complete");
      // Closes the last bind_ file, which no later de or rr section would close.
      resetCurrentFile();
      
      Path tempModuleFile = Paths.get(modulePath.getParent().toString(), "_tempMod" + moduleName + ".cpp");
      
      FileWriter moduleWriter = new FileWriter(tempModuleFile.toString());
      try {
        // Common lines come first, then the extern declarations of the bind_ functions, then the
        // module body whose call lines rely on those declarations.
        moduleWriter.write(String.join("\n", commonLines));
        moduleWriter.write('\n');
        moduleWriter.write(String.join("\n", externLines));
        moduleWriter.write('\n');
        moduleWriter.write(String.join("\n", modLines));
        moduleWriter.write('\n');
      } finally {
        moduleWriter.close();
      }
      
      // This path is rebuilt from moduleName, not taken from modulePath, so it names the same file
      // only when modulePath ends in "Mod" + moduleName + ".cpp", as PythonBindingCppGenerator
      // builds it.
      Path origFileName = Paths.get(modulePath.getParent().toString(), "Mod" + moduleName + ".cpp");
      
      // REPLACE_EXISTING lets a rerun overwrite an earlier .orig and main file.
      Files.move(origFileName, Paths.get(modulePath.getParent().toString(), "Mod" + moduleName + ".cpp.orig"),
              StandardCopyOption.REPLACE_EXISTING);
      
      Files.move(tempModuleFile, origFileName, StandardCopyOption.REPLACE_EXISTING);
      
    } catch (Throwable e) {
      errorPrintln(lineStart() + "GOT EXC: " + e.getMessage());
      e.printStackTrace();
      resetCurrentFile();
    }
  }
  
  /**
   * Receives the directive parts after "// py-split"; for example, "// py-split;push;de;Foo"
   * arrives as [push, de, Foo]. Returns true when the line is consumed as a directive.
   */
  private boolean updateState(List<String> arguments) throws IOException {
    
    if (arguments.isEmpty()) {
      debugPrintln(lineStart() + "updateState: no arguments, ignoring");
      return false;
    }
    String directive = arguments.remove(0);
    
    if (directive.equals("push")) {
      if (arguments.isEmpty()) {
        debugPrintln(lineStart() + "updateState: PUSH, missing section argument");
        return false;
      }
      String section = arguments.remove(0);
      if (section.equals("common")) {
        pStack.push("GC");
        debugPrintln(lineStart() + "updateState: PUSH COMMON");
        return true;
      } else if (section.equals("de")) {
        if (arguments.isEmpty()) {
          debugPrintln(lineStart() + "updateState: PUSH DE, missing dataEntityName");
          return false;
        }
        String dataEntityName = arguments.remove(0);
        
        debugPrintln(lineStart() + "updateState: PUSH DE " + dataEntityName);
        
        prepareFileForDe(dataEntityName);
        return true;
        
      } else if (section.equals("rr")) {
        if (arguments.isEmpty()) {
          debugPrintln(lineStart() + "updateState: PUSH RR, missing interfaceName");
          return false;
        }
        String interfaceName = arguments.remove(0);
        debugPrintln(lineStart() + "updateState: PUSH RR" + interfaceName);
        
        prepareFileForRr(interfaceName);
        return true;
        
      } else if (section.equals("once")) {
        if (arguments.isEmpty()) {
          debugPrintln(lineStart() + "updateState: PUSH ONCE, missing id");
          return false;
        }
        String id = arguments.remove(0);
        debugPrintln(lineStart() + "updateState: PUSH ONCE " + id);
        
        // A repeated once id pushes CN, so that block is dropped until its matching pop; of two
        // "push;once;X" blocks only the first is kept.
        if (once.contains(id)) {
          pStack.push("CN");
        } else {
          String topPState = pStack.peek();
          if (topPState.equals("CFrr")) {
            // a "once" section inside "rr" is gathered as plain "CF",
            // so popping it does not close the rr function
            topPState = "CF";
          }
          
          pStack.push(topPState);
          once.add(id);
        }
        return true;
        
      } else {
        debugPrintln(lineStart() + "updateState: unknown PUSH section: " + section);
        return false;
      }
      
    } else if (directive.equals("pop")) {
      // pop may mirror any kind of push; only "CFrr" needs extra handling.
      
      String whatWasPopped = pStack.pop();
      
      // Popping CFrr writes the closing brace for the function that prepareFileForRr opened and
      // clears the capture text. A pop with no matching push can remove the bottom GM, and the
      // next peek then throws EmptyStackException, which split catches.
      if (whatWasPopped.equals("CFrr")) {
        currentFile.write("\n}\n");
        pySplitCaptureParam = "";
      }
      
      
      debugPrintln(lineStart() + "updateState: POP");
      return true;

    } else if (directive.equals("popmod")) {
      // popmod with no earlier pushmod throws EmptyStackException.
      pyModStack.pop();
      debugPrintln(lineStart() + "updateState: POPMOD");
      return true;
    } else if (directive.equals("pushmod")) {
      if (arguments.isEmpty()) {
        debugPrintln(lineStart() + "updateState PUSHMOD: missing module name");
        return false;
      }
      
      String pyModName = arguments.remove(0);
      
      pyModStack.push(pyModName);
      
      debugPrintln(lineStart() + "updateState: PUSHMOD " + pyModName);
      return true;
      
    } else {
      debugPrintln(lineStart() + "updateState: unkown directive: " + directive);
      return false;
    }

  }
  
  private String lineStart() {
    return "SPLITTER (line " + lineNo + "): ";
  }
  
  private void resetCurrentFile() {
    if (currentFile != null) {
      try {
        currentFile.write("// END OF GENERATED MODULE\n");
        currentFile.close();
      } catch (IOException e) {
        errorPrintln(lineStart() + "resetCurrentFile exc: " + e.getMessage());
      }
      currentFile = null;
    }
  }
  
  private void prepareFileForDe(String dataEntityName) throws IOException {
    resetCurrentFile();
    
    // For example, with moduleName "Foo" and fileNo 1 this gives bind_Foo_0001, and fileNo becomes
    // 2. %04d pads to four digits, and numbers above 9999 simply grow longer.
    String targetFunctionNameNoExt = "bind_" + moduleName + String.format("_%04d", fileNo++);
    
    String targetFile = targetFunctionNameNoExt + ".cpp";
    Path targetPath = Paths.get(modulePath.getParent().toString(), targetFile);
    
    debugPrintln(lineStart() + "preparing file for: " + dataEntityName + " = " + targetPath.toString());
    
    currentFile = new FileWriter(targetPath.toString());
    currentFile.write("// Do not use rr includes\n");
    currentFile.write("#define ICD_PYMOD_NO_RR\n\n");
    
    // Only the common lines gathered before this point are copied, so common sections must come
    // before the de and rr sections that need them.
    String commonsStr = String.join("\n", commonLines);
    currentFile.write(commonsStr);
    
    // A pushmod must have run before; with an empty pyModStack, peek throws.
    String pyModVar = pyModStack.peek();
    
    externLines.add("extern void " + targetFunctionNameNoExt + "(py::module module);");
    
    // Unlike the rr case, no opening brace is written here and popping CF writes none, so the
    // function body, braces included, has to come from the gathered lines.
    currentFile.write("\n\nvoid " + targetFunctionNameNoExt + "(py::module " + pyModVar + ")\n");
    modLines.add("  " + targetFunctionNameNoExt + "(" + pyModVar + ");");
    
    pStack.push("CF");
  }
  
  private void prepareFileForRr(String intfName) throws IOException {
    resetCurrentFile();
    
    String targetFunctionNameNoExt = "bind_" + moduleName + String.format("_%04d", fileNo++);
    
    String targetFile = targetFunctionNameNoExt + ".cpp";
    Path targetPath = Paths.get(modulePath.getParent().toString(), targetFile);
    
    debugPrintln(lineStart() + "preparing file for: " + intfName + " = " + targetPath.toString());
    
    currentFile = new FileWriter(targetPath.toString());
    currentFile.write("// Do not use template specializations\n");
    currentFile.write("#define ICD_NO_TEMPLATE_SPECIALIZATIONS\n\n");
    
    String commonsStr = String.join("\n", commonLines);
    currentFile.write(commonsStr);
    
    String pyModVar = pyModStack.peek();
    
    externLines.add("extern void " + targetFunctionNameNoExt + "(py::module module);");
    
    // The brace opened here is closed by the "\n}\n" that pop writes when it removes CFrr.
    currentFile.write("\n\nvoid " + targetFunctionNameNoExt + "(py::module " + pyModVar + ") {\n");
    modLines.add("  " + targetFunctionNameNoExt + "(" + pyModVar + ");");
    
    pStack.push("CFrr");
  }
}
