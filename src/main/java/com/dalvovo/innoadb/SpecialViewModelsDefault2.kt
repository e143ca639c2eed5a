package com.dalvovo.innoadb

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity-scoped ViewModelStore, so ViewModels share its lifetime.
 */
class SpecialViewModelsDefault2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }

}
