/*
 * Runs one of many unrelated small jobs, chosen by the integer tag, and casts arg1 and arg2 to the
 * types that branch expects. Any tag outside 0 to 18 goes to the font callback. Each instance
 * holds only its tag and two untyped arguments, so the caller must pair each tag with arguments of
 * exactly the cast types, or run throws ClassCastException. Branches change shared state of the
 * objects they receive, such as the sync engine's pending write map, the cache's current key and
 * the pending value lists. Only the cache key and the pending lists are read and changed under a
 * lock.
 */
package app.task

import android.graphics.Typeface
import android.os.StrictMode
import android.print.PrintJobInfo
import android.support.v4.media.session.b_2
import android.view.ViewGroup
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import auth.User
import collection.DocumentKeySet
import common.Task
import core.Callback
import core.Client
import credentials.Credential
import data.Presenter
import data.Store
import database.Event
import database.FirestoreException
import database.ListenerCall
import database.QueryListener
import database.Status
import events.Listener
import events.Registration
import futures.FutureUtils
import inject.DeferredValue
import local.IndexConfigTask
import local.LocalStore
import local.LocalStoreTask
import local.StorageCleaner
import model.DocumentKeys
import persistence.Persistence
import printing.PrintTask
import priority.ThreadPriority
import registry.Registry
import session.DbSession
import storage.Cache
import text.Sanitizer
import threading.ThreadConfig
import transport.ClientProvider
import transport.Scheduler
import util.Executor
import util.FontCallback

/**
 * tag picks the branch in run, and arg1 and arg2 are cast inside that branch, so a wrong pairing
 * shows up only when run executes.
 */
class TaskRunnable(val tag: Int, val arg1: Any?, val arg2: Any?) : Runnable {

