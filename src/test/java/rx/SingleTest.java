/*
 * Checks that a Single built from an OnSubscribe reports its value to a plain Subscriber as one
 * onNext, followed by completion and no error.
 */
package rx;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import rx.observers.TestSubscriber;

public class SingleTest {

    @Test
    public void onSubscribeHandsItsValueToTheSubscriberAndCompletes() {
        Single<String> single = new Single<String>(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                subscriber.onSuccess("bus 7");
            }
        });
        TestSubscriber<String> subscriber = new TestSubscriber<>();

        // Calls the stored onSubscribe directly with the TestSubscriber, without going through
        // subscribe.
        single.onSubscribe.call(subscriber);

        assertEquals(Collections.singletonList("bus 7"), subscriber.getOnNextEvents());
        subscriber.assertCompleted();
        subscriber.assertNoErrors();
    }
}
