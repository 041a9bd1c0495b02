package jalvebex.ui

import java.util.concurrent.CopyOnWriteArrayList

class ListenerHolder(val `object`: Any?, val kind: Int)
{
    val listeners = CopyOnWriteArrayList<Any>()
    var done = false
    var callback: (() -> Unit)? = null

}
