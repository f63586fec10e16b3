/*
 * Chooses, stores and applies the launcher's font. A font type and, for custom fonts, a file name
 * are kept in SharedPreferences, and buildFontSet turns them into a FontSet that views query
 * through resolveTypeface. An imported font arrives as a content Uri in onActivityResult, is
 * copied into the app's private fonts directory and checked by loading it as a Typeface. The
 * directory is then trimmed to a count and size budget before the new file becomes current. Every
 * change ends in applyFontChange, and the picker sheet and its dialogs are built by the inner
 * classes at the end, which call back into the private save and apply methods.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ConfirmationDialog
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.util.AndroidVersion
import dralalio.launcher.util.FontNameFormatter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UrlOpener
import androidx.core.content.ContextCompat
import app.purchase.CrashReporter
import common.FontResources
import app.purchase.PermissionChecks
import app.purchase.BillingManager
import common.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

/**
 * Construction migrates the legacy font, builds fontSet and registers with permissionChecks, in
 * that order, so the font picker's result reaches onActivityResult. fontSet is lateinit and is
 * read by resolveTypeface, so it must be built during construction.
 */
class FontSettings(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val deviceCapabilities: BillingManager,
    private val permissionChecks: PermissionChecks
) : PermissionChecks.PermissionRequirement {

  companion object {
    /**
     * Subdirectory of filesDir that holds imported font files; every stored custom font file name
     * is resolved against it.
     */
    const val FONTS_DIRECTORY = "fonts"

    /**
     * At most this many font files are kept in the fonts directory.
     */
    const val MAX_FONT_COUNT = 10

    /**
     * Combined size limit of the font files in the fonts directory.
     */
    const val MAX_CACHE_SIZE_IN_BYTES = 4_000_000L

    /**
     * Larger files are rejected on import.
     */
    const val MAX_FONT_FILE_SIZE_IN_BYTES = 8_000_000L

    /**
     * The current custom font file is deleted before an import when it is larger than this.
     */
    const val LARGE_FONT_FILE_SIZE_THRESHOLD = 1_000_000L

    /**
     * Values stored under PREF_FONT_TYPE. An unknown stored value makes currentFontName throw
     * SwitchCaseException, while buildFontSet treats it like FONT_TYPE_DEFAULT.
     */
    internal const val FONT_TYPE_SYSTEM = 0
    internal const val FONT_TYPE_CUSTOM = 1
    internal const val FONT_TYPE_DEFAULT = 2
    internal const val FONT_TYPE_NIAGARA = 3

    const val PREF_FONT_TYPE =
      "dralalio.launcher.key.FONT_TYPE"

    const val PREF_CUSTOM_FONT_FILE_NAME =
      "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME"

    /**
     * Read with a default of true, so hybrid mode counts as on until it is stored as false.
     */
    const val PREF_HYBRID_MODE =
      "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE"

    /**
     * Holds the base name that migrateLegacyFont gives the file copied from launcher_font.ttf; the
     * key is removed once migration has run.
     */
    private const val PREF_LEGACY_FONT_NAME =
      "dralalio.launcher.key.CUSTOM_FONT_NAME"

    /**
     * Passed to startActivityForResult by DialogButtonAction and matched in onActivityResult.
     */
    const val REQUEST_CODE_FONT_PICK = 5404
  }

  /**
   * Holds the typefaces for one font type. getTypeface chooses among four of them by hybrid mode
   * and boldness, while light and hybrid are read directly; hybrid defaults to hybridRegular when
   * it is not given.
   */
  class FontSet(
      private val regular: Typeface,
      private val bold: Typeface,
      private val hybridRegular: Typeface,
      private val hybridBold: Typeface,
      val light: Typeface,
      val hybrid: Typeface = hybridRegular
  ) {

    fun getTypeface(
      hybridMode: Boolean,
      isBold: Boolean
    ) = if (hybridMode) {
      // Example: hybridMode = true and isBold = false return hybridRegular; both false return
      // regular.
      if (isBold) hybridBold else hybridRegular
    } else {
      if (isBold) bold else regular
    }
  }

  /**
   * Name and size read from the provider's OpenableColumns. name can be null, and
   * importFontFromUri then gives up.
   */
  class FileInfo(
    val name: String?,
    val size: Long
  )

  /**
   * Replaced by refreshFontSet on each applied change. It is assigned in init, so it is set before
   * any outside caller can read it.
   */
  lateinit var fontSet: FontSet
    private set

  /**
   * Migration must come before refreshFontSet so that the first FontSet already sees a migrated
   * custom font.
   */
  init {
    migrateLegacyFont()
    refreshFontSet()
    permissionChecks.addListener(this)
  }

  /**
   * Moves a font file from the old single-file location into the fonts directory. The new name is
   * the stored legacy name plus .ttf, with customFont as the base name when the stored value is
   * null, and the moved file is then selected as the custom font.
   */
  private fun migrateLegacyFont() {
    if (!preferences.contains(PREF_LEGACY_FONT_NAME)) {
      return
    }

    val legacyFile = File(context.filesDir, "launcher_font.ttf")
    val fileName = "${preferences.getString(PREF_LEGACY_FONT_NAME, null) ?: "customFont"}.ttf"
    val customFont = File(fontsDirectory, fileName)
    try {
      if (legacyFile.exists()) {
        // copyTo does not overwrite, so an existing target throws into the catch below; the legacy
        // file and the preferences are then left unchanged.
        legacyFile.copyTo(customFont)
        legacyFile.delete()
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(PREF_CUSTOM_FONT_FILE_NAME, fileName)
        // saveFontType writes through its own editor. Its require fails without pro, and the catch
        // below absorbs that.
        saveFontType(FONT_TYPE_CUSTOM)
        preferencesEditor.apply()
      }
    } catch (exception: Exception) {
      exception.printStackTrace()
    }

    // Runs even when the copy failed, so later constructions return early at the contains check.
    val editor = preferences.edit()
    editor.remove(PREF_LEGACY_FONT_NAME)
    editor.apply()
  }

  /**
   * Recomputed from filesDir on each read. It is not created here; writeFontFile creates it.
   */
  private val fontsDirectory get() = File(context.filesDir, FONTS_DIRECTORY)

  /**
   * True only on API 28 (Android 9). There, preference writes use commit and font changes restart
   * the app instead of recreating activities.
   */
  private val shouldCommitSynchronously
    get() = AndroidVersion.isAtLeastPie && !AndroidVersion.isAtLeastAndroid10

  /**
   * Falls through the cases in order. A custom font needs pro, a stored file name and a file that
   * loads. If any of these is missing, the custom type ends in the default set at the bottom.
   * Example: fontType CUSTOM with its file deleted makes loadTypefaceFromFile return null, so the
   * method returns the default FontSet.
   */
  private fun buildFontSet(): FontSet {
    val fontType = fontType
    if (fontType == FONT_TYPE_CUSTOM && deviceCapabilities.proState.isPro) {
      val customFileName = customFontFileName
      if (customFileName != null) {
        val customFontFile = File(fontsDirectory, customFileName)
        val regular = loadTypefaceFromFile(customFontFile)
        val bold = Typeface.create(regular, Typeface.BOLD)
        if (regular != null) {
          // With hybrid mode on, the non-hybrid regular slot gets the bundled work_sans typeface
          // and the other slots keep the custom font; with it off, every slot but hybridBold holds
          // the custom font.
          val hybridRegular =
            if (isHybridModeEnabled) workSansTypeface else regular
          return FontSet(
              regular = hybridRegular,
              bold = regular,
              hybridRegular = regular,
              hybridBold = bold,
              light = regular
          )
        }
      }
    }
    // Typeface.DEFAULT fills every slot except hybridBold and light, which come from the
    // sans-serif-medium and sans-serif-light families looked up by name.
    if (fontType == FONT_TYPE_SYSTEM) {
      val systemTypeface = systemTypeface
      val systemBold =
        Typeface.create("sans-serif-medium", Typeface.NORMAL)
      val systemLight =
        Typeface.create("sans-serif-light", Typeface.NORMAL)
      return FontSet(
          regular = systemTypeface,
          bold = systemTypeface,
          hybridRegular = systemTypeface,
          hybridBold = systemBold,
          light = systemLight
      )
    }
    if (fontType == FONT_TYPE_NIAGARA) {
      return FontSet(
          regular = workSansTypeface,
          bold = josefinSansTypeface,
          hybridRegular = josefinSansTypeface,
          hybridBold = josefinBoldTypeface,
          light = josefinRegularTypeface,
          hybrid = josefinLightTypeface
      )
    }
    // Default mode (FONT_TYPE_DEFAULT)
    return FontSet(
        regular = workSansTypeface,
        bold = workSansMediumTypeface,
        hybridRegular = josefinSansTypeface,
        hybridBold = josefinBoldTypeface,
        light = workSansTypeface,
        hybrid = josefinLightTypeface
    )
  }

  /**
   * Each getter calls FontResources on every read; this class caches none of them.
   */
  private val workSansTypeface: Typeface get() =
    FontResources.getFont(context, R.font.work_sans)
  private val workSansMediumTypeface: Typeface get() =
    FontResources.getFont(context, R.font.work_sans_medium)
  private val josefinSansTypeface: Typeface get() =
    FontResources.getFont(context, R.font.josefin_sans)
  private val josefinRegularTypeface: Typeface get() =
    FontResources.getFont(context, R.font.josefin_sans_regular)
  private val josefinLightTypeface: Typeface get() =
    FontResources.getFont(context, R.font.josefin_sans_light)
  private val josefinBoldTypeface: Typeface get() =
    FontResources.getFont(context, R.font.josefin_sans_bold)
  private val systemTypeface: Typeface get() = Typeface.DEFAULT

  /**
   * Hides a stored custom type while pro is off. Callers then see FONT_TYPE_DEFAULT without the
   * preference being rewritten, and the custom type returns once pro is back.
   */
  private val fontType: Int get() {
    val fontType = preferences.getInt(PREF_FONT_TYPE, FONT_TYPE_DEFAULT)
    if (fontType == FONT_TYPE_CUSTOM && !deviceCapabilities.proState.isPro) {
      return FONT_TYPE_DEFAULT
    }
    return fontType
  }

  private val customFontFileName get() = preferences.getString(PREF_CUSTOM_FONT_FILE_NAME, null)

  private val isHybridModeEnabled get() = preferences.getBoolean(PREF_HYBRID_MODE, true)

  /**
   * Returns true only when the provider supplied a name, a size of at most
   * MAX_FONT_FILE_SIZE_IN_BYTES, an input stream, and copyFontStream succeeded. A null stream or a
   * null name makes the chain yield null, which does not equal true.
   */
  private fun importFontFromUri(uri: Uri): Boolean {
    val fileInfo = queryFileInfo(uri)
    return if (
      fileInfo != null &&
      fileInfo.size <= MAX_FONT_FILE_SIZE_IN_BYTES &&
      context.contentResolver.openInputStream(uri)?.let { inputStream ->
        fileInfo.name?.let { fileName ->
          copyFontStream(inputStream, fileName)
        }
      } == true
    ) {
      true
    } else {
      false
    }
  }

  /**
   * Writes the stream to fonts/<fileName>, overwriting any file of that name, then validates,
   * trims and applies it. Returns false when the name leaves the directory, when the file does not
   * load as a typeface, or when the cache cannot be trimmed. The require throws without pro, and
   * copyFontStream turns that into false.
   */
  private fun writeFontFile(inputStream: InputStream, fileName: String): Boolean {
    require(deviceCapabilities.proState.isPro)
    // mkdir creates only the last path level, which is enough here because filesDir exists; an
    // existing directory is left as is.
    fontsDirectory.mkdir()
    val customFontFile = File(fontsDirectory, fileName)
    // The display name comes from the content provider; keep the file inside the fonts directory.
    if (customFontFile.parentFile != fontsDirectory) {
      // The stream is closed here because the use block below never runs on this path. Example: a
      // name of ../x.ttf gives parent fonts/.., whose path differs from fontsDirectory, so it is
      // rejected.
      inputStream.close()
      return false
    }
    inputStream.use { stream ->
      customFontFile.outputStream().use { outputStream ->
        stream.copyTo(outputStream)
      }
    }
    // Loading the file is the validity check. A file that createFromFile rejects, or that yields
    // Typeface.DEFAULT, is deleted.
    if (loadTypefaceFromFile(customFontFile) == null) {
      customFontFile.delete()
      return false
    }
    // Trimming runs after the write, so the new file's size counts against the budget and the new
    // file is never picked for deletion.
    if (!trimFontCache(customFontFile)) {
      return false
    }
    applyCustomFont(customFontFile)
    return true
  }

  /**
   * Turns any exception from writeFontFile, including its require and I/O failures, into a logged
   * false.
   */
  private fun copyFontStream(inputStream: InputStream, fileName: String): Boolean {
    return try {
      writeFontFile(inputStream, fileName)
    } catch (exception: Exception) {
      exception.logError()
      false
    }
  }

  /**
   * Deletes the other font files one per pass, oldest lastModified first. It stops when the rest
   * plus the new file fit within MAX_CACHE_SIZE_IN_BYTES and there are at most MAX_FONT_COUNT - 1
   * other files. Example: others of 1.5 MB and 2 MB plus a 1 MB upload total 4.5 MB, over 4 MB, so
   * the older of the two is deleted and the next pass fits.
   */
  private fun trimFontCache(uploadedFile: File): Boolean {
    // The current custom file is removed first when it is over LARGE_FONT_FILE_SIZE_THRESHOLD. If
    // that deletion fails, the import stops before any size check.
    if (!deleteLargeCustomFont()) {
      return false
    }
    // The uploaded file can be gone at this point: it has the same name as a large current custom
    // file that deleteLargeCustomFont just removed.
    if (!uploadedFile.exists()) {
      return false
    }
    val uploadedFileSize = uploadedFile.length()
    while (true) {
      // listFiles returns null on an I/O error. That is treated like an empty list, and the loop
      // ends with true.
      val otherFiles = fontsDirectory
          .listFiles()
          ?.filter { file -> file != uploadedFile }
      if (
        otherFiles.isNullOrEmpty() ||
        (otherFiles.sumOf { it.length() } + uploadedFileSize <= MAX_CACHE_SIZE_IN_BYTES &&
            otherFiles.size <= MAX_FONT_COUNT - 1)
      ) {
        return true
      }
      // A false from delete, a null minimum or a SecurityException all count as failure. Failure
      // deletes the upload and ends the loop instead of retrying the same file.
      val deletionSucceeded = try {
        otherFiles
            .minByOrNull { it.lastModified() }
            ?.delete()
            ?: false
      } catch (exception: SecurityException) {
        false
      }
      if (!deletionSucceeded) {
        uploadedFile.delete()
        return false
      }
    }
  }

  /**
   * Returns true when there is nothing to delete: no stored name, no file, or a file of at most
   * LARGE_FONT_FILE_SIZE_THRESHOLD bytes. Otherwise returns the result of delete.
   */
  private fun deleteLargeCustomFont(): Boolean {
    val fontFileName = customFontFileName
    if (fontFileName != null) {
      val fontFile = File(fontsDirectory, fontFileName)
      if (fontFile.exists() && fontFile.length() > LARGE_FONT_FILE_SIZE_THRESHOLD) {
        return fontFile.delete()
      }
    }
    return true
  }

  /**
   * Reads DISPLAY_NAME and SIZE from the first row. A null or empty cursor and a SecurityException
   * give null without logging; any other exception is logged and also gives null.
   */
  private fun queryFileInfo(uri: Uri): FileInfo? {
    return try {
      val cursor = context.contentResolver.query(
          uri,
          null,
          null,
          null,
          null
      ) ?: return null
      // use closes the cursor on both the row and no-row paths.
      cursor.use {
        if (it.moveToFirst()) {
          val displayName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
          val fileSize = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
          FileInfo(displayName, fileSize)
        } else {
          null
        }
      }
    } catch (exception: SecurityException) {
      null
    } catch (exception: Exception) {
      exception.logError()
      null
    }
  }

  /**
   * Returns null for a missing file, for a file that createFromFile rejects with a
   * RuntimeException, or for a result identical to Typeface.DEFAULT. Callers therefore treat only
   * a real loaded typeface as valid.
   */
  private fun loadTypefaceFromFile(file: File) =
    if (file.exists()) {
      try {
        val typeface = Typeface.createFromFile(file)
        typeface.takeUnless { it === Typeface.DEFAULT }
      } catch (exception: RuntimeException) {
        null
      }
    } else {
      null
    }

  /**
   * Makes the file current. Touching lastModified marks it newest, so later trims remove it last
   * among the other files. The name and type are stored before applyFontChange, which reads them
   * back.
   */
  private fun applyCustomFont(customFontFile: File) {
    // Both checks throw IllegalArgumentException. Callers pass either the file just written or a
    // file listed from fontsDirectory, whose parent matches.
    require(customFontFile.parentFile == fontsDirectory)
    require(deviceCapabilities.proState.isPro)
    try {
      customFontFile.setLastModified(System.currentTimeMillis())
    } catch (exception: Exception) {
      CrashReporter.reportException(exception)
    }
    saveCustomFontFileName(customFontFile.name)
    saveFontType(FONT_TYPE_CUSTOM)
    applyFontChange()
  }

  /**
   * Refuses to store FONT_TYPE_CUSTOM without pro. On API 28, commit finishes the write before
   * returning, and applyFontChange restarts the app afterwards there.
   */
  private fun saveFontType(fontType: Int) {
    require(fontType != FONT_TYPE_CUSTOM || deviceCapabilities.proState.isPro)

    val shouldCommitSynchronously = shouldCommitSynchronously
    val preferencesEditor = preferences.edit()
    preferencesEditor.putInt(PREF_FONT_TYPE, fontType)
    if (shouldCommitSynchronously) {
      preferencesEditor.commit()
    } else {
      preferencesEditor.apply()
    }
  }

  private fun saveCustomFontFileName(fileName: String) {
    val shouldCommitSynchronously = shouldCommitSynchronously
    val preferencesEditor = preferences.edit()
    preferencesEditor.putString(PREF_CUSTOM_FONT_FILE_NAME, fileName)
    if (shouldCommitSynchronously) {
      preferencesEditor.commit()
    } else {
      preferencesEditor.apply()
    }
  }

  private fun setHybridModeEnabled(isEnabled: Boolean) {
    // A change that changes nothing neither writes nor recreates the screens.
    if (isEnabled == isHybridModeEnabled) return
    val shouldCommitSynchronously = shouldCommitSynchronously
    val preferencesEditor = preferences.edit()
    preferencesEditor.putBoolean(PREF_HYBRID_MODE, isEnabled)
    if (shouldCommitSynchronously) {
      preferencesEditor.commit()
    } else {
      preferencesEditor.apply()
    }
    // Called only after a real change, because of the early return above.
    applyFontChange()
  }

  /**
   * Preferences must be written before this call, because both branches read them back: through
   * the restart, or through buildFontSet.
   */
  private fun applyFontChange() {
    if (shouldCommitSynchronously) {
      LauncherUtil.restartApp(context)
    } else {
      // refreshFontSet must come before notifyChanged so that the recreated activities resolve
      // typefaces from the new set.
      refreshFontSet()
      notifyChanged()
    }
  }

  private fun refreshFontSet() {
    fontSet = buildFontSet()
  }

  /** The open activities are recreated so their views take the new typefaces. */
  private fun notifyChanged() {
    // References whose get returns null are skipped.
    permissionChecks.forEachActivity { reference -> reference.get()?.recreate() }
  }

  /**
   * Example: "my.font.ttf" gives "my.font"; a name without a dot is returned whole.
   */
  private fun getBaseName(fileName: String) = fileName.substringBeforeLast(".")

  /**
   * Null or blank names give an empty string rather than null; other names lose their extension
   * and are formatted with small caps.
   */
  private fun displayNameOf(fileName: String?) =
    fileName
        ?.takeIf { it.isNotBlank() }
        ?.run { getBaseName(this) }
        ?.run {
          FontNameFormatter.format(this, useSmallCaps = true).toString()
        }
        .orEmpty()

  /**
   * Picks a typeface from the current [fontSet]. Index 0 of [typedArray] tells whether
   * hybrid mode applies; the boldness is taken from [typeface].
   */
  fun resolveTypeface(
    typeface: Typeface?,
    typedArray: TypedArray? = null
  ) = fontSet.getTypeface(
      hybridMode = typedArray?.getBoolean(0, false) == true,
      isBold = typeface?.isBold == true
  )

  /**
   * Labels the effective font type. A custom type with no stored name falls back to
   * font_name_fallback, and because fontType hides custom without pro, a non-pro user sees the
   * default label.
   */
  fun currentFontName() =
    when (fontType) {
      FONT_TYPE_SYSTEM -> context.getString(R.string.font_name_system)
      FONT_TYPE_CUSTOM ->
        customFontFileName
            .takeUnless { it.isNullOrEmpty() }
            ?.let { displayNameOf(it) }
            ?: context.getString(R.string.font_name_fallback)
      FONT_TYPE_DEFAULT -> context.getString(R.string.font_name_default_v2)
      FONT_TYPE_NIAGARA -> context.getString(R.string.font_family_niagara_pro)
      else -> throw SwitchCaseException(fontType)
    }

  /**
   * Only launches FontLoadingBlock on appComponent; listing the files and showing the sheet happen
   * inside it.
   */
  fun startFontLoading(appComponent: AppComponent) {
    appComponent.launch(block = FontLoadingBlock(this, appComponent))
  }

  private fun showResetConfirmDialog(
    appComponent: AppComponent
  ) {
    appComponent.dialogManager.show(builder = ResetConfirmDialogBuilder(this, appComponent))
  }

  private fun showFontSettingsDialog(
    appComponent: AppComponent
  ) {
    appComponent.dialogManager.show(builder = CustomFontDialogBuilder(this, appComponent))
  }

  /**
   * Builds the picker in this order: three fixed font types, then the current custom file if the
   * custom type is active and its file is among customFonts, then every other file that loads as a
   * typeface, each with a remove handler. Files that fail to load are left out of the list but
   * stay on disk.
   */
  private fun populateFontList(
    sheet: SelectionSheetModel<ItemId>.Builder,
    appComponent: AppComponent,
    customFonts: List<File>
  ) {
    sheet.setTitle(R.string.pref_font)

    sheet.addRadioButton(
        ItemId(FONT_TYPE_SYSTEM),
        R.string.font_name_system,
        compoundTypeface = systemTypeface
    )
    sheet.addRadioButton(
        ItemId(FONT_TYPE_DEFAULT),
        R.string.font_name_default_v2,
        message = context.getString(
            R.string.concatenation_colon,
            context.getString(R.string.font_primary_font),
            context.getString(R.string.font_name_work_sans)
        ),
        compoundTypeface = workSansMediumTypeface
    )

    sheet.addRadioButton(
        ItemId(FONT_TYPE_NIAGARA),
        R.string.font_family_niagara_pro,
        message = context.getString(
            R.string.concatenation_colon,
            context.getString(R.string.font_primary_font),
            context.getString(R.string.font_name_josefin_sans)
        ),
        compoundTypeface = josefinSansTypeface
    )

    // Compared against row ids by FontSelectionHandler. ItemId equality ignores files, so it can
    // match only the fixed rows and the current custom row.
    val selectedItemId = ItemId(fontType)

    // The current custom font file is listed on its own; the other files are sorted.
    val currentCustomFontFile =
      customFontFileName
          ?.takeIf { fontType == FONT_TYPE_CUSTOM }
          ?.let { fileName -> customFonts.firstOrNull { it.name == fileName } }
    // Without a current custom file, the list keeps the order listFiles returned, which File does
    // not specify.
    val otherFonts = customFonts
        .let {
          if (currentCustomFontFile != null) {
            it
                .filterNot { it == currentCustomFontFile }
                .sortedWith(FileNameComparator())
          } else {
            it
          }
        }

    // Show the current custom font before the other font files.
    currentCustomFontFile?.let {
      // Uses a plain ItemId(FONT_TYPE_CUSTOM), so choosing this row is routed to the custom font
      // dialog rather than reapplying a file.
      sheet.addRadioButton(
          /* id = */ ItemId(FONT_TYPE_CUSTOM),
          title = currentFontName(),
          message = context.getString(
              R.string.concatenation_hybrid_font,
              context.getString(R.string.font_hybrid_mode),
              context.getString(
                  if (isHybridModeEnabled) R.string.state_enabled else R.string.state_disabled
              ),
              context.getString(R.string.button_tap_to_change)
          ),
          compoundTypeface = fontSet.getTypeface(hybridMode = false, isBold = true)
      )
    }

    // Displays the loaded files excluding the current font's file.
    if (otherFonts.isNotEmpty()) {
      for (customFile in otherFonts) {
        // continue drops unreadable files from the sheet without deleting them.
        val fontFace = loadTypefaceFromFile(customFile) ?: continue

        sheet.addRadioButton(
            /* id = */ FontFileItem(customFile),
            title = displayNameOf(customFile.name),
            compoundTypeface = fontFace,
            clickHandler = RemoveFontClickHandler(customFile, appComponent)
        )
      }

      // The remove hint is shown whenever at least one other file exists, even if none of them
      // loaded.
      sheet.addMessageRes(R.string.font_remove_hint)
    }
    sheet.deselect(selectedItemId)
    sheet.showSheet(
        endBookmarkSection = true,
        optionListener = FontSelectionHandler(this, appComponent, selectedItemId)
    )
    sheet.addButton(
        R.string.font_add_custom_font,
        clickHandler = {
          showFontSettingsDialog(appComponent)
        }
    )
  }

  /**
   * Consumes only REQUEST_CODE_FONT_PICK and returns true for it whatever the result code; a
   * cancelled pick does nothing. A null Uri or any failed step of importFontFromUri shows
   * error_font_invalid.
   */
  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) = when (requestCode) {
    REQUEST_CODE_FONT_PICK -> {
      when (resultCode) {
        Activity.RESULT_OK -> {
          val uri = data?.data
          val isSuccess = uri?.let { importFontFromUri(it) } ?: false
          if (isSuccess) {
            notifyChanged()
          } else {
            Toast.makeText(activity, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
          }
        }
        else -> Unit
      }
      true
    }
    else -> false
  }

  /**
   * This class requests no permissions, so it claims no permission result.
   */
  override fun onRequestResult(
    activity: Activity,
    requestCode: Int,
    permission: String,
    granted: Boolean
  ) = false

    /**
     * Builds the add-custom-font dialog. The checkbox shows and toggles hybrid mode, and the
     * button that opens the document picker is added only while hybrid mode is enabled when the
     * dialog is built.
     */
    private inner class CustomFontDialogBuilder(private val appComponent: AppComponent) :
        (ConfirmationDialog.Builder) -> Unit {
        /**
         * The secondary constructor ignores settings, since the inner class already reaches the
         * outer instance.
         */
        constructor(settings: FontSettings, appComponent: AppComponent) : this(appComponent)

        override fun invoke(builder: ConfirmationDialog.Builder) {
            builder.setTitleRes(R.string.font_add_custom_font)
            builder.setCancelable()
            val learnMoreSpan = LearnMoreSpan()
            // The body text carries the hybrid toggle's checked state.
            builder.setTitleChecked(
                SpannableStringBuilder()
                    .append(context.getString(R.string.font_add_custom_font_summary))
                    .append(' ')
                    .append(context.getText(R.string.button_learn_more), learnMoreSpan, 0),
                isHybridModeEnabled
            )
            if (isHybridModeEnabled) {
                builder.positiveButton(
                    R.string.font_add_custom_font_button, onClick = DialogButtonAction()
                )
            }
            builder.setCancelButton()
            // Each toggle that changes the value ends in applyFontChange, which restarts the app
            // on API 28 and recreates the activities otherwise.
            builder.setOnCheckedChange { _, checked: Boolean ->
                setHybridModeEnabled(checked)
            }
        }

        /**
         * Sends a GET_CONTENT request with the OPENABLE category and any MIME type from each
         * activity that forEachActivity yields. The result returns through onActivityResult.
         */
        private inner class DialogButtonAction : (DialogHandle, View) -> Unit {
            override fun invoke(dialog: DialogHandle, view: View) {
                permissionChecks.forEachActivity { reference ->
                    reference.get()?.startActivityForResult(
                        Intent("android.intent.action.GET_CONTENT")
                            .addCategory("android.intent.category.OPENABLE").setType("*/*"),
                        REQUEST_CODE_FONT_PICK
                    )
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog whose positive button deletes the file. An exception from delete
     * is reported to CrashReporter.
     */
    private inner class RemoveFontClickHandler(
        private val file: File,
        private val appComponent: AppComponent
    ) :
        (View) -> Boolean {
        override fun invoke(view: View): Boolean {
            appComponent.dialogManager.showDialog {
                it.setMessage(displayNameOf(file.name))
                it.setTitleResChecked(R.string.font_remove_confirm_message)
                it.positiveButton(R.string.button_okay) { _, _ ->
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        CrashReporter.report(e)
                    }
                }
                it.setNeutralIcon(null)
                it.setOnCheckedChange { _, _ -> applyFontChange() }
            }
            return true
        }
    }

    /**
     * Draws the learn-more text in niagara_mid_blue with an underline; a tap opens the help
     * article through UrlOpener.
     */
    private inner class LearnMoreSpan : ClickableSpan() {
        override fun onClick(v: View) {
            UrlOpener.openUrl(context, "https://help.homescreen.example/article/79-custom-fonts")
        }

        override fun updateDrawState(paint: TextPaint) {
            paint.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            paint.isUnderlineText = true
        }
    }

    /**
     * Orders by File name with String.compareTo, which is case-sensitive: "Zeta.ttf" sorts before
     * "alpha.ttf". The casts require every element to be a File.
     */
    private class FileNameComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int =
            ((a as File).name).compareTo(((b as File).name))
    }

    /**
     * Offers a return to FONT_TYPE_DEFAULT. Confirming saves the type first, then applyFontChange
     * rebuilds from it or restarts.
     */
    private inner class ResetConfirmDialogBuilder(private val appComponent: AppComponent) :
        (ConfirmationDialog.Builder) -> Unit {
        constructor(settings: FontSettings, appComponent: AppComponent) : this(appComponent)

        override fun invoke(builder: ConfirmationDialog.Builder) {
            builder.setMessageRes(R.string.pref_font)
            builder.setTitleResChecked(R.string.font_reset_message)
            builder.setButtonResources(R.string.button_okay) { _, _ ->
                saveFontType(FONT_TYPE_DEFAULT)
                applyFontChange()
            }
            builder.setCancelButton()
        }
    }

    /**
     * Lists the font files off the main thread, then shows the picker; a custom font whose file is
     * gone first offers the reset to the default font.
     */
    private inner class FontLoadingBlock(private val appComponent: AppComponent) :
        suspend (CoroutineScope) -> Unit {
        constructor(settings: FontSettings, appComponent: AppComponent) : this(appComponent)

        /**
         * The listing runs on Dispatchers.IO. The checks and dialog calls after withContext resume
         * on the caller's dispatcher.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            val customFonts = withContext(Dispatchers.IO) {
                fontsDirectory.listFiles()?.filter { it.isFile }.orEmpty()
            }
            // fontType reports custom only for pro users, so a non-pro user goes straight to the
            // sheet. A null stored name matches no file and also leads to the reset dialog.
            if (fontType == FONT_TYPE_CUSTOM && customFonts.none { it.name == customFontFileName }) {
                showResetConfirmDialog(appComponent)
                return
            }
            // populateFontList runs as the sheet model's builder, using the files listed above.
            appComponent.dialogManager.replaceDialog(SelectionSheetModel<ItemId>(appComponent) {
                populateFontList(this, appComponent, customFonts)
            })
        }
    }

    /** Applies the font picked in the sheet; picking the current custom font opens its settings. */
    private class FontSelectionHandler(
        private val settings: FontSettings,
        private val appComponent: AppComponent,
        private val selected: ItemId
    ) : (ItemId) -> Unit {
        /**
         * Cases are checked in order. An imported file is applied; the current custom row opens
         * the custom font dialog; any other fixed type is saved and applied. Choosing the already
         * selected fixed type does nothing.
         */
        override fun invoke(id: ItemId) {
            when {
                id is FontFileItem -> settings.applyCustomFont(id.file)
                id == selected && id.fontType == FONT_TYPE_CUSTOM -> settings.showFontSettingsDialog(appComponent)
                id != selected -> {
                    settings.saveFontType(id.fontType)
                    settings.applyFontChange()
                }
            }
        }
    }

    /** A row of the font picker: a font type, or one of the imported font files. */
    open class ItemId(val fontType: Int) {
        /**
         * Requires the exact same class, so ItemId(FONT_TYPE_CUSTOM) never equals a FontFileItem,
         * and the selection logic relies on that.
         */
        override fun equals(other: Any?) = other?.javaClass == javaClass && (other as ItemId).fontType == fontType
        override fun hashCode() = fontType
    }

    /**
     * Rows for imported files compare by file, so each file has its own id, and all of them carry
     * FONT_TYPE_CUSTOM.
     */
    class FontFileItem(val file: File) : ItemId(FONT_TYPE_CUSTOM) {
        override fun equals(other: Any?) = other is FontFileItem && other.file == file
        override fun hashCode() = file.hashCode()
    }

}
