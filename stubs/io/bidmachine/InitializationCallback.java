// Stand-in for the BidMachine SDK's InitializationCallback (not served): called on the main thread
// once BidMachine.initialize is done.
package io.bidmachine;

public interface InitializationCallback {

    void onInitialized();
}
