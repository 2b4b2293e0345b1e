package com.velmerex.usholli.activity

import android.os.Bundle
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.settings.WidgetSettingsFragment
import ui.CommonActivity

/**
 * Hosts only the widget settings dialog, which is opened in widget mode on every create.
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

        val widgetSettingFragment = WidgetSettingsFragment()
        widgetSettingFragment.setWidgetMode(true)
        widgetSettingFragment.show(supportFragmentManager, "widget")

        currentFragment = widgetSettingFragment
    }
}
