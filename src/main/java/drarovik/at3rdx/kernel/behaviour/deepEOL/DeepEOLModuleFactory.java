/*
 * Keeps one shared DeepEOLModule, created on the first getModule call and replaced by resetModule.
 */
package drarovik.at3rdx.kernel.behaviour.deepEOL;

public class DeepEOLModuleFactory {

  public static DeepEOLModule module = null;

  public static DeepEOLModule getModule() {
    if (module == null)
      module = new DeepEOLModule();
    return module;
  }

  public static void resetModule() {
    module = new DeepEOLModule();
  }
}
