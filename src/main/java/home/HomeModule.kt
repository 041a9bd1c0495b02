package home

import app.info.QueueStore
import app.player2.ItemAnimationResetter
import app.info.WidgetViewModel
import androidx.recyclerview.widget.ItemTouchHelper
import layout.SheetInsets
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The main screen's Koin definitions: the sheet insets the activity and its sheet share, the
 * station list's view model (QueueStore, shared through the activity's view model store) and the
 * notification banner's view model, and the list's drag sorting (the callback holding the shown
 * adapter, and its ItemTouchHelper).
 */
@JvmField
val homeModule: Module = module {
    single { SheetInsets() }
    viewModel { QueueStore(get(), get()) }
    viewModel { WidgetViewModel(androidContext(), get(), get()) }
    single { ItemAnimationResetter(get(), get(), get()) }
    single { ItemTouchHelper(get<ItemAnimationResetter>()) }
}
