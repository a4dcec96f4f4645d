/*
 * Collects every module's event accessors into one static map keyed by class and exposes two
 * startup hooks. The map is filled once, when the class loads. eventWrapper and typedEventWrapper
 * point to the same map object; the second only gives it a typed view. Both hooks delegate to
 * classes in the startup package.
 */
package ly.img.android.sdk;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

import accessors.EighthModuleAccessors;
import accessors.EleventhModuleAccessors;
import accessors.FifthModuleAccessors;
import accessors.FirstModuleAccessors;
import accessors.FourthModuleAccessors;
import accessors.NinthModuleAccessors;
import accessors.SecondModuleAccessors;
import accessors.SeventhModuleAccessors;
import accessors.SixthModuleAccessors;
import accessors.TenthModuleAccessors;
import accessors.ThirdModuleAccessors;
import accessors.ThirteenthModuleAccessors;
import accessors.TwelfthModuleAccessors;

import startup.UiStatePanelInitializer;

public class IMGLYEventAccessors {

  /**
   * @hide
   */
  public static Object eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
  /**
   * @hide
   */
  public static HashMap<Class<?>, EventAccessorInterface> typedEventWrapper = (HashMap) eventWrapper;

  static {
    // Merge order matters because putAll overwrites existing keys. When two modules map the same
    // class, the later module's accessor is kept, so Thirteenth wins over First.
    typedEventWrapper.putAll(FirstModuleAccessors.accessors);
    typedEventWrapper.putAll(SecondModuleAccessors.accessors);
    typedEventWrapper.putAll(ThirdModuleAccessors.accessors);
    typedEventWrapper.putAll(FourthModuleAccessors.accessors);
    typedEventWrapper.putAll(FifthModuleAccessors.accessors);
    typedEventWrapper.putAll(SixthModuleAccessors.accessors);
    typedEventWrapper.putAll(SeventhModuleAccessors.accessors);
    typedEventWrapper.putAll(EighthModuleAccessors.accessors);
    typedEventWrapper.putAll(NinthModuleAccessors.accessors);
    typedEventWrapper.putAll(TenthModuleAccessors.accessors);
    typedEventWrapper.putAll(EleventhModuleAccessors.accessors);
    typedEventWrapper.putAll(TwelfthModuleAccessors.accessors);
    typedEventWrapper.putAll(ThirteenthModuleAccessors.accessors);
  }

  /**
   * Startup hook that sets up the event mapping.
   *
   * @param context the application context
   */
  public static void init(Object context) {
    // The context is passed on untyped; this class neither checks nor stores it.
    startup.EventInitializer.initialize(context);
  }

  /**
   * Startup hook that sets up the ui state panels.
   */
  public static void initUiStatePanels() {
    UiStatePanelInitializer.initialize();
  }
}
