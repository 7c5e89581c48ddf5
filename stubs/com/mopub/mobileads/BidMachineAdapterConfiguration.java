// Stand-in for the BidMachine MoPub adapter's BidMachineAdapterConfiguration (not served): only its
// class name is passed to SdkConfiguration.Builder.withAdditionalNetwork.
package com.mopub.mobileads;

public class BidMachineAdapterConfiguration {
}
