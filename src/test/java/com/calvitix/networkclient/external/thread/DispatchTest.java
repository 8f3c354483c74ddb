/*
 * Checks Dispatch's scheduling rules with fresh DispatchQueue instances. Async jobs on one queue
 * must run one at a time, in the order given, and off the calling thread. Dispatches from several
 * threads at once must all run. A throwing job must block neither later jobs nor a sync caller. A
 * sync call must return only after its job and the jobs ahead of it. A delayed job must run on the
 * main looper's clock, and a main-queue job on the main looper. Latches with timeouts make a
 * broken rule fail the test rather than hang it.
 */
package com.calvitix.networkclient.external.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvitix.networkclient.MainLooperPump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    @Test
    public void dispatchAsyncRunsJobsOneAtATimeInOrderOffTheCaller() throws Exception {
        DispatchQueue queue = new DispatchQueue("test");
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            final int job = i;
            Dispatch.dispatchAsync(queue, () -> {
                // A count above 1 means a job started while another job of the same queue was
                // still in its body.
                if (running.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                threads.add(Thread.currentThread());
                try {
                    // Earlier jobs sleep longer, job 0 for 5 ms down to job 4 for 1 ms, so if jobs
                    // overlapped, the later, shorter ones would finish first and break the
                    // expected order.
                    Thread.sleep(5 - job);
                } catch (InterruptedException e) {
                }
                order.add(job);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
        assertEquals(0, overlaps.get());
        // No job ran on the test thread, so dispatchAsync handed its work to another thread.
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void jobsDispatchedFromSeveralThreadsAtOnceAllRun() throws Exception {
        DispatchQueue queue = new DispatchQueue("test");
        // All four threads block on this latch, so their 400 dispatches to the one queue start as
        // close together as possible.
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4 * 100);
        for (int i = 0; i < 4; i++) {
            new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                }
                for (int job = 0; job < 100; job++) {
                    Dispatch.dispatchAsync(queue, done::countDown);
                }
            }).start();
        }
        start.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aJobThatThrowsHoldsUpNeitherItsQueueNorASyncCaller() throws Exception {
        DispatchQueue queue = new DispatchQueue("test");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A do-nothing default handler keeps the jobs' deliberate exceptions from being reported
        // as uncaught; the finally block puts the previous handler back for other tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            Dispatch.dispatchAsync(queue, () -> {
                throw new IllegalStateException("async job failed");
            });
            Thread caller = new Thread(() -> Dispatch.dispatchSync(queue, () -> {
                throw new IllegalStateException("sync job failed");
            }));
            // As a daemon, a caller stuck in dispatchSync cannot keep the JVM alive; join waits at
            // most 5 seconds, and isAlive then tells whether the call returned.
            caller.setDaemon(true);
            caller.start();
            caller.join(5000);
            assertFalse(caller.isAlive());
            CountDownLatch ran = new CountDownLatch(1);
            // This job can run only if neither failed job left the queue busy or stuck on its
            // turn.
            Dispatch.dispatchAsync(queue, ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void dispatchSyncReturnsAfterItsJobRanInOrder() {
        DispatchQueue queue = new DispatchQueue("test");
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        Dispatch.dispatchAsync(queue, () -> {
            try {
                // The 50 ms sleep keeps the async job running when dispatchSync is called, so the
                // order asserted next shows that the sync job waited behind it.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            order.add("async");
        });
        Dispatch.dispatchSync(queue, () -> order.add("sync 1"));
        assertEquals(Arrays.asList("async", "sync 1"), order);
        Dispatch.dispatchSync(queue, () -> order.add("sync 2"));
        assertEquals(Arrays.asList("async", "sync 1", "sync 2"), order);
    }

    @Test
    public void dispatchDelayRunsAfterTheGivenSeconds() {
        AtomicInteger runs = new AtomicInteger();
        // A delay of 2 seconds: idling 1999 ms of the main looper's clock leaves the job unrun,
        // and the extra 1 ms reaches exactly 2000 ms and runs it once.
        Dispatch.dispatchDelay(2, runs::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, runs.get());
    }

    @Test
    public void dispatchMainQueueRunsOnTheMainLooper() {
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        AtomicReference<Thread> postedFrom = new AtomicReference<>();
        Dispatch.dispatchAsync(new DispatchQueue("test"), () -> {
            postedFrom.set(Thread.currentThread());
            // Posting from a Dispatch worker thread makes the checks below show that the job
            // crossed to the main looper instead of running where it was posted.
            Dispatch.dispatchMainQueue(() -> ranOn.set(Looper.myLooper()));
        });
        // The job runs only when the main looper is pumped, so a plain latch wait would not see
        // it.
        MainLooperPump.until(() -> ranOn.get() != null);
        assertNotSame(Looper.getMainLooper().getThread(), postedFrom.get());
        assertSame(Looper.getMainLooper(), ranOn.get());
    }
}