    override fun run() {
        when (tag) {
            18 -> (arg1 as LocalStore).mutationQueue.setLastStreamToken(arg2 as com.google.protobuf.ByteString)
            17 -> (arg1 as LocalStore).credentialStore.save(arg2 as Credential)
            16 -> {
                val callback = arg2 as Callback
                (arg1 as Client).eventManager.listeners.add(callback)
                // The callback is called once, right after it is added, with two null arguments,
                // so it must accept nulls.
                callback.onEvent(null, null)
            }
            15 -> (arg1 as Client).eventManager.listeners.remove(arg2 as QueryListener)
            14 -> {
                val localStore = (arg1 as Client).localStore
                localStore.persistence.runTask(
                    "Configure indexes",
                    IndexConfigTask(localStore, arg2 as ArrayList<*>, 1),
                )
            }
            13 -> {
                val client = arg1 as Client
                val user = arg2 as User

                // The check comes before anything reads syncEngine, which is used below with no
                // null handling.
                Persistence.check("SyncEngine not yet initialized", client.syncEngine != null)
                b_2.y(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
                val syncEngine = client.syncEngine
                // Equality is tested before the assignment, so sending the same user again skips
                // the whole reset and only the stream restart below can run.
                val sameUser = syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                if (!sameUser) {
                    val pendingWriteTasks = syncEngine.pendingWriteTasks
                    for (tasks in pendingWriteTasks.values) {
                        for (source in tasks) {
                            // Every waiter registered by tag 12 is failed with CANCELLED, because
                            // its batch id came from the previous user's queue. The map is then
                            // cleared, so waits for the new user start with no entries.
                            source.setException(
                                FirestoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    Status.CANCELLED,
                                ),
                            )
                        }
                    }
                    pendingWriteTasks.clear()
                    val localStore = syncEngine.localStore
                    val persistence = localStore.persistence
                    // The old batches must be read before setUser, because after that call the
                    // mutation queue belongs to the new user.
                    val oldBatches = localStore.mutationQueue.allBatches()
                    localStore.setUser(user)
                    // The index manager and then the mutation queue are started for the new user
                    // before that queue is read.
                    persistence.runTask("Start IndexManager", LocalStoreTask(localStore, 0))
                    persistence.runTask("Start MutationQueue", LocalStoreTask(localStore, 1))
                    // The mutation queue is replaced for the new user, so it is read again.
                    val newBatches = localStore.mutationQueue.allBatches()
                    // Keys from both users' batches are collected, so documents changed locally
                    // under either user are read again. For example, an old batch that touches a
                    // and b and a new batch that touches c give keys a, b and c.
                    var documentKeySet: DocumentKeySet = DocumentKeys.EMPTY

                    val itr = Arrays.asList(oldBatches, newBatches).iterator()
                    while (itr.hasNext()) {
                        val batches = itr.next()
                        val itr2 = batches.iterator()
                        while (itr2.hasNext()) {
                            val batch = itr2.next()
                            for (batchEntry in batch.entries) {
                                documentKeySet = documentKeySet.insert(batchEntry.key)
                            }
                        }
                    }

                    syncEngine.notifyChanges(
                        localStore.localDocuments.getDocuments(
                            documentKeySet,
                        ),
                        null,
                    )
                }
                val remoteStore = syncEngine.remoteStore
                // Streams are restarted only if the network was enabled. When it is disabled, this
                // branch leaves the streams as they are.
                if (remoteStore.networkEnabled) {
                    b_2.y(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.networkEnabled = false
                    remoteStore.disableNetwork()
                    remoteStore.onlineStateTracker.updateState(1)
                    remoteStore.writeStream.reset()
                    remoteStore.watchStream.reset()
                    remoteStore.enableNetwork()
                }
            }
            12 -> {
                val client = arg1 as Client
                val taskCompletionSource = arg2 as TaskCompletionSource<Any?>

                val syncEngine = client.syncEngine
                val pendingWriteTasks = syncEngine.pendingWriteTasks
                // The warning is only logged, and the branch goes on, so the task is still
                // registered while offline.
                if (!syncEngine.remoteStore.networkEnabled) {
                    b_2.y(
                        1,
                        "H",
                        "The network is disabled. The task returned by " +
                                "'awaitPendingWrites()' will not complete until the network is enabled.",
                    )
                }
                val batchId = syncEngine.localStore.mutationQueue.highestPendingBatchId()
                // A result of -1 completes the task at once with null. Otherwise the task waits
                // under the highest pending batch id, so with pending batches 3 and 7 it joins the
                // list for 7.
                if (batchId == -1) {
                    taskCompletionSource.setResult(null)
                } else {
                    // Several waiters on the same batch share one list, which is created on first
                    // use.
                    if (!pendingWriteTasks.containsKey(batchId)) {
                        pendingWriteTasks[batchId] =
                            ArrayList()
                    }
                    pendingWriteTasks[batchId]!!.add(taskCompletionSource)
                }
            }
            11 -> (arg1 as ListenerCall).listener.delegate.onEvent(arg2 as Event)
            10 -> {
                val firestore = arg1 as FirebaseFirestore
                val completion = arg2 as TaskCompletionSource<Void?>
                // Only FirestoreException is caught and passed to the task. Any other exception
                // leaves completion unset and propagates out of run.
                try {
                    StorageCleaner.clear(firestore.b, firestore.c, firestore.d)
                    completion.setResult(null)
                } catch (e: FirestoreException) {
                    completion.setException(e)
                }
            }
            9 -> {
                val reg = arg1 as Registry
                // The registration is posted to the registry's handler instead of being run here,
                // so it runs later on that handler's thread.
                reg.handler.post(Registration(arg2 as Listener, reg))
            }
            8 -> {
                val session = arg1 as DbSession
                val latch = arg2 as CountDownLatch
                try {
                    val context = (session.handle.context as ClientProvider).withPriority(ThreadPriority.HIGHEST)
                    Scheduler.getInstance().uploader.upload(context, 1)
                } catch (e: Exception) {
                    // Failures are ignored; the latch is still released.
                }
                // countDown sits outside the try, so a waiting thread is released whether the
                // upload succeeded or threw.
                latch.countDown()
            }
            7 -> {
                val store = arg1 as Store
                val cacheKey = arg2 as String
                val cache: Cache = store.controller.cache
                // The key is sanitized with limit 1024 before the comparison, so two raw keys that
                // sanitize to the same value count as unchanged.
                val processedKey = Sanitizer.sanitize(1024, cacheKey)
                // Reading and setting the key under the reference's lock stops two concurrent
                // calls from both seeing a change. The return exits run, so an unchanged key
                // submits no task.
                synchronized(cache.currentKey) {
                    val currentKey = cache.currentKey.reference
                    if (processedKey == currentKey) return
                    cache.currentKey.set(processedKey, true)
                }
                // The cache task with code 14 is queued only after the new key has been stored.
                cache.dispatcher.queue.submit(
                    Task(cache, 14),
                )
            }
            6 -> (arg1 as Presenter).setValue(arg2 as String, false)
            5 -> {
                (arg1 as ViewGroup).endViewTransition(null)
                throw NullPointerException()
            }
            4 -> {
                val task = arg1 as PrintTask
                val error = arg2 as Exception
                val job = task.printJob
                // The finish counts as successful only if a job exists and is already completed.
                // The exception's message, which may be null, is passed as the error text.
                task.listener.onPrintFinished(
                    task,
                    job != null && job.isCompleted,
                    error.message,
                )
            }
            3 -> {
                val task = arg1 as PrintTask
                // failed is a one-element array that the caller reads back. This branch only ever
                // writes false into it.
                val failed = arg2 as BooleanArray
                val listener = task.listener
                val job = task.printJob

                val state: Int
                // A missing job is handled as failed and reported as "Unable to print".
                if (job == null) {
                    state = PrintJobInfo.STATE_FAILED
                } else {
                    state = job.info.state
                }

                // Only completed, cancelled and failed notify the listener and clear failed[0]. Any
                // other state leaves both untouched.
                if (state == PrintJobInfo.STATE_COMPLETED) {
                    listener.onPrintFinished(task, true, null)
                    failed[0] = false
                } else if (state == PrintJobInfo.STATE_CANCELED) {
                    listener.onPrintFinished(task, false, null)
                    failed[0] = false
                } else if (state == PrintJobInfo.STATE_FAILED) {
                    listener.onPrintFinished(task, false, "Unable to print")
                    failed[0] = false
                }
            }
            2 -> {
                val callable = arg1 as Callable<*>
                val executor = arg2 as Executor
                try {
                    val result = callable.call()
                    val future = executor.future
                    // A null result is replaced by FutureUtils.nullValue, because null in the
                    // compare-and-set means the future holds no value yet. The swap succeeds only
                    // on an unset future, so a future that already finished is left alone and
                    // complete is not called again.
                    val value = result ?: FutureUtils.nullValue
                    if (FutureUtils.atomicHelper.compareAndSetValue(future, null, value)) {
                        FutureUtils.complete(future)
                    }
                } catch (e: Exception) {
                    // Exceptions from call go to executor.setException instead of leaving run.
                    executor.setException(e)
                }
            }
            1 -> {
                val threadConfig = arg1 as ThreadConfig
                val runnable = arg2 as Runnable
                // The priority and the StrictMode policy are set on the current thread before the
                // wrapped runnable starts, so it runs under them. With a null policy, the thread
                // keeps its existing policy.
                android.os.Process.setThreadPriority(threadConfig.priority)
                val policy = threadConfig.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                runnable.run()
            }
            0 -> {
                val pending = arg1 as Pending
                val value = arg2 as DeferredValue
                // The null check and the add happen together under pending's lock.
                synchronized(pending) {
                    // Providers are queued until the value set exists.
                    if (pending.values == null) {
                        pending.queued.add(value)
                    } else {
                        // Once values exists, the provider is resolved right away with get, and
                        // only its result is kept.
                        pending.values.add(value.get())
                    }
                }
            }
            else -> (arg1 as FontCallback).onFontRetrieved((arg2 as Typeface))
        }
    }
}
