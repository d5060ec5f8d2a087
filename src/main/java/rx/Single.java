package rx;

import rx.annotations.Beta;
import rx.functions.Action1;
import rx.internal.producers.SingleDelayedProducer;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSingleExecutionHook;

@Beta
public class Single<T> {

    static RxJavaSingleExecutionHook hook = RxJavaPlugins.getInstance().getSingleExecutionHook();

    final Observable.OnSubscribe<T> onSubscribe;

    /**
     * Invoked when the Single is subscribed to.
     */
    public interface OnSubscribe<T> extends Action1<SingleSubscriber<? super T>> {
    }

    /**
     * Creates a Single with a Function to execute when it is subscribed to.
     * 
     * @param f {@link OnSubscribe} to be executed on subscription
     */
    protected Single(OnSubscribe<T> f) {
        // Adapts the Single-style callback into an Observable OnSubscribe, so a Single can be
        // driven like an Observable.
        this.onSubscribe = new Observable.OnSubscribe<T>() {

            @Override
            public void call(final Subscriber<? super T> child) {
                // The delayed producer holds the value until the child requests it, then emits
                // onNext followed by onCompleted.
                final SingleDelayedProducer<T> producer = new SingleDelayedProducer<T>(child);
                child.setProducer(producer);

                SingleSubscriber<T> ss = new SingleSubscriber<T>() {

                    @Override
                    public void onSuccess(T value) {
                        producer.setValue(value);
                    }

                    @Override
                    public void onError(Throwable error) {
                        child.onError(error);
                    }
                    
                };
                
                // Adding ss to the child means unsubscribing the child also unsubscribes the
                // SingleSubscriber.
                child.add(ss);
                
                // f runs only after the producer and the link are set up, so an immediate
                // onSuccess is not lost.
                f.call(ss);
            }
            
        };
    }

}
