package ly.img.android.pesdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLYProduct;
import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import ly.img.android.pesdk.utils.ThreadUtils;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import org.jetbrains.annotations.NotNull;

/**
 * Base activity that implements {@link ly.img.android.pesdk.ui.activity.ImgLyContext}.
 * <p>
 * Added functionalities are:
 * - {@link StateHandlerAware} > {@link StateHandler} shared into all parts of a editor.
 * - {@link ly.img.android.pesdk.ui.activity.ImgLyContext#getInflater()} > Prebuilt {@link LayoutInflater} that have access to style depending resources.
 * - {@link ImgLyContext#getAsyncInflater()} > Like the {@link LayoutInflater} but handles the inflate calls in an extra thread.
 * - {@link ImgLyContext#getImgLyIntent()} > Provide easy access to initial given intent.
 */
public class ImgLyActivity extends AppCompatActivity implements ImgLyContext {
  /**
   * The android cache size in MB that will be used to store already downloaded http requests.
   */
  public static int cacheSizeInMB = 12;
  private static String SETTINGS_LIST_BUNDLE_KEY = "settingsList";
  private AsyncLayoutInflater defaultStyleAsyncInflater;
  private ImgLyContextThemeWrapper defaultStyleContext;
  private LayoutInflater defaultStyleInflater;
  private int CURRENT_ACTIVITY_RESULT_ID = 0;
  private final HashMap<Integer, ImgLyActivity.OnActivityResult> activityResultHashMap = new HashMap<Integer, ImgLyActivity.OnActivityResult>();
  private ImgLyIntent imgLyIntent = null;
  private StateHandler stateHandler = null;
  protected String resultBroadcastAction = null;
  protected String resultBroadcastPermission = null;
  private EditorPreview previewView;

  /**
   * Here you can override a product, when a product could be determined.
   *
   * @return The Product the ImageEditor is used by. When null the product could not determined.
   */
  protected @Nullable
  IMGLYProduct getProduct() {
    return null;
  }

