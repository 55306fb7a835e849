/*
 * The application under Robolectric (its Test-prefixed name makes Robolectric use it): WorkManager keeps its
 * instance in a static, which would outlive each test's application, so every test starts with none.
 */
package com.draviren.camchecker

import androidx.work.impl.WorkManagerImpl

class TestCamCheckerApp : CamCheckerApp() {
    override fun onCreate() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
