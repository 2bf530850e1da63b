// Part of the stand-in Paper server: the global, region, async and Bukkit schedulers, run by the server's own clock.
package paperstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks fall due by the server clock, which each tick moves on by 50 ms. On a tick the due tick tasks run on the
 * ticking thread; the due async tasks run on the async threads, and the tick waits for them, up to 5 seconds.
 * This server has a single region, so region tasks run as global ones do.
 */
public class StubScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler, BukkitScheduler {
    static final long TICK_MILLIS = 50;
    private static final long ASYNC_WAIT_MILLIS = 5000;

    private final AtomicLong clock = new AtomicLong();
    private final AtomicLong sequence = new AtomicLong();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order));
    private final AtomicInteger threadNumber = new AtomicInteger();
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Paper Async Scheduler Thread #" + threadNumber.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final boolean async;
        private final long period;
        private final long order = sequence.incrementAndGet();
        private long due;
        private ExecutionState state = ExecutionState.IDLE;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long delayMillis, long periodMillis) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = periodMillis;
            this.due = clock.get() + delayMillis;
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public boolean isRepeatingTask() {
            return period > 0;
        }

        @Override
        public synchronized ExecutionState getExecutionState() {
            return state;
        }

        @Override
        public CancelledState cancel() {
            synchronized (StubScheduler.this) {
                queue.remove(this);
            }
            synchronized (this) {
                switch (state) {
                    case IDLE:
                        state = ExecutionState.CANCELLED;
                        return CancelledState.CANCELLED_BY_CALLER;
                    case RUNNING:
                        if (period > 0) {
                            state = ExecutionState.CANCELLED_RUNNING;
                            return CancelledState.NEXT_RUNS_CANCELLED;
                        }
                        return CancelledState.RUNNING;
                    case FINISHED:
                        return CancelledState.ALREADY_EXECUTED;
                    default:
                        return state == ExecutionState.CANCELLED_RUNNING
                                ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
                }
            }
        }

        void run() {
            synchronized (this) {
                if (state != ExecutionState.IDLE) {
                    return;
                }
                state = ExecutionState.RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable thrown) {
                System.err.println("Task of " + plugin.getName() + " generated an exception");
                thrown.printStackTrace();
            }
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) {
                    state = ExecutionState.CANCELLED;
                } else if (period > 0) {
                    state = ExecutionState.IDLE;
                    due += period;
                    enqueue(this);
                } else {
                    state = ExecutionState.FINISHED;
                }
            }
        }
    }

    private synchronized Task enqueue(Task task) {
        queue.add(task);
        return task;
    }

    /** Moves the clock one tick on, runs the tick tasks now due and waits for the async tasks now due. */
    void tick() {
        long now = clock.addAndGet(TICK_MILLIS);
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            while (!queue.isEmpty() && queue.peek().due <= now) {
                due.add(queue.poll());
            }
        }
        // Paper runs async tasks by wall-clock time on their own threads, apart from the tick;
        // this stub starts them only here, once the server clock has passed their due time, and
        // holds the tick while they run.
        List<Future<?>> running = new ArrayList<>();
        for (Task task : due) {
            if (task.async) {
                running.add(asyncExecutor.submit(task::run));
            }
        }
        for (Task task : due) {
            if (!task.async) {
                task.run();
            }
        }
        long deadline = System.currentTimeMillis() + ASYNC_WAIT_MILLIS;
        for (Future<?> future : running) {
            try {
                future.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception stillRunning) {
                // A task that takes longer goes on by itself; the tick does not wait for it.
            }
        }
    }

    /** Cancels every task of a plug-in that is being disabled. */
    void cancelTasks(Plugin plugin) {
        List<Task> owned;
        synchronized (this) {
            owned = queue.stream().filter(task -> task.plugin == plugin).toList();
        }
        owned.forEach(Task::cancel);
    }

    void shutdown() {
        asyncExecutor.shutdownNow();
    }

    private static void checkTicks(long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) {
            throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        }
        if (periodTicks < 1) {
            throw new IllegalArgumentException("Period ticks may not be <= 0");
        }
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        // Paper's schedulers refuse a task from a plug-in that is not enabled; no scheduling
        // method of this stub checks whether the owning plug-in is enabled.
        enqueue(new Task(plugin, task -> run.run(), false, TICK_MILLIS, 0));
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        checkTicks(delayTicks, 1);
        return enqueue(new Task(plugin, task, false, delayTicks * TICK_MILLIS, 0));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        checkTicks(initialDelayTicks, periodTicks);
        return enqueue(new Task(plugin, task, false, initialDelayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS));
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        execute(plugin, run);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task now = new Task(plugin, task, true, 0, 0);
        asyncExecutor.execute(now::run);
        return now;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        if (delay < 0) {
            throw new IllegalArgumentException("Delay may not be < 0");
        }
        return enqueue(new Task(plugin, task, true, unit.toMillis(delay), 0));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (initialDelay < 0) {
            throw new IllegalArgumentException("Initial delay may not be < 0");
        }
        if (period <= 0) {
            throw new IllegalArgumentException("Period may not be <= 0");
        }
        return enqueue(new Task(plugin, task, true, unit.toMillis(initialDelay), Math.max(1, unit.toMillis(period))));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable run) {
        Task task = enqueue(new Task(plugin, scheduled -> run.run(), false, TICK_MILLIS, 0));
        return new BukkitTask() {
            @Override
            public Plugin getOwner() {
                return plugin;
            }

            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }

            @Override
            public void cancel() {
                task.cancel();
            }
        };
    }
}