  /**
   * This static method can be used to create a  {@link ly.img.android.pesdk.ui.activity.ImgLyActivity.ImgLyContextThemeWrapper}.
   * When the given {@code context} is an {@link ImgLyContext} the call is delegated to
   * {@link ImgLyContext#createStyledContext(int)}, otherwise an {@link IllegalArgumentException} is thrown.
   *
   * @param context The Context to create the context for
   * @param theme   The theme use for the created context
   * @return The created context
   * @see ly.img.android.pesdk.ui.activity.ImgLyActivity.ImgLyContextThemeWrapper
   */
  public static @NotNull
  ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(@NotNull Context context, @StyleRes int theme) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledContext(theme);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  /**
   * Creates an {@link LayoutInflater} for the given theme.
   * <p>
   * When the {@code context} is not an {@link ImgLyContext} the {@link LayoutInflater}
   * is created from a {@link ContextThemeWrapper} with the given theme.
   *
   * @param context the context for the Inflater
   * @param theme   the theme for the Inflater
   * @return The created Inflater
   */
  public static @NotNull
  LayoutInflater createStyledInflater(@NotNull Context context, @StyleRes int theme) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledInflater(theme);
    } else {
      return LayoutInflater.from(new ContextThemeWrapper(context, theme));
    }
  }


  /**
   * This static method can be used to get a {@link AsyncLayoutInflater}.
   * When the given {@code context} is an {@link ImgLyContext}
   * nothing will be created and the shared object will be returned.
   * Otherwise a new {@link AsyncLayoutInflater} is created and returned.
   *
   * @param context The Context to get the Inflater for
   * @return the  inflater
   */
  public static @NotNull
  AsyncLayoutInflater getAsyncInflater(@NotNull Context context) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).getAsyncInflater();
    } else {
      return new AsyncLayoutInflater(context);
    }
  }

  /**
   * This static method can be used to get a {@link LayoutInflater}.
   * When the given {@code context} is an {@link ImgLyContext}
   * nothing will be created and the shared object will be returned.
   * Otherwise a new {@link LayoutInflater} is created and returned.
   *
   * @param context The Context to get the Inflater for
   * @return the  inflater
   */
  public static @NotNull
  LayoutInflater getInflater(@NotNull Context context) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).getInflater();
    } else {
      return LayoutInflater.from(context);
    }
  }

  /**
   * This static method can be used to get the default styled context.
   * When the given {@code context} is an {@link ImgLyContext} the shared
   * {@link ly.img.android.pesdk.ui.activity.ImgLyActivity.ImgLyContextThemeWrapper} will be returned,
   * otherwise an {@link IllegalArgumentException} is thrown.
   *
   * @param context The Context to get the styled Context for
   * @return The created context
   * @see ly.img.android.pesdk.ui.activity.ImgLyActivity.ImgLyContextThemeWrapper
   */
  public static @NotNull
  ImgLyActivity.ImgLyContextThemeWrapper getStyledContext(@NotNull Context context) {
    if (context instanceof ImgLyContext) {
      // Passing theme 0 returns the activity's shared default wrapper.
      return ((ImgLyContext) context).createStyledContext(0);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  /**
   * This static method can be used to get a styled {@link LayoutInflater}.
   * When the given {@code context} is an {@link ImgLyContext}
   * {@link ly.img.android.pesdk.ui.activity.ImgLyContext#createStyledInflater(int)} is called,
   * otherwise an {@link IllegalArgumentException} is thrown.
   *
   * @param context The Context to get the styled Inflater for
   * @param theme   The theme for the Inflater
   * @return the created LayoutInflater
   * @see ImgLyContext#createStyledInflater(int)
   */
  public static LayoutInflater getStyledInflater(Context context, @StyleRes int theme) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledInflater(theme);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  protected void installCache() {
    try {
      File httpCacheDir = PESDK.getAppContext().getExternalCacheDir();

      // When external storage is absent or its directory is missing, the internal cache directory
      // is used instead.
      if (httpCacheDir == null || !httpCacheDir.exists()) {
        httpCacheDir = PESDK.getAppContext().getCacheDir();
      }

      // The size is converted from MB to bytes, so the default of 12 MB gives 12 * 1024 * 1024 =
      // 12582912 bytes.
      HttpResponseCache.install(new File(httpCacheDir, "http"), cacheSizeInMB * 1024 * 1024);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @CallSuper
  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    final OnActivityResult onActivityResultCallback;
    // The callback is removed, not just read, so each request code fires at most once. It then
    // runs on the sequenced worker, off the main thread.
    onActivityResultCallback = activityResultHashMap.remove(requestCode);
    if (onActivityResultCallback != null) {
      ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("onActivityResult") {
        @Override
        public void run() {
          onActivityResultCallback.onActivityResult(resultCode, data);
        }
      });
    } else {
      Log.e("IMGLY", "OnActivityResult callback is null");
    }
  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    installCache();

    defaultStyleInflater = LayoutInflater.from(this);
    defaultStyleAsyncInflater = new AsyncLayoutInflater(this);
    defaultStyleContext = new ImgLyContextThemeWrapper(this, 0);

    resultBroadcastAction = getImgLyIntent().getBroadcastName();
    resultBroadcastPermission = getImgLyIntent().getBroadcastPermissionName();

    // The GL render is acquired only on a fresh start, not after a configuration change. This
    // pairs with the release in onDestroy, which happens only when the activity is finishing.
    if (getLastCustomNonConfigurationInstance() == null) {
      ThreadUtils.acquireGlRender();
    }
  }

  @CallSuper
  @Override
  protected void onDestroy() {
    // This reads the theme before any cleanup, because stateHandler is nulled further down. It
    // is skipped when stateHandler was never set earlier in the activity's life.
    if (stateHandler != null) {
      int theme = stateHandler.getStateModel(UiConfigTheme.class).getTheme();
      // ImageSource is given a wrapper around the application context rather than this activity, so
      // it keeps no reference to the destroyed activity.
      ImageSource.setContextThemeWrapper(new ContextThemeWrapper(PESDK.getAppContext(), theme));
    }

    // Shutdown and release happen only when the activity is truly finishing. On a configuration
    // change the handler and GL render carry over to the new instance.
    if (isFinishing()) {
      final EditorPreview editorPreview = getEditorPreview();
      if (editorPreview != null) {
        editorPreview.onShutdown();
      }
      removeCache();

      ThreadUtils.saveReleaseGlRender();

      activityResultHashMap.clear();

      imgLyIntent = null;
      stateHandler = null;
      defaultStyleContext = null;
      defaultStyleInflater = null;
      defaultStyleAsyncInflater = null;
    }
    super.onDestroy();
  }

  @CallSuper
  @Override
  protected void onPause() {
    super.onPause();
    final EditorPreview editorPreview = getEditorPreview();
    if (editorPreview != null) {
      editorPreview.onPause();
    }
  }

  @CallSuper
  @Override
  protected void onResume() {
    super.onResume();
    final EditorPreview editorPreview = getEditorPreview();
    if (editorPreview != null) {
      editorPreview.onResume();
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The context is detached before the handler is retained, so the surviving handler holds no
    // reference to the activity being destroyed.
    stateHandler.clearContext();
    return stateHandler;
  }

  @Override
  protected void onSaveInstanceState(@NotNull Bundle out) {
    super.onSaveInstanceState(out);

    // During a configuration change the handler is passed on through the retained instance, so a
    // settings dump is only written for a real save.
    if (!isChangingConfigurations()) {
      out.putParcelable(SETTINGS_LIST_BUNDLE_KEY, getStateHandler().createSettingsListDump());
    }
  }

  private Lock stateHandlerLock = new ReentrantLock(true);

  /**
   * This method reads a StateHandler that is restored from an
   * {@link #onRetainCustomNonConfigurationInstance()} call or the
   * savedInstanceState object.
   * If no StateHandler can be found a new StateHandler gets created.
   *
   * @param savedInstanceState the given
   * @return <b>true</b> when the StateHandler was set by this call.
   */
  public boolean readStateHandler(Bundle savedInstanceState) {
    // The fair lock serializes the lazy creation, so concurrent callers cannot each build a
    // StateHandler. Every path below unlocks before returning, and the lock is released on the
    // matching path in each branch.
    stateHandlerLock.lock();
    if (stateHandler == null) {
      // A handler kept across a configuration change is checked first, so the same instance
      // survives rotation without being rebuilt from settings.
      StateHandler handler = (StateHandler) getLastCustomNonConfigurationInstance();
      if (handler == null) {
        // When there is no retained handler, the settings dumped in onSaveInstanceState are used
        // next. The bundle is null when this method is reached lazily from getStateHandler.
        SettingsList settingsList = savedInstanceState == null ? null : savedInstanceState.<SettingsList>getParcelable(SETTINGS_LIST_BUNDLE_KEY);

        if (settingsList != null) {
          handler = new StateHandler(this, settingsList);
        }
        // The intent's settings list is the last fallback. When getProduct returns null, the
        // product-less StateHandler constructor is used.
        if (handler == null) {
          settingsList = getImgLyIntent().internal_getSettingsList();

          IMGLYProduct product = getProduct();
          if (product == null) {
            handler = new StateHandler(this, settingsList);
          } else {
            handler = new StateHandler(this, product, settingsList);
          }

        }
        // This release runs on both the bundle path and the intent path. By this point
        // settingsList is never null, because the intent path reassigns it.
        settingsList.release();
      }
      // The context is attached again on every path, since onRetainCustomNonConfigurationInstance
      // clears it before the handler is handed over.
      handler.setContext(this);
      stateHandler = handler;
      stateHandlerLock.unlock();

      return true;
    }

    stateHandlerLock.unlock();

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ly.img.android.pesdk.backend.model.state.AssetConfig getConfig() {
    return getStateHandler().getStateModel(ly.img.android.pesdk.backend.model.state.AssetConfig.class);
  }

  /**
   * Flushes the installed android http cache.
   */
  protected void removeCache() {
    // This only flushes the cache; the installed cache itself stays in place.
    HttpResponseCache cache = HttpResponseCache.getInstalled();
    if (cache != null) {
      cache.flush();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTheme(int resid) {
    // Every themed helper is rebuilt here so that inflaters created afterwards follow the new
    // theme. ImageSource is updated as well.
    super.setTheme(resid);
    defaultStyleInflater = LayoutInflater.from(new ImgLyContextThemeWrapper(this, resid));
    defaultStyleAsyncInflater = new AsyncLayoutInflater(new ImgLyContextThemeWrapper(this, resid));
    defaultStyleContext = new ImgLyContextThemeWrapper(this, resid);

    ImageSource.setContextThemeWrapper(new ImgLyContextThemeWrapper(this, resid));
  }

  /**
   * This part of {@link ImgLyContext} implementation creates a new styled {@link ImgLyContext}.
   * For theme 0 the stored default ContextThemeWrapper is returned,
   * otherwise a new one is created.
   *
   * @param theme  the theme for the new context
   * @return the wrapper with {@code theme} theme.
   * @see ImgLyContext#createStyledContext(int)
   */
  @Override
  public @NotNull ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(@StyleRes int theme) {
    // Theme 0 returns the shared default wrapper built in onCreate or setTheme instead of making a
    // new one.
    if (theme == 0) {
      return defaultStyleContext;
    }
    return new ImgLyContextThemeWrapper(this, theme);
  }

  /**
   * This part of {@link ImgLyContext} creates a {@link LayoutInflater} for the given theme.
   * For theme 0 the stored default {@link LayoutInflater} is returned.
   *
   * @param theme  the theme for the new context and therefore for the Inflater
   * @return the inflater with {@code theme} theme
   * @see ImgLyActivity.ImgLyContextThemeWrapper#createStyledInflater
   */
  @Override
  public @NotNull LayoutInflater createStyledInflater(@StyleRes int theme) {
    // Theme 0 returns the shared default inflater, just as createStyledContext returns the shared
    // wrapper.
    if (theme == 0) {
      return defaultStyleInflater;
    }

    return LayoutInflater.from(new ImgLyContextThemeWrapper(this, theme));
  }

  @Override
  public @NotNull
  AsyncLayoutInflater getAsyncInflater() {
    return defaultStyleAsyncInflater;
  }

  @Override
  public @NotNull
  LayoutInflater getInflater() {
    return defaultStyleInflater;
  }

  /**
   * This stored {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler}
   * that is shared between all children from this {@link android.app.Activity}
   *
   * @return always the same {@link StateHandler}
   * @see ly.img.android.pesdk.backend.model.state.manager.StateHandler
   */
  @Override
  public StateHandler getStateHandler() {
    // The handler is created lazily on first use, with no saved state available.
    if (stateHandler == null) {
      readStateHandler(null);
    }
    return stateHandler;
  }

  @Override
  public ImgLyActivity getActivity() {
    return this;
  }

  public <ViewClass extends View> ViewClass findView(@IdRes int id) {
    return (ViewClass) findViewById(id);
  }

  /**
   * This is a depth-first search that returns the first EditorPreview found in child order, or
   * null if there is none.
   */
  public EditorPreview findEditorPreview(ViewGroup viewGroup) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View childView = viewGroup.getChildAt(i);
      if (childView instanceof EditorPreview) {
        return (EditorPreview) childView;
      } else if (childView instanceof ViewGroup) {
        EditorPreview findedChild = findEditorPreview((ViewGroup) childView);
        if (findedChild != null) {
          return findedChild;
        }
      }
    }
    return null;
  }

  public EditorPreview getEditorPreview() {
    // The result is cached only once it has been found. A null result repeats the full tree search
    // on the next call.
    if (previewView == null) {
      previewView = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
    }

    return previewView;
  }

  /**
   * This method restores the initially given {@link ImgLyIntent}.
   *
   * @return the initially intent
   * @see ImgLyIntent
   */
  @Override
  public @NotNull
  ImgLyIntent getImgLyIntent() {
    if (imgLyIntent != null) {
      return imgLyIntent;
    }
    // The wrapped intent is built once from the original intent and reused afterwards.
    imgLyIntent = ImgLyIntent.create(super.getIntent());

    return imgLyIntent;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public static class ImgLyContextThemeWrapper extends ContextThemeWrapper implements ImgLyContext {
    /**
     * The activity is held weakly, so a wrapper that outlives its activity does not keep it alive.
     * Once the activity is collected, get() returns null and the delegating calls fail.
     */
    private final WeakReference<ImgLyActivity> context;

    public ImgLyContextThemeWrapper(ImgLyActivity baseContext, @StyleRes int themeResId) {
      super(baseContext, themeResId);
      context = new WeakReference<ImgLyActivity>(baseContext);
    }

    /**
     * Delegates to {@link ImgLyActivity#createStyledContext(int)} of the bound activity.
     *
     * @param theme  the theme for the new context
     * @return the wrapper with {@code theme} theme.
     * @see ImgLyContext#createStyledContext(int)
     */
    @Override
    public ImgLyContextThemeWrapper createStyledContext(@StyleRes int theme) {
      return context.get().createStyledContext(theme);
    }

    @Override
    public LayoutInflater createStyledInflater(@StyleRes int theme) {
      return context.get().createStyledInflater(theme);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImgLyActivity getActivity() {
      return context.get();
    }

    @NotNull
    @Override
    public AsyncLayoutInflater getAsyncInflater() {
      return context.get().defaultStyleAsyncInflater;
    }

    @NotNull
    @Override
    public AssetConfig getConfig() {
      return context.get().getConfig();
    }

    @NotNull
    @Override
    public ImgLyIntent getImgLyIntent() {
      return context.get().getImgLyIntent();
    }

    @NotNull
    @Override
    public LayoutInflater getInflater() {
      return context.get().defaultStyleInflater;
    }

    /**
     * This stored {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler}
     * that is shared between all children from this {@link android.app.Activity}
     *
     * @return always the same {@link StateHandler}
     * @see ly.img.android.pesdk.backend.model.state.manager.StateHandler
     */
    @Override
    public StateHandler getStateHandler() {
      return context.get().getStateHandler();
    }
  }

  public interface OnActivityResult {
    void onActivityResult(int resultCode, Intent data);
  }

  public void getActivityResult(Intent intent, final ImgLyActivity.OnActivityResult callback) {
    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        // The request code is taken and stored on the main thread, so the counter and the map are
        // only touched there. The codes count upward from 0, one per call.
        int requestCode = CURRENT_ACTIVITY_RESULT_ID++;
        activityResultHashMap.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
      }
    });
  }

  @Deprecated
  @Override
  public Intent getIntent() {
    return super.getIntent();
  }

}
