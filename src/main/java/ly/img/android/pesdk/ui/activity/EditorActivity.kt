/*
 * Hosts the editor screen. On creation it restores the state handler, applies the screen
 * orientation, sets the theme and layout, and registers itself so its @OnEvent methods receive
 * menu, load, save and orientation events. Those handlers send back, accept, cancel and close to
 * the menu state, or start the export path. Export runs as a worker task that picks whether
 * rendering is needed, prepares the output URI on the main thread, may ask for notification
 * permission, then dispatches rendering. The result is delivered through onResultReady and
 * setResult. Tools that must open on start are computed once, lazily, and opened one per event
 * through initialToolRound.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat

import java.util.concurrent.TimeUnit

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.AndroidConfiguration
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UIConfigScreenOrientation
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.ErrorPopupView
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TimeUtils

/**
 * The Activity in which the Editor work flow is hosted
 */
@Suppress("MemberVisibilityCanBePrivate")
open class EditorActivity : ImgLyActivity() {

  /** Resource id of the activity layout */
  protected open var layoutResource: Int = R.layout.imgly_activity_photo_editor

  /**
   * Assigned only in loadContentView; back handling and every popup use it, so they cannot run
   * before the content view is loaded.
   */
  private lateinit var rootView: View
  /**
   * Also assigned in loadContentView; onBackPressed and the accept/cancel handlers depend on it.
   */
  private lateinit var menuState: UiStateMenu

  /** List of automatically opening tools on start */
  private val initialTools: List<String> by lazy {
    // Entries are added in a fixed order: trim/composition, then transform, then the configured
    // initial tool. For example, forced trim ALWAYS, crop SHOW_TOOL_ALWAYS and initialTool "x"
    // give [composition id, TRANSFORM_TOOL_ID, "x"].
    val list = mutableListOf<String>()

    // NoClassDefFoundError is caught so a build without the trim classes still starts; the list
    // then just lacks that entry.
    try {
      if (stateHandler.hasFeature(Feature.TRIM)) {
        // Lazy, so the main menu is only searched when an entry is actually added. With
        // COMPOSITION it prefers the composition tool id, then the trim tool id, then the literal
        // composition id; without COMPOSITION it is always the trim id.
        val composition by lazy {
          val menuList = stateHandler.get<UiConfigMainMenu>().toolList
          if (stateHandler.hasFeature(Feature.COMPOSITION))
            menuList.findById("imgly_tool_composition")?.id
              ?: menuList.findById("imgly_tool_trim")?.id
              ?: "imgly_tool_composition"
          else
            "imgly_tool_trim"
        }
        val trimSettings = stateHandler.get<TrimSettings>()

        when {
          trimSettings.forceTrimMode == TrimSettings.ForceTrim.ALWAYS -> list.add(composition)
          // IF_NEEDED adds the tool only when the video is strictly longer than the maximum; a
          // duration exactly equal to the maximum adds nothing.
          trimSettings.forceTrimMode == TrimSettings.ForceTrim.IF_NEEDED ->
            if (stateHandler.get<VideoState>().durationInNano > trimSettings.maximumVideoLengthInNanoseconds)
              list.add(composition)

        }
      }
    } catch (recognizeRemovedPairFeatureClass: NoClassDefFoundError) {
      // Feature removed
    }

    try {
      if (stateHandler.hasFeature(Feature.TRANSFORM)) {
        val transformSettings = stateHandler.get<UiConfigAspect>()
        when {
          transformSettings.forceCropMode == UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS ->
            list.add(UiConfigMainMenu.TRANSFORM_TOOL_ID)
          // In the mismatch mode the crop tool is added only when TransformSettings reports that a
          // forced crop is needed.
          transformSettings.forceCropMode == UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED &&
              stateHandler.get<TransformSettings>().needForceCrop() ->
            list.add(UiConfigMainMenu.TRANSFORM_TOOL_ID)
        }
      }
    } catch (recognizeRemovedPairFeatureClass: NoClassDefFoundError) {
      // Feature removed
    }

    // Appended last and not de-duplicated, so an id already in the list opens again in a later
    // round.
    stateHandler.get<UiConfigMainMenu>().initialTool?.run { list += this }

    list
  }

