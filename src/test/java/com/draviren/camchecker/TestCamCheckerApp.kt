/*
 * The application under Robolectric (its Test-prefixed name makes Robolectric use it). WorkManager and the
 * AndroidViewModel factory keep their instance, made with the first application, in a static that would
 * outlive each test's application, so every test starts with neither.
 */
package com.draviren.camchecker

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl

class TestCamCheckerApp : CamCheckerApp() {
    override fun onCreate() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
