package dralalio.launcher.core

import app.purchase.BillingManager
import app.purchase.FeedManager
import app.purchase.LauncherModel
import app.purchase.LauncherUpdateChecker
import app.purchase.OnboardingController
import app.purchase.ThemingManager
import dralalio.launcher.lock_screen.LockScreen
import dralalio.launcher.notification.Notifier
import dralalio.launcher.text.FontSettings

/**
 * Contains properties that must be kept alive over the lifetime of the app.
 */
open class ExtendedLauncherComponent(params: AppComponent.Params) : LauncherComponent(params) {
  /**
   * Root notifier.
   */
  val notifier = Notifier(launcher = this)
  /**
   * Billing manager.
   */
  val homeController = BillingManager(launcher = this, params.snapshot)
  val billingManager: BillingManager get() = homeController
  /**
   * Onboarding controller.
   */
  val onboarding = OnboardingController(launcher = this, homeController)
  /**
   * Font settings provider.
   */
  val textProvider = FontSettings(context, preferences, homeController, permissionChecks)
  /**
   * Launcher model.
   */
  val launcherModel = LauncherModel(launcher = this, params.snapshot)
  /**
   * Feed manager.
   */
  val feedManager = FeedManager(launcher = this, launcherModel, params.snapshot)
  /**
   * Theming manager.
   */
  val themingManager = ThemingManager.create(host = this)
  /**
   * Lock screen.
   */
  val lockScreen = LockScreen(launcher = this, homeController)
  /**
   * Launcher update checker.
   */
  val taskSwitcher = LauncherUpdateChecker(launcher = this)
}
