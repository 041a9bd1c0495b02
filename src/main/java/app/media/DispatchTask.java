/*
 * A Runnable that holds a kind code and four untyped slots, and performs one deferred action in
 * run by casting the slots to the types that kind expects. Kinds 0 and 1 forward a close with
 * status, order and headers to a dispatcher or to a listener. Kind 2 releases a pooled resource
 * from a registry, and kind 3 switches a nested popup menu to a hovered item. Any other kind
 * removes a browser-service subscription. Callers must fill target, argument, extra and option
 * with matching types, or run fails with a ClassCastException.
 */
package app.media;

import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import common.Subscription;
import mediaservice.BrowserService;
import mediaservice.ConnectionRecord;
import menu.MenuEntry;
import menu.MenuModel;
import menu.NestedMenuPopup;
import menu.OpenMenuInfo;
import rpc.CallHeaders;
import rpc.CallStatus;
import support.BrowserServiceBinder;
import support.PopupHoverListener;
import support.ServiceCallbacks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 3 are specific actions, and every other value removes a
     * subscription.
     */
    public final int kind;

    public final Object target;

    public final Object argument;

    public final Object extra;
    public final Object option;

    public DispatchTask(Object target, Object argument, Object extra, Object option, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
        this.option = option;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((CloseDispatcher) this.target).dispatchClose((CallStatus) this.argument, (ListOrder) this.extra, (CallHeaders) this.option);
                return;
            case 1:
                ListenerRef listenerRef = (ListenerRef) this.target;
                listenerRef.listener.onClose(
                        (CallStatus) this.argument,
                        (ListOrder) this.extra,
                        (CallHeaders) this.option);
                return;
            case 2:
                // Locking the registry keeps the reference check, the release and the removal from
                // its set in one step, relative to other code synchronized on it.
                synchronized ((ResourceRegistry) this.target) {
                    ResourceEntry entry =
                            (ResourceEntry) this.argument;
                    boolean unreferenced = true;
                    if (entry.refCount != 0) {
                        unreferenced = false;
                    }
                    // Release only when nothing references the resource any more.
                    if (unreferenced) {
                        // The finally block drops the resource from the registry even if release
                        // throws. When the set becomes empty, the release executor is shut down
                        // and its field is left null.
                        try {
                            PooledResource resource = (PooledResource) this.extra;
                            resource.release(this.option);
                        } finally {
                            ((ResourceRegistry) this.target).resources.remove((PooledResource) this.extra);
                            if (((ResourceRegistry) this.target).resources.isEmpty()) {
                                ((ResourceRegistry) this.target).releaseExecutor.shutdown();
                                ((ResourceRegistry) this.target).releaseExecutor = null;
                            }
                        }
                    }
                }
                return;
            case 3:
                PopupHoverListener hoverListener = (PopupHoverListener) this.target;
                NestedMenuPopup popup = (NestedMenuPopup) hoverListener.popup;
                MenuEntry item = (MenuEntry) this.extra;
                OpenMenuInfo info = (OpenMenuInfo) this.argument;
                // Close the open deeper menu without its exit animation.
                if (info != null) {
                    // The flag is raised only around this one close call, so later closes of the
                    // popup behave as before.
                    popup.closeImmediately = true;
                    info.menu.close(false);
                    popup.closeImmediately = false;
                }
                // Only an enabled item with a submenu is performed, with flag 4. Any other item
                // leaves the menu as it is after the close above.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((MenuModel) this.option).performItem(item, null, 4);
                }
                return;
            default:
                String id = (String) this.extra;
                // The connection is found by the binder behind the callback's messenger, so
                // callbacks that share a binder resolve to the same record.
                IBinder binder = ((Messenger) ((ServiceCallbacks) this.argument).messenger).getBinder();
                BrowserServiceBinder serviceBinder = (BrowserServiceBinder) this.target;
                ConnectionRecord connection =
                        (ConnectionRecord) ((BrowserService) serviceBinder.service).connections.getOrDefault(binder, null);
                if (connection == null) {
                    Log.w("MBServiceCompat", "removeSubscription for callback that isn't registered id=" + id);
                } else {
                    HashMap subscriptions = connection.subscriptions;
                    IBinder token = (IBinder) this.option;
                    boolean removed = false;
                    // Without a token every subscription for the id goes; otherwise only the matching ones.
                    if (token == null) {
                        if (subscriptions.remove(id) != null) {
                            removed = true;
                        }
                    } else {
                        List list = (List) subscriptions.get(id);
                        if (list != null) {
                            Iterator iterator = list.iterator();
                            while (iterator.hasNext()) {
                                // Tokens are compared by identity, so only that exact binder
                                // object matches. Every matching entry is removed, not just the
                                // first.
                                if (token == ((Subscription) iterator.next()).token) {
                                    iterator.remove();
                                    removed = true;
                                }
                            }
                            // An emptied list is dropped, so the id no longer shows as subscribed
                            // at all.
                            if (list.size() == 0) {
                                subscriptions.remove(id);
                            }
                        }
                    }
                    // This covers an id with no list and a token that matched nothing.
                    if (!removed) {
                        Log.w("MBServiceCompat", "removeSubscription called for " + id + " which is not subscribed");
                    }
                }
                return;
        }
    }
}
