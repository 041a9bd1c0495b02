package layout

import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The main screen's bottom offsets while the player sheet moves: the sheet's visible height
 * ([sheetOffset], also [peekHeight]), the system bar inset below it ([baseOffset], also
 * [baseHeight]) and the larger of the two ([bottomOffset]), which the content keeps clear.
 */
class SheetInsets {
    val sheetOffset: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    val baseOffset: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    val bottomOffset: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    val peekHeight: BehaviorSubject<Int>
        get() = sheetOffset

    val baseHeight: BehaviorSubject<Int>
        get() = baseOffset
}
