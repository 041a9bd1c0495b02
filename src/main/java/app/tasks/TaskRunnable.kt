/*
 * Bundles seven deferred actions into one Runnable. The constructor keeps three untyped values and
 * an integer, and run() casts the values to the types the chosen branch expects, so a wrong
 * combination fails with ClassCastException only when the task runs. Types 0 to 6 each have a
 * branch. Any other value, negative ones included, falls to the last branch, which sends a player
 * analytics event. No branch shares state with another; each reads and updates only the objects it
 * was given.
 */
package app.tasks

import analytics.EventDispatch
import android.view.View
import androidx.emoji2.text.m_2
import androidx.emoji2.text.q_2
import androidx.fragment.app.d_2
import androidx.fragment.app.e_2
import androidx.fragment.app.i_2
import async.ResultSource
import emoji.EmojiConfigs
import errors.EventError
import events.GuardedListener
import events.QuerySpec
import events.SyncCoordinator
import immutables.FrozenCollection
import immutables.ListBuilder
import loaders.LoaderContext
import media.LoadDetails
import mutations.PendingWrite
import platform.DeviceInfo
import playback.FormatInfo
import playback.PlayerImpl
import playback.PlayerSession
import playback.PlayerWrapper
import playback.TimelineWindow
import requests.RequestPair
import sinks.EventSink
import startup.LoadCallback
import state.SharedState
import storage.DocumentStore
import storage.ListenPurpose
import storage.ListenTarget
import storage.TargetHolder
import storage.WriteResult
import time.WallTime
import wrappers.ListenerHolder
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ThreadPoolExecutor

// Runs one of several small tasks; [type] picks which one and how the three values are read.
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val type: Int
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when(type) {
            0 -> {
                // The third value may be null and is passed to handle unchanged.
                val (task, executorHelper, callback) = Triple(first as RequestPair, second as TaskHandler, third as TaskCallback?)
                executorHelper.handle(
                        task.key,
                        task.payload,
                        callback
                )
            }
            1 -> {
                val (request, loaderCallback, threadPoolExecutor) =
                        Triple(first as LoaderContext, second as LoadCallback, third as ThreadPoolExecutor)
                // Any Throwable from this block goes to the catch below, including the
                // RuntimeException thrown when no default config exists.
                try {
                    val config = EmojiConfigs.createDefault(request.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = config.b as q_2
                    // The executor is assigned while holding the monitor of loader.d, so the write
                    // is ordered with other code that synchronizes on that same object.
                    synchronized(loader.d) {
                        loader.f = threadPoolExecutor
                    }
                    (config.b as androidx.emoji2.text.k_2).a(
                        m_2(
                            loaderCallback,
                            threadPoolExecutor
                        )
                    )
                } catch (e: Throwable) {
                    // The callback hears of the failure first, and shutting the executor down then
                    // stops it from taking new tasks after the load has failed.
                    loaderCallback.onFailed(e)
                    threadPoolExecutor.shutdown()
                }
            }
            2 -> {
                val (view, container, info) =
                        Triple(first as i_2, second as View?, third as e_2)
                view.a.endViewTransition(container)
                info.h()
            }
            3 -> {
                val (observer, newState, event) =
                        Triple(first as GuardedListener, second, third as EventError?)
                // muted is checked when the task runs, not when it was queued, so an event queued
                // before muting is still dropped if muting happened first.
                if (!observer.muted) {
                    observer.delegate.onEvent(newState, event)
                }
            }
            4 -> {
                // Despite its name, the second value is the list of PendingWrite to persist.
                val (service, cancelToken, query) =
                        Triple(first as SharedState, second as List<*>, third as ResultSource?)
                val handler = service.primaryValue as SyncCoordinator
                handler.assertCallback("writeMutations")
                val storageMutator = handler.localStore
                val writeTime = WallTime(Date())
                val createdPackageIds = HashSet<Any?>()
                // Keys are collected into a set, so a key written by several mutations appears
                // only once.
                for (mutation in cancelToken as List<PendingWrite>) {
                    createdPackageIds.add(mutation.key)
                }
                val mutationAdditionsAndDeletions = storageMutator.persistence
                    .runTransaction("Locally write mutations",
                       d_2(storageMutator,
                           createdPackageIds,
                           cancelToken,
                           writeTime
                       )
                    ) as WriteResult
                val writtenVersion =
                    mutationAdditionsAndDeletions.batchId
                // pendingCallbacks maps each user to a map from batch id to result source. The
                // inner map is created the first time that user writes.
                val highestTargetId =
                    handler.pendingCallbacks as HashMap<Any?, Any?>
                var hostCache = highestTargetId[handler.currentUser] as MutableMap<Any?, Any?>?
                if (hostCache == null) {
                    hostCache = HashMap()
                    highestTargetId[handler.currentUser] = hostCache
                }
                // Stores the possibly null source under the new batch id, replacing any entry
                // already held under that id.
                hostCache[writtenVersion] = query
                handler.emitChanges(mutationAdditionsAndDeletions.changes, null)
                handler.remoteChannel.flush()
            }
            5 -> {
                val (client, bundle, reader) =
                        Triple(first as DocumentStore, second as TargetHolder, third as QuerySpec?)
                val state =
                        client.targetIds
                val writingTargetId =
                        state.nextId
                // Ids advance by two: with nextId 4, this target gets 4 and the next call gets 6,
                // so every id keeps the parity of the starting value.
                state.nextId = writingTargetId + 2
                bundle.targetId = writingTargetId
                val targetData =
                        ListenTarget(
                                reader,
                                writingTargetId,
                                client.persistence.versionTracker().lastVersion(),
                                ListenPurpose.LISTEN
                        )
                bundle.targetData = targetData
                // The holder and the target cache receive the same ListenTarget instance.
                client.targetCache.addTarget(targetData)
            }
            6 -> {
                val (repository, role, creators) =
                        Triple(first as PlayerSession, second as ListBuilder, third as PeriodKey?)
                val bundle =
                        repository.analytics
                val members =
                        role.build()
                val target = bundle.queueTracker
                val localStore =
                        bundle.player
                target.listValue = FrozenCollection.copyOf(members)
                // On an empty list, the primary and secondary values keep whatever they held
                // before.
                if (!(members.isEmpty())) {
                    target.primaryValue = members[0] as PeriodKey
                    target.secondaryValue = creators
                }
                // The current value is resolved only when none is set yet. It is taken from the
                // list, primary value and context value as they stand after the step above.
                if ((target.currentValue as PeriodKey?) == null) {
                    target.currentValue = SharedState.resolve(
                                localStore,
                                target.listValue as FrozenCollection?,
                                target.primaryValue as PeriodKey?,
                                target.contextValue as TimelineWindow?
                        )
                }
                // Runs in every case, even when the current value was already set.
                target.update((localStore as PlayerImpl).currentTimeline())
            }
            else -> {
                val (options, configuration, dispatcher) =
                        Triple(first as ListenerHolder, second as FormatInfo?, third as LoadDetails?)
                val seekTable =
                        options.target as EventSink
                @Suppress("UNUSED_VARIABLE")
                val sdkInt = DeviceInfo.sdkInt
                val from =
                        (seekTable as PlayerWrapper).player.analytics
                // One stamp is fetched and used both as the send handle and inside the event.
                val handle =
                        from.currentEventStamp()
                from.sendEvent(handle, 1009, EventDispatch(
                    handle,
                    configuration,
                    dispatcher,
                    5
                ))
            }
        }
    }
}
