package com.velmerex.usholli.activity

import android.os.Bundle
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.settings.WidgetSettingsFragment
import ui.CommonActivity

/**
 * Hosts only the widget settings dialog, which is opened in widget mode on the first create.
 */
class WidgetActivity : CommonActivity() {
    init {
        setLayoutResId(R.layout.activity_common)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The open event is logged once, not again after recreation.
        if (savedInstanceState == null) {
            AnalyticsLogger.logWidgetSettingOpened()
        }

        // After a recreation the restored dialog is kept, and no second one is shown over it.
        val widgetSettingFragment = supportFragmentManager.findFragmentByTag("widget") as? WidgetSettingsFragment ?: WidgetSettingsFragment()
        widgetSettingFragment.setWidgetMode(true)
        if (!widgetSettingFragment.isAdded) widgetSettingFragment.show(supportFragmentManager, "widget")

        currentFragment = widgetSettingFragment
    }
}