  /**
   * Index into initialTools of the next tool openForceTool will open; it only ever increases.
   */
  private var initialToolRound = 0

  // Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before setScreenOrientation and loadContentView, both of which query stateHandler.
    readStateHandler(savedInstanceState)

    // Orientation is requested before super.onCreate and before any layout is set.
    setScreenOrientation()

    super.onCreate(savedInstanceState)

    loadContentView()

    // A non-null retained instance marks a recreation, so readiness is signalled only on a fresh
    // start and not again after a configuration change.
    if (lastCustomNonConfigurationInstance == null) {
      stateHandler.get<EditorShowState>().callReady()
    }
  }

  /**
   * The theme is applied before setContentView so the layout inflates with it.
   */
  open fun loadContentView() {
    // Set theme
    val themeResId = stateHandler.get<UiConfigTheme>().theme
    setTheme(themeResId)
    stateHandler.get<LayerListSettings>().initBackground()

    // Set Content view
    setContentView(layoutResource)

    // root view
    rootView = (findViewById<View>(R.id.rootView) ?: window.decorView)

    // Controller
    menuState = stateHandler.get()

    // Enables the @OnEvent handlers in this class; it is undone in onDestroy.
    stateHandler.registerSettingsEventListener(this)
  }

  override fun onResume() {
    super.onResume()
    // Acquired in onResume and released in onPause, so the calls stay balanced across each visible
    // period.
    RoxSaveOperation.acquireLowPriorityBackgroundEncoding()

    // Any failure of the smart sticker provider, including missing classes, is swallowed so the
    // editor keeps running.
    try {
      // resume smart sticker provider
      stateHandler.get<SmartStickerConfig>().startProvider()
    } catch (featureRemoved: NoClassDefFoundError) {
      // Empty catch block (prevent from product crash)
    } catch (any: Exception) {
      // Empty catch block (prevent from product crash)
    }

  }

  override fun onPause() {
    super.onPause()

    try {
      // stop smart sticker provider
      stateHandler.get<SmartStickerConfig>().stopProvider()
    } catch (featureRemoved: NoClassDefFoundError) {
      // Empty catch block (prevent from product crash)
    } catch (any: Exception) {
      // Empty catch block (prevent from product crash)
    }

    RoxSaveOperation.releaseLowPriorityBackgroundEncoding()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Forwards the result so callbacks registered through PermissionRequest, such as the export
    // notification request, get their answer.
    PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onDestroy() {
    stateHandler.unregisterSettingsEventListener(this)

    super.onDestroy()
  }

  /**
   * A popup that is open consumes the back press first; only then is the press mapped to a menu
   * action.
   */
  override fun onBackPressed() {
    // Try close the topmost popup first
    if (ConfirmPopupView.onBackPressed(rootView)) {
      return
    }

    val currentToolId = menuState.currentPanelData.id

    when {
      // On the ground tool, back means close, which may ask for confirmation in onCloseClicked.
      currentToolId == menuState.groundToolId -> menuState.notifyCloseClicked()
      // When the current tool is cancelable, we hook the backPressed event to map that to the cancel event
      menuState.currentTool.isCancelable -> menuState.notifyCancelClicked()
      else -> menuState.notifyAcceptClicked()
    }
  }

  /** Returns false if the export can not start yet */
  private fun checkIfExportCanStart(): Boolean {
    // Check only if we work with a video
    if (stateHandler.get<LoadState>().sourceType != LoadState.SourceType.VIDEO) {
      // only videos need a length check
      return true
    }
    // composition/trim tool check
    stateHandler.get<TrimSettings>().run {
      // A trimmed length below the minimum blocks export. showContentToShortError(false) shows its
      // own error when clips cannot be added; otherwise a confirm popup offers the composition
      // tool. Both paths return false.
      if (trimDurationInNanoseconds < minimalVideoLengthInNanoseconds) {
        // Make a popup to ask user to go directly to composition tool
        if (!showContentToShortError(false)) {
          ConfirmPopupView(this@EditorActivity).setListener {
            if (it) {
              menuState.openMainTool("imgly_tool_composition")
            }
          }.show(
            rootView,
            this@EditorActivity.getString(R.string.pesdk_editor_title_compositionTooShort),
            this@EditorActivity.getString(
              R.string.pesdk_editor_text_compositionTooShort,
              TimeUtils.convertDurationInText(minimalVideoLengthInNanoseconds, TimeUnit.NANOSECONDS)
            ),
            this@EditorActivity.getString(R.string.pesdk_editor_compositionToShort_ok),
            this@EditorActivity.getString(R.string.pesdk_editor_compositionToShort_cancel)
          )
        }
        return false
      }
    }

    return true
  }

  /** Close the editor; release all resources */
  private fun closeEditor() {
    // The canceled result is built from the live handler, including its settings dump, before
    // release is called.
    val stateHandler: StateHandler = stateHandler
    val loadSettings = stateHandler.get<LoadSettings>()

    val canceledResult = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
    canceledResult.product = stateHandler.product
    canceledResult.sourceUri = loadSettings.source
    canceledResult.settingsList = stateHandler.createSettingsListDump()

    stateHandler.release()

    setResult(canceledResult)
    finish()
  }

  /** cancel / close editor */
  @OnEvent(doInitCall = false, value = ["UiStateMenu.CLOSE_CLICKED"])
  protected open fun onCloseClicked() {
    val uiConfigMainMenu = this.stateHandler.get<UiConfigMainMenu>()

    // Closes immediately when the confirm dialog is disabled or the handler reports no changes;
    // otherwise the user must confirm.
    if (uiConfigMainMenu.showConfirmCloseDialog.not() ||
        this.stateHandler.hasChanges(uiConfigMainMenu.isInSingleToolMode).not()
    ) {
      closeEditor()
    } else {
      ConfirmPopupView(this@EditorActivity)
        .setListener {
          if (it) {
            closeEditor()
          }
        }
        .show(
          rootView,
          message = this@EditorActivity.getString(
            when (product) {
              // The confirmation text depends on the product: video text for VESDK, image text for
              // all others.
              IMGLYProduct.VESDK -> R.string.pesdk_editor_text_closeVideoEditorAlert
              else -> R.string.pesdk_editor_text_closeImageEditorAlert
            }
          )
        )
    }
  }

  @OnEvent(doInitCall = false, value = ["UiStateMenu.ACCEPT_CLICKED"])
  protected open fun onAcceptClicked() {
    // Accept and cancel share goBackwards; the flag is true only on the cancel path.
    menuState.goBackwards(false)
  }

  @OnEvent(doInitCall = false, value = ["UiStateMenu.CANCEL_CLICKED"])
  protected open fun onCancelClicked() {
    menuState.goBackwards(true)
  }

  @OnEvent("UiStateMenu.SAVE_CLICKED")
  protected open fun onSaveClicked() {
    try {
      if (checkIfExportCanStart()) {
        // Keep the orientation stable while exporting
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // The export runs on the worker thread; missing classes during the length check silently
        // skip the save.
        ThreadUtils.worker.addTask(startExportRunnable)
      }
    } catch (ignored: NoClassDefFoundError) {
    }
  }

  @OnEvent("EditorSaveState.EXPORT_START_IN_BACKGROUND")
  protected open fun onExportRenderingStarts() {
    // When export continues in the background the activity finishes at once.
    finish()
  }

  private var startExportRunnable: ThreadUtils.SequencedThreadRunnable =
    object : ThreadUtils.SequencedThreadRunnable("startExport${System.identityHashCode(null)}") {
      override fun run() {
        val stateHandler: StateHandler = stateHandler
        val editorSaveState = stateHandler.get<EditorSaveState>()
        // A second save click during an export only logs and returns.
        if (editorSaveState.isInExportMode) {
          Log.e("IMGLY", "Still in export")
          return
        }
        internalStartExport(stateHandler)
      }
    }

  internal fun internalStartExport(handler: StateHandler) {
    val editorSaveState = handler.get<EditorSaveState>()
    var shouldSaveResult = false

    // If we do not have a broadcast action then we call the onExportStart listeners.
    if (resultBroadcastAction == null) {
      onExportStart(handler)

      // EXPORT_IF_NECESSARY renders only if the save state reports operations;
      // EXPORT_ONLY_SETTINGS_LIST never renders.
      shouldSaveResult = when (handler.get<SaveSettings>().outputMode) {
        OutputMode.EXPORT_IF_NECESSARY ->
          editorSaveState.hasOperations(false)
        OutputMode.EXPORT_ALWAYS -> true
        OutputMode.EXPORT_ONLY_SETTINGS_LIST -> false
      }

      // If no export is needed, directly report the source as the result.
      if (!shouldSaveResult) {
        // With no rendering the source URI is reported as both input and result, and hasExported
        // is false.
        val source = handler.get<LoadSettings>().source
        this.onResultReady(source, source, false)
      }
    }

    // Built as a lambda so URI preparation and permission handling run together on the main
    // thread.
    val startExportFromMainThread = {
      editorSaveState.prepareOutputUri(
        this,
        // If the uri is not valid we show an error to the user.
        {
          // The error callback hops to the main thread before showing any UI.
          ThreadUtils.runOnMainThread {
            exportUriError()
          }
        },
        // When the uri is ready to use we do the export job.
        {
          // On API 33 and newer, when enabled, notification permission is asked first; granted and
          // denied both continue to the same export call, so a refusal does not stop the export.
          if (Build.VERSION.SDK_INT >= 33
            && AndroidConfiguration.askNotificationPermission
          ) {
            PermissionRequest.getPermission(
              ImgLyIntent.ResultDelegator(this),
              PermissionRequest.NEEDED_EXPORT_NOTIFICATION_PERMISSION,
              object : PermissionRequest.Response {
                override fun permissionGranted() {
                  internalStartExport(editorSaveState, shouldSaveResult)
                }

                override fun permissionDenied() {
                  internalStartExport(editorSaveState, shouldSaveResult)
                }
              }
            )
          } else {
            internalStartExport(editorSaveState, shouldSaveResult)
          }
        }
      )
    }

    // Prepare the output uri and start the export.
    if (resultBroadcastAction != null || shouldSaveResult) {
      ThreadUtils.runOnMainThread {
        startExportFromMainThread()
      }
    }
  }

  /** Called before the export is started */
  open fun onExportStart(stateHandler: StateHandler) {}

  /** Start the rendering process via [RenderServiceDispatcher.startExport] */
  internal fun internalStartExport(
    editorSaveState: EditorSaveState,
    shouldSaveResult: Boolean,
  ) {
    val stateHandler: StateHandler = stateHandler

    // The dispatcher always starts; the result is saved and reported only when shouldSaveResult is
    // true.
    RenderServiceDispatcher.startExport(
      this,
      stateHandler,
      this.resultBroadcastAction,
      this.resultBroadcastPermission
    )

    if (shouldSaveResult) {
      stateHandler.get<ProgressState>().notifyExportStart()
      // The first callback argument is ignored; input and output become the result URIs with
      // hasExported true.
      editorSaveState.saveResult(this) { _, input, output ->
        this.onResultReady(input, output, true)
      }
    }
  }

  /**
   * Restores the configured orientation that onSaveClicked locked.
   */
  protected open fun exportUriError() {
    setScreenOrientation()
    // When Android suggests a rationale for storage permission, only a toast is shown; otherwise a
    // popup offers this app's settings page.
    if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
      )
    ) {
      Toast.makeText(
        this, getString(R.string.pesdk_editor_write_permission_denied),
        Toast.LENGTH_LONG
      ).show()
    } else {
      ConfirmPopupView(this).setListener { confirm ->
        if (confirm) {
          val intent = Intent()
          intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
          // The "package" scheme with this package name targets the app's own details screen.
          val uri = Uri.fromParts("package", packageName, null)
          intent.data = uri
          startActivity(intent)
        }
      }.show(
        rootView,
        getString(R.string.pesdk_editor_goto_settings_title),
        getString(R.string.pesdk_editor_goto_settings_message),
        getString(R.string.pesdk_editor_goto_settings_ok),
        getString(R.string.pesdk_editor_goto_settings_cancel)
      )
    }
  }

  open fun onResultReady(
    inputUri: Uri?,
    resultUri: Uri?,
    hasExported: Boolean,
  ) {
    // The runnable object is created and invoked at once with ().
    object : ThreadUtils.SequencedThreadRunnable("OnResultSaving${System.identityHashCode(null)}") {
      override fun run() {
        val resultBuilder =
          EditorSDKResult.Builder(
            if (hasExported)
              EditorSDKResult.Status.EXPORT_DONE
            else
              EditorSDKResult.Status.DONE_WITHOUT_EXPORT
          )
        resultBuilder.settingsList = stateHandler.createSettingsListDump()
        resultBuilder.sourceUri = inputUri
        resultBuilder.resultUri = resultUri

        // The hook decides whether to close; the default implementation always returns true.
        val closeEditorNow = onExportDone(resultBuilder.result)

        // finishNow is called before the main-thread post, so closing stops rendering first.
        if (closeEditorNow) {
          // Prevent any redrawing
          stateHandler.get<EditorShowState>().finishNow()
        }

        // Export-finish progress is always notified; setResult and finish run only when closing.
        ThreadUtils.postToMainThread {
          stateHandler.get<ProgressState>().notifyExportFinish()
          if (closeEditorNow) {
            setResult(resultBuilder)
            finish()
          }
        }
      }
    }()
  }

  /**
   * @return <code>true</code> if the Editor should be closed now
   * @return <code>false</code> if the Editor should be kept open and the result should be discarded
   */
  open fun onExportDone(result: EditorSDKResult): Boolean {
    return true
  }

  @OnEvent("LoadState.IS_READY")
  open fun onSourceInfoReady() {
    // Once the source is loaded, the too-short check may show its error popup.
    showContentToShortError(true)
  }


  @OnEvent("LoadState.SOURCE_IS_BROKEN", "LoadState.SOURCE_IS_UNSUPPORTED")
  open fun showLoadingErrorDialogIfNecessary() {
    ErrorPopupView(this@EditorActivity).setListener { cancel ->
      if (cancel) {
        closeEditor()
      }
    }.show(
      getString(R.string.pesdk_editor_title_somethingWentWrongAlert),
      getString(R.string.pesdk_editor_text_somethingWentWrongAlert), rootView
    )
  }

  /** Returns true if the error was handled */
  open fun showContentToShortError(showPopup: Boolean): Boolean {
    // Applies only to VESDK with a supported source, and compares the full video duration, not the
    // trimmed one. For example, 1 s of video with a 2 s minimum and no COMPOSITION feature shows
    // the error and returns true; with clip adding allowed it returns false.
    if (product === IMGLYProduct.VESDK && !stateHandler.get<LoadState>().isSourceTypeUnsupported) {
      val trimSettings = stateHandler.get<TrimSettings>()
      if (stateHandler.get<VideoState>().durationInNano < trimSettings.minimalVideoLengthInNanoseconds) {
        val canShowError =
          try {
            val uiConfigComposition = stateHandler.get<UiConfigComposition>()
            stateHandler.hasFeature(Feature.COMPOSITION) && uiConfigComposition.allowAddVideoClips
          } catch (ignored: NoClassDefFoundError) {
            false
          }

        if (!canShowError) {
          ErrorPopupView(this@EditorActivity).setListener { cancel ->
            if (cancel) {
              closeEditor()
            }
          }.show(
            getString(R.string.pesdk_editor_title_videoTooShortAlert),
            getString(
              R.string.pesdk_editor_text_videoTooShortAlert,
              TimeUtils.convertDurationInText(
                trimSettings.minimalVideoLengthInNanoseconds,
                TimeUnit.NANOSECONDS
              )
            ),
            rootView
          )
          return true
        }
      }
    }
    return false
  }

  /** Delivers the result, either as broadcast or as activity result. */
  open fun setResult(result: EditorSDKResult.Builder) {
    // With a broadcast action the result goes out as a broadcast guarded by the given permission;
    // otherwise it becomes the activity result.
    val action = this.resultBroadcastAction
    if (action != null) {
      val intent = result.intent
      intent.setAction(action)
      this.sendBroadcast(intent, this.resultBroadcastPermission)
    } else {
      // CANCELED maps to RESULT_CANCELED and both done statuses to RESULT_OK; any other status
      // sets no result.
      when (result.status) {
        EditorSDKResult.Status.CANCELED -> {
          this.setResult(Activity.RESULT_CANCELED, result.intent)
        }
        EditorSDKResult.Status.DONE_WITHOUT_EXPORT,
        EditorSDKResult.Status.EXPORT_DONE -> {
          this.setResult(Activity.RESULT_OK, result.intent)
        }
        else -> {
        }
      }
    }
  }

  @OnEvent(doInitCall = false, value = ["UiStateMenu.ENTER_GROUND"])
  protected open fun onEnterMainMenu(layerListSettings: LayerListSettings) {
    // In single tool mode the layer selection is kept; otherwise entering the main menu clears it.
    if (stateHandler.get<UiConfigMainMenu>().isInSingleToolMode) {
      return
    }

    layerListSettings.selected = null
  }

  @OnEvent(
    "EditorShowState.IMAGE_RECT", "UiStateMenu.LEAVE_TOOL"
  )
  protected open fun openForceTool() {
    if (stateHandler.get<UiConfigMainMenu>().isInSingleToolMode) {
      return
    }

    // Each IMAGE_RECT or LEAVE_TOOL event opens the next listed tool. With two tools, the third
    // and later events do nothing.
    val toolFormList = initialTools
    val toolId = toolFormList.getOrNull(initialToolRound)

    if (toolId != null) {
      menuState.openMainTool(toolId)
      initialToolRound++
    }
  }

  @OnEvent(
    doInitCall = false,
    value = ["UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE"]
  )
  /**
   * Records the manifest orientation on first call and then applies either that value (MANIFEST
   * mode) or the mode's own ActivityInfo id.
   */
  protected open fun setScreenOrientation() {
    val stateHandler = stateHandler
    val screenOrientation = stateHandler.get<UIConfigScreenOrientation>()
    val mode = screenOrientation.mode

    // The first call records the orientation requested at that moment; later calls reuse it
    // instead of a value this method has set.
    if (screenOrientation.manifestValue == null) {
      screenOrientation.manifestValue = requestedOrientation
      if (screenOrientation.manifestValue != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        && mode != UIConfigScreenOrientation.Mode.MANIFEST
        && mode.activityInfoId != screenOrientation.manifestValue) {
        // A manifest orientation that is neither unspecified nor equal to a non-MANIFEST mode's id
        // is rejected with an exception.
        throw RuntimeException(
          "You have specified an orientation in the manifest, that differs the value in the settings. "
            + "Please remove the orientation from the manifest"
        )
      }
    }

    val locked = screenOrientation.manifestValue ?: requestedOrientation

    val requested = when (mode) {
      UIConfigScreenOrientation.Mode.MANIFEST -> locked
      else -> mode.activityInfoId
    }

    // Assigns only on change, so repeated calls with the same mode leave the current orientation
    // untouched.
    if (requested != requestedOrientation) {
      requestedOrientation = requested
    }
  }
}
