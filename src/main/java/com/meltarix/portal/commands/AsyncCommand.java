package com.meltarix.portal.commands;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A command that runs {@link #doCommand()} on a background thread and hands its result to the
 * main thread.
 *
 * @param <T> The return type of the {@link #doCommand()} method.
 */
public abstract class AsyncCommand<T> extends Command<T> {

    /**
     * Nothing runs until the returned observable is subscribed to. Each subscription runs the
     * command once on the io scheduler and delivers the result on the main thread.
     */
    public Observable<T> asyncObservable() {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return doCommand();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs the command and drops its result. A failure is only logged.
     */
    public void execute() {
        execute(new Action1<T>() {
            @Override
            public void call(T result) {
                // result not needed
            }
        });
    }

    /**
     * Runs the command and passes its result to onResult on the main thread. A failure is only
     * logged and onResult is not called.
     */
    public void execute(Action1<T> onResult) {
        asyncObservable().subscribe(onResult, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "%s failed", AsyncCommand.this.getClass().getSimpleName());
            }
        });
    }
}
