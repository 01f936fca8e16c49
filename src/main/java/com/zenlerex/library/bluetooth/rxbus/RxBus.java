package com.zenlerex.library.bluetooth.rxbus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide event bus. Posted objects are delivered on the posting thread to the methods of
 * registered subscribers that are marked with {@link RxSubscribe} (one parameter, called with each
 * posted object that is an instance of it) or {@link RxSubscribeEnum} (the enum constant and the
 * data of each {@link RxEvent} whose constant fits the first parameter and, when the annotation's
 * value is set, has that name).
 */
public class RxBus {

    /**
     * The holder class is initialised on the first getDefault call, and the JVM runs that
     * initialisation once, so every thread gets the same bus.
     */
    private static class RxBusHolder {
        private static final RxBus RX_BUS = new RxBus();
    }

    public static RxBus getDefault() {
        return RxBusHolder.RX_BUS;
    }

    /**
     * Serialised so that posts from several threads never call onNext at the same time. A
     * PublishSubject reaches only the subscriptions that exist when an object is posted; nothing
     * is replayed to later ones.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    /**
     * Keyed by the subscriber's equals and hashCode. Registering the same subscriber again
     * replaces its entry, so unregister then disposes only the latest set.
     */
    private final Map<Object, CompositeDisposable> subscriptions = new HashMap<>();

    /**
     * 发送事件
     */
    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * 注册订阅者: subscribes each marked method of the subscriber.
     */
    public synchronized void register(final Object subscriber) {
        CompositeDisposable disposables = new CompositeDisposable();
        // Only methods declared on the subscriber's own class are found; inherited marked methods
        // are not subscribed.
        for (final Method method : subscriber.getClass().getDeclaredMethods()) {
            final Class<?>[] params = method.getParameterTypes();
            if (method.isAnnotationPresent(RxSubscribe.class) && params.length == 1) {
                // Lets a private marked method be invoked.
                method.setAccessible(true);
                disposables.add(bus.ofType(params[0]).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        // An exception from the method ends this subscription, because subscribe
                        // has no error consumer here, and RxJavaPlugins.onError receives it.
                        method.invoke(subscriber, event);
                    }
                }));
            } else if (method.isAnnotationPresent(RxSubscribeEnum.class) && params.length == 2) {
                method.setAccessible(true);
                // An empty value matches every constant of the parameter's enum type.
                final String name = method.getAnnotation(RxSubscribeEnum.class).value();
                disposables.add(bus.ofType(RxEvent.class).filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent event) {
                        // An event whose type is null, or of another enum type, is skipped before
                        // name() is reached.
                        return params[0].isInstance(event.type)
                                && (name.isEmpty() || name.equals(event.type.name()));
                    }
                }).subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        method.invoke(subscriber, event.type, event.data);
                    }
                }));
            }
        }
        subscriptions.put(subscriber, disposables);
    }

    /**
     * 取消注册订阅者
     */
    public synchronized void unregister(Object subscriber) {
        // A subscriber that was never registered is ignored.
        CompositeDisposable disposables = subscriptions.remove(subscriber);
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
