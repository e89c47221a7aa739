/*
 * Lists the two pages the app can show: home and settings.
 */
package com.quadevel.mvp

enum class AppPage {
    HOME,
    SETTINGS
}
