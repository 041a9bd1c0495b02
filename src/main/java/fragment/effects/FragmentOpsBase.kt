package fragment.effects

import androidx.recyclerview.widget.DiffUtil

/**
 * A DiffUtil callback over an old and a new list that hands the items, rather than their
 * positions, to the subclass. A null new list counts as empty.
 */
abstract class FragmentOpsBase<T>(
    private val oldList: List<T>,
    private val newList: List<T>?
) : DiffUtil.Callback() {

    abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areItemsTheSame(oldList[oldItemPosition], newList!![newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areContentsTheSame(oldList[oldItemPosition], newList!![newItemPosition])
}
