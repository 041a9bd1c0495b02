/*
 * Six fixed menu entries, each pairing a display label with the drawable resource id of its icon.
 */
package app.station.edit

import ru.jalvebex.R

/** The station menu's options (StationMenuFragment): a label and an icon each. */
enum class MenuOption(val label: String, val icon: Int) {
    /**
     * Labels are literal strings rather than string resources, so a change of device locale does
     * not translate them.
     */
    SHARE("Поделиться", R.drawable.ic_menu_option_share),
    COPY_STATION_NAME("Скопировать название", R.drawable.ic_menu_option_copy),
    EDIT("Изменить", R.drawable.ic_menu_option_edit),
    DELETE("Удалить", R.drawable.ic_menu_option_delete),
    ADD_TO_FAVORITES("Добавить в избранное", R.drawable.ic_menu_option_favorite_add),
    REMOVE_FROM_FAVORITES("Удалить из избранного", R.drawable.ic_menu_option_favorite_remove),
}
