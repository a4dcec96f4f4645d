package ly.img.android.pesdk.ui.activity;

import android.content.res.Resources;
import android.view.LayoutInflater;

import androidx.annotation.StyleRes;

import ly.img.android.pesdk.backend.model.state.AssetConfig;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

/**
 * Context that provides styled inflaters, the asset config and the given intent of the editor.
 */
public interface ImgLyContext extends StateHandlerAware {
  /**
   * This part of {@link ImgLyContext} implementation creates a new styled {@link ImgLyContext}.
   *
   * @param theme  the theme for the new context
   * @return the wrapper with {@code theme} theme.
   */
  public ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(@StyleRes int theme);

  /**
   * This part of {@link ImgLyContext} creates a {@link LayoutInflater} for the given theme.
   *
   * @param theme  the theme for the new context and therefore for the Inflater
   * @return the inflater with {@code theme} theme
   * @see ImgLyActivity.ImgLyContextThemeWrapper#createStyledInflater
   */
  public LayoutInflater createStyledInflater(@StyleRes int theme);

  /**
   * Get the {@link ImgLyActivity} related to this context
   *
   * @return the Activity
   */
  public ImgLyActivity getActivity();

  /**
   * Get the given settings intent
   *
   * @return the given intent that hold settings
   */
  public ImgLyIntent getImgLyIntent();

  /**
   * This call is a shortcut call to {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler#getStateModel(Class)} with {@link AssetConfig}
   */
  public AssetConfig getConfig();

  /**
   * This object should be used as resource to get Colors, Styles and Drawables.
   *
   * @return the given Resources for an Activity
   */
  public Resources getResources();

  /**
   * Get an {@link AsyncLayoutInflater} to inflate layouts with background threads.
   *
   * @return a prepared Inflater for background inflating
   */
  public AsyncLayoutInflater getAsyncInflater();

  /**
   * Get an {@link LayoutInflater} to inflate layouts to Views.
   *
   * @return a prepared {@link LayoutInflater} from the {@link ImgLyContext}.
   * @see LayoutInflater
   */
  public LayoutInflater getInflater();
}
