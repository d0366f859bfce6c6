/*
 * Wraps another executor so that, after shutdown(), new tasks are dropped and tasks already handed
 * to the delegate are skipped when they come to run.
 */
package de.seltatec.android.view.basket.internal;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScopedExecutor implements Executor {

    private final Executor delegate;

    private final AtomicBoolean shutdownFlag = new AtomicBoolean();

    public ScopedExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    private void runIfActive(Runnable command) {
        // This check catches tasks that were queued before shutdown and then reached the delegate
        // afterwards.
        if (shutdownFlag.get()) return;
        command.run();
    }

    @Override
    public void execute(final Runnable command) {
        if (shutdownFlag.get()) return;

        delegate.execute(() -> runIfActive(command));
    }

    public void shutdown() {
        shutdownFlag.set(true);
    }
}
