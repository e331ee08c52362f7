/*
 * Checks the TaskRunnable job types that write into caches and shared state: the shared client's
 * enabled flag, a false flag under a key, a truncated value refreshed through an executor, and a
 * list under a holder's key. Each test builds its objects directly, runs the job once or twice and
 * compares what was stored.
 */
package app.task

import binding.BindingRecord
import cache.CacheOwner
import cache.CacheWriter
import config.BootstrapConfig
import entry.CacheEntryHolder
import executor.ExecutorHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import registry.KeyHolder
import registry.SingletonHolder
import util.ListStore
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.atomic.AtomicMarkableReference

class CacheJobsTest {
    @Test fun job4AppliesRecordFlagToSharedClient() {
        val client = SingletonHolder.Client()
        // The client is passed to no job, so it is installed in the shared instance first.
        SingletonHolder.instance = SingletonHolder(SingletonHolder.Delegate(client))
        // Running with true and then false shows the job copies the record's flag rather than
        // always setting one value.
        for (flag in listOf(true, false)) {
            TaskRunnable(4, SimpleEntry(KeyHolder(), null), BindingRecord(BootstrapConfig(flag))).run()
            assertEquals(flag, client.enabled)
        }
    }

    @Test fun job8StoresFalseUnderKey() {
        val writer = CacheWriter()
        TaskRunnable(8, writer, "seen").run()
        assertEquals(mapOf("seen" to false), writer.values)
    }

    @Test fun job9StoresTruncatedValueAndRefreshWritesItOnce() {
        val refreshes = ArrayList<Runnable>()
        // The executor records each runnable and runs it inline, so the write is done before the
        // assertions.
        val entry = CacheOwner.Entry(AtomicMarkableReference(null, false), ExecutorHolder { refreshes.add(it); it.run() })
        val value = "x".repeat(1030)
        TaskRunnable(9, CacheOwner(CacheOwner.Holder(entry)), value).run()
        // A 1030-character value is expected to be written as its first 1024 characters.
        assertEquals(value.take(1024), entry.written)
        assertFalse(entry.marked.isMarked)
        TaskRunnable(9, CacheOwner(CacheOwner.Holder(entry)), value).run()
        // A second run with the same value must not reach the executor again.
        assertEquals(1, refreshes.size)
    }

    @Test fun job10PutsListUnderHolderKey() {
        val store = ListStore()
        TaskRunnable(10, CacheEntryHolder("k", store), listOf(1, 2)).run()
        assertEquals(mapOf("k" to listOf(1, 2)), store.lists)
    }
}
